/*
 * Maps the lift-fault codes 0 through 16 to named constants and converts them to and from BACnet
 * enumerated encodings. Each constant is built by register, which also stores it in BY_NUMBER.
 * Decoding runs from decode through Enumerated and valueOf to a lookup in that map. A number with
 * no constant still decodes, into a fresh instance named "unnamed-value-" followed by the number,
 * so an unfamiliar code does not fail. Identity is the number alone, because equals and hashCode
 * both ignore the name.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetLiftFault enumeration. */
public final class LiftFault implements Encodable, EnumeratedValue {

    /**
     * This must stay above the constants. Static fields initialize in textual order, so if it were
     * moved below them, register would find the map still null and throw during class
     * initialization. The map is written only while the class initializes; later calls only read
     * it.
     */
    private static final Map<Integer, LiftFault> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * Constants are created through register so that each one is also what valueOf returns for its
     * number. A new constant reusing a number already in use would replace the older one in the
     * map.
     */
    public static final LiftFault CONTROLLER_FAULT =
        register(0, "controller-fault");
    public static final LiftFault DRIVE_AND_MOTOR_FAULT =
        register(1, "drive-and-motor-fault");
    public static final LiftFault GOVERNOR_AND_SAFETY_GEAR_FAULT =
        register(2, "governor-and-safety-gear-fault");
    public static final LiftFault LIFT_SHAFT_DEVICE_FAULT =
        register(3, "lift-shaft-device-fault");
    public static final LiftFault POWER_SUPPLY_FAULT =
        register(4, "power-supply-fault");
    public static final LiftFault SAFETY_INTERLOCK_FAULT =
        register(5, "safety-interlock-fault");
    public static final LiftFault DOOR_CLOSING_FAULT =
        register(6, "door-closing-fault");
    public static final LiftFault DOOR_OPENING_FAULT =
        register(7, "door-opening-fault");
    public static final LiftFault CAR_STOPPED_OUTSIDE_LANDING_ZONE =
        register(8, "car-stopped-outside-landing-zone");
    public static final LiftFault CALL_BUTTON_STUCK =
        register(9, "call-button-stuck");
    public static final LiftFault START_FAILURE =
        register(10, "start-failure");
    public static final LiftFault CONTROLLER_SUPPLY_FAULT =
        register(11, "controller-supply-fault");
    public static final LiftFault SELF_TEST_FAILURE =
        register(12, "self-test-failure");
    public static final LiftFault RUNTIME_LIMIT_EXCEEDED =
        register(13, "runtime-limit-exceeded");
    public static final LiftFault POSITION_LOST =
        register(14, "position-lost");
    public static final LiftFault DRIVE_TEMPERATURE_EXCEEDED =
        register(15, "drive-temperature-exceeded");
    public static final LiftFault LOAD_MEASUREMENT_FAULT =
        register(16, "load-measurement-fault");

    private final int number;
    private final String bacnetName;

    private LiftFault(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static LiftFault register(final int number, final String bacnetName) {
        final LiftFault value = new LiftFault(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static LiftFault valueOf(final int number) {
        final LiftFault known = BY_NUMBER.get(number);
        // Unknown numbers are never added to the map, so each call builds a new object. For
        // example, calling valueOf(42) twice gives two separate instances that are equal by number
        // and both print as unnamed-value-42.
        return known != null ? known : new LiftFault(number, "unnamed-value-" + number);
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

    public static LiftFault decode(final DecodeBuffer buffer) {
        // The cast narrows the decoded value to int without a range check before the lookup.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LiftFault decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Only the number counts, so two unnamed instances built for the same number compare
        // equal.
        return other instanceof LiftFault && ((LiftFault) other).number == number;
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
