/*
 * Maps lift group modes 0 through 6 to constants and encodes or decodes them as BACnet enumerated
 * values. register fills BY_NUMBER while the class initializes, and valueOf reads it back. Both
 * decode overloads end in valueOf, so a decoded known number yields the shared constant. Number 0
 * is a real registered constant named "unknown" and is distinct from the unnamed objects built for
 * unregistered numbers.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetLiftGroupMode enumeration. */
public final class LiftGroupMode implements Encodable, EnumeratedValue {

    /**
     * Declared before the constants because register writes to it during static initialization;
     * after that it is only read.
     */
    private static final Map<Integer, LiftGroupMode> BY_NUMBER = new ConcurrentHashMap<>();

    public static final LiftGroupMode UNKNOWN =
        register(0, "unknown");
    public static final LiftGroupMode NORMAL =
        register(1, "normal");
    public static final LiftGroupMode DOWN_PEAK =
        register(2, "down-peak");
    public static final LiftGroupMode TWO_WAY =
        register(3, "two-way");
    public static final LiftGroupMode FOUR_WAY =
        register(4, "four-way");
    public static final LiftGroupMode EMERGENCY_POWER =
        register(5, "emergency-power");
    public static final LiftGroupMode UP_PEAK =
        register(6, "up-peak");

    private final int number;
    private final String bacnetName;

    private LiftGroupMode(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static LiftGroupMode register(final int number, final String bacnetName) {
        final LiftGroupMode value = new LiftGroupMode(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static LiftGroupMode valueOf(final int number) {
        final LiftGroupMode known = BY_NUMBER.get(number);
        // An unregistered number such as 9 yields a new, uncached object named unnamed-value-9,
        // while 0 returns the UNKNOWN constant.
        return known != null ? known : new LiftGroupMode(number, "unnamed-value-" + number);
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

    public static LiftGroupMode decode(final DecodeBuffer buffer) {
        // A decoded value beyond int range is narrowed by the cast rather than rejected.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LiftGroupMode decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Equality and the hash both use only the number, so they stay consistent when instances
        // are used as map keys.
        return other instanceof LiftGroupMode && ((LiftGroupMode) other).number == number;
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
