/*
 * Converts the commanded door action (lock, unlock and two pulse variants) between its wire number
 * and a named constant, carried on the wire as an Enumerated. BY_NUMBER is filled by the four
 * register calls during class initialization. valueOf and the decode methods read it, returning
 * the shared constant for 0 to 3 and a placeholder for other numbers.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code DoorValue} enumeration. The lock or unlock action commanded
 * for a door. See {@link EnumeratedValue} for the common contract.
 */
public final class DoorValue implements Encodable, EnumeratedValue {

    /**
     * Declared first because the register calls below write into it while static fields are still
     * being initialized in order.
     */
    private static final Map<Integer, DoorValue> BY_NUMBER = new ConcurrentHashMap<>();

    public static final DoorValue LOCK = register(0, "lock");
    public static final DoorValue UNLOCK = register(1, "unlock");
    public static final DoorValue PULSE_UNLOCK = register(2, "pulse-unlock");
    public static final DoorValue EXTENDED_PULSE_UNLOCK = register(3, "extended-pulse-unlock");

    private final int number;
    private final String bacnetName;

    private DoorValue(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static DoorValue register(final int number,
                                           final String bacnetName) {
        final DoorValue value =
                new DoorValue(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static DoorValue valueOf(final int number) {
        final DoorValue known = BY_NUMBER.get(number);
        // Example: valueOf(3) returns EXTENDED_PULSE_UNLOCK, while valueOf(4) returns a new
        // DoorValue named "unnamed-value-4" that is not cached.
        return known != null ? known
                : new DoorValue(number, "unnamed-value-" + number);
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

    public static DoorValue decode(final DecodeBuffer buffer) {
        // A decoded 1 comes back as the UNLOCK singleton itself, so identity checks work for the
        // four registered numbers.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /** Decodes a value carried under a context tag. */
    public static DoorValue decode(final DecodeBuffer buffer,
                                        final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Values with the same wire number are equal, whether or not either side is a placeholder.
        return this == other || (other instanceof DoorValue
                && ((DoorValue) other).number == number);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // Prints "pulse-unlock" for 2.
        return bacnetName;
    }
}
