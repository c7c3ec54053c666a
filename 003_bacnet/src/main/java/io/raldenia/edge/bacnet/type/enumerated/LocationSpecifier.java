/*
 * Represents the two location specifiers, specified at 0 and all at 1, and encodes or decodes them
 * as BACnet enumerated values. register indexes each constant in BY_NUMBER during class
 * initialization. valueOf resolves decoded numbers against that map and falls back to a generated
 * name for any other number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetLocationSpecifier enumeration. */
public final class LocationSpecifier implements Encodable, EnumeratedValue {

    /**
     * Must come before SPECIFIED and ALL so that it exists when their register calls run.
     */
    private static final Map<Integer, LocationSpecifier> BY_NUMBER = new ConcurrentHashMap<>();

    public static final LocationSpecifier SPECIFIED =
        register(0, "specified");
    public static final LocationSpecifier ALL =
        register(1, "all");

    private final int number;
    private final String bacnetName;

    private LocationSpecifier(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static LocationSpecifier register(final int number, final String bacnetName) {
        final LocationSpecifier value = new LocationSpecifier(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static LocationSpecifier valueOf(final int number) {
        final LocationSpecifier known = BY_NUMBER.get(number);
        // Any number other than 0 or 1, for example 2, returns a new instance named
        // unnamed-value-2 rather than throwing.
        return known != null ? known : new LocationSpecifier(number, "unnamed-value-" + number);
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
        // The context tag number is handed to Enumerated unchanged, and this class adds no checks
        // on it.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static LocationSpecifier decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LocationSpecifier decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Reads the context-tagged form and resolves the number the same way as the untagged
        // decode.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof LocationSpecifier && ((LocationSpecifier) other).number == number;
    }

    @Override
    public int hashCode() {
        // Hashes the number alone, to match equals.
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
