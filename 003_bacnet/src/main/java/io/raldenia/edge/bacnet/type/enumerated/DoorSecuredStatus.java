/*
 * Converts a door's secured status between its wire number and a named constant, encoding and
 * decoding it as an Enumerated. The three register calls fill BY_NUMBER during class
 * initialization. valueOf and both decode methods read that map, returning SECURED, UNSECURED or
 * UNKNOWN for 0 to 2 and a placeholder for any other number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code DoorSecuredStatus} enumeration. The secured status of a
 * door. See {@link EnumeratedValue} for the common contract.
 */
public final class DoorSecuredStatus implements Encodable, EnumeratedValue {

    /**
     * Static initialization runs in source order, so this map has to be declared before the
     * constants that register into it.
     */
    private static final Map<Integer, DoorSecuredStatus> BY_NUMBER = new ConcurrentHashMap<>();

    public static final DoorSecuredStatus SECURED = register(0, "secured");
    public static final DoorSecuredStatus UNSECURED = register(1, "unsecured");
    public static final DoorSecuredStatus UNKNOWN = register(2, "unknown");

    private final int number;
    private final String bacnetName;

    private DoorSecuredStatus(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static DoorSecuredStatus register(final int number,
                                           final String bacnetName) {
        final DoorSecuredStatus value =
                new DoorSecuredStatus(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static DoorSecuredStatus valueOf(final int number) {
        final DoorSecuredStatus known = BY_NUMBER.get(number);
        // A number like 3 finds no entry and gets a new object named "unnamed-value-3"; it is not
        // stored, so the map keeps its three entries.
        return known != null ? known
                : new DoorSecuredStatus(number, "unnamed-value-" + number);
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

    /** Encodes this value under a context tag. */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static DoorSecuredStatus decode(final DecodeBuffer buffer) {
        // Decoding 2 returns the UNKNOWN constant, which is an ordinary registered value and does
        // not go through the placeholder path.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /** Decodes a value carried under a context tag. */
    public static DoorSecuredStatus decode(final DecodeBuffer buffer,
                                        final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Because equality is number-based, two decoded placeholders for the same unknown number
        // compare equal even though they are different objects.
        return this == other || (other instanceof DoorSecuredStatus
                && ((DoorSecuredStatus) other).number == number);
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
