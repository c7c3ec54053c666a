/*
 * Represents the Segmentation choice, numbers 0 to 3, as shared constants with their hyphenated
 * wire names. Decoding reads an Enumerated, casts its value to int and resolves it through
 * valueOf. Encoding wraps number in a new Enumerated, so decoding and then encoding leaves the
 * number unchanged.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.Segmentation}. */
public final class Segmentation implements Encodable, EnumeratedValue {

    private static final Map<Integer, Segmentation> BY_NUMBER = new ConcurrentHashMap<>();

    public static final Segmentation SEGMENTED_BOTH = register(0, "segmented-both");
    public static final Segmentation SEGMENTED_TRANSMIT = register(1, "segmented-transmit");
    public static final Segmentation SEGMENTED_RECEIVE = register(2, "segmented-receive");
    public static final Segmentation NO_SEGMENTATION = register(3, "no-segmentation");

    private final int number;
    private final String bacnetName;

    private Segmentation(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static Segmentation register(final int number, final String bacnetName) {
        final Segmentation value = new Segmentation(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static Segmentation valueOf(final int number) {
        final Segmentation known = BY_NUMBER.get(number);
        // Unlike the other types here, the fallback name starts with "unknown-value-" rather than
        // "unnamed-value-", so 5 prints as "unknown-value-5". Code that matches on these prefixes
        // has to allow for both.
        return known != null ? known : new Segmentation(number, "unknown-value-" + number);
    }

    @Override
    public int number() {
        return number;
    }

    @Override
    public String bacnetName() {
        return bacnetName;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    /**
     * Reads the form written by encode(buffer). When the number is registered it returns the
     * shared constant; for example, 3 gives NO_SEGMENTATION, so identity comparison against the
     * constants works.
     */
    public static Segmentation decode(final DecodeBuffer buffer) {
        return Segmentation.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static Segmentation decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return Segmentation.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
