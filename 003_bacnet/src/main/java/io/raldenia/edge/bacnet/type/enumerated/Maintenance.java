/*
 * Maps the maintenance states 0 through 3 to constants and converts them to and from BACnet
 * enumerated encodings. register creates each constant and records it in BY_NUMBER. decode reads
 * an Enumerated and resolves its int value through valueOf. Known codes come back as the shared
 * constants, and unknown ones as new objects named after their number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetMaintenance enumeration. */
public final class Maintenance implements Encodable, EnumeratedValue {

    /**
     * Initialized before the constants, because register stores into it as each constant is
     * created.
     */
    private static final Map<Integer, Maintenance> BY_NUMBER = new ConcurrentHashMap<>();

    public static final Maintenance NONE =
        register(0, "none");
    public static final Maintenance PERIODIC_TEST =
        register(1, "periodic-test");
    public static final Maintenance NEED_SERVICE_OPERATIONAL =
        register(2, "need-service-operational");
    public static final Maintenance NEED_SERVICE_INOPERATIVE =
        register(3, "need-service-inoperative");

    private final int number;
    private final String bacnetName;

    private Maintenance(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static Maintenance register(final int number, final String bacnetName) {
        final Maintenance value = new Maintenance(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static Maintenance valueOf(final int number) {
        final Maintenance known = BY_NUMBER.get(number);
        // For 4, the first unregistered code, this returns a new Maintenance named
        // unnamed-value-4.
        return known != null ? known : new Maintenance(number, "unnamed-value-" + number);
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
        // Context-tagged counterpart of the encode above; the caller supplies the tag number.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static Maintenance decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static Maintenance decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Reads the context-tagged Enumerated; the cast to int is not range-checked.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // The name is ignored, so an unknown instance equals any other instance built from the
        // same number.
        return other instanceof Maintenance && ((Maintenance) other).number == number;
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
