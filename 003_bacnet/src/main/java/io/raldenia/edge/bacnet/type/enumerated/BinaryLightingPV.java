/*
 * Defines the binary-lighting present-value enumeration with named values 0 to 6. Each constant is
 * stored in a static number-keyed map when the class initializes. valueOf and both decode methods
 * resolve numbers through that map and create an unnamed instance for any unlisted number.
 * Encoding writes the number as an Enumerated, either application-tagged or context-tagged.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet BinaryLightingPV (enumerated). */
public final class BinaryLightingPV implements Encodable, EnumeratedValue {
    /**
     * Initialized before the constants below, because each constant's initializer writes into it.
     */
    private static final Map<Integer, BinaryLightingPV> BY_NUMBER = new ConcurrentHashMap<>();

    public static final BinaryLightingPV OFF = register(0, "off");
    public static final BinaryLightingPV ON = register(1, "on");
    public static final BinaryLightingPV WARN = register(2, "warn");
    public static final BinaryLightingPV WARN_OFF = register(3, "warn-off");
    public static final BinaryLightingPV WARN_RELINQUISH = register(4, "warn-relinquish");
    public static final BinaryLightingPV STOP = register(5, "stop");
    public static final BinaryLightingPV TOGGLE = register(6, "toggle");

    private final int number;
    private final String bacnetName;

    private BinaryLightingPV(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static BinaryLightingPV register(final int number, final String bacnetName) {
        // A duplicate number here would overwrite the earlier entry, leaving that older constant
        // unreachable through valueOf.
        final BinaryLightingPV value = new BinaryLightingPV(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static BinaryLightingPV valueOf(final int number) {
        final BinaryLightingPV known = BY_NUMBER.get(number);
        // For example, valueOf(1) returns ON, while valueOf(12) builds a fresh "unnamed-value-12"
        // instance that is not cached.
        return known != null ? known : new BinaryLightingPV(number, "unnamed-value-" + number);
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
        // Emits the number under the supplied context tag. The matching decode overload must be
        // given the same tag number.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static BinaryLightingPV decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static BinaryLightingPV decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Reads the context-tagged Enumerated, casts its value to int, and maps it through
        // valueOf.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Only the number is compared, so a decoded 6 equals TOGGLE.
        return other instanceof BinaryLightingPV && ((BinaryLightingPV) other).number == number;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
