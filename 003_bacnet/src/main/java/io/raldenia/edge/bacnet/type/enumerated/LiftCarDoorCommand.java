/*
 * Defines the lift car door commands none, open and close, numbered 0 to 2, as named constants,
 * and moves them through the Enumerated primitive for encoding and decoding. Class initialization
 * registers each constant in BY_NUMBER. valueOf and the decode methods resolve numbers there, and
 * fall back to an unnamed instance for any other number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LiftCarDoorCommand enumerated value.
 */
public final class LiftCarDoorCommand implements Encodable, EnumeratedValue {

    /**
     * Registry populated as each named constant is initialized.
     */
    private static final Map<Integer, LiftCarDoorCommand> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * These must follow BY_NUMBER, because static initializers run in source order and register
     * writes into the map.
     */
    public static final LiftCarDoorCommand NONE = register(0, "none");
    public static final LiftCarDoorCommand OPEN = register(1, "open");
    public static final LiftCarDoorCommand CLOSE = register(2, "close");

    private final int number;
    private final String bacnetName;

    private LiftCarDoorCommand(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    // register the named constant's metadata during class initialization
    private static LiftCarDoorCommand register(final int number, final String bacnetName) {
        LiftCarDoorCommand value = new LiftCarDoorCommand(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Returns the instance registered for the number, or a new instance named
     * "unnamed-value-" plus the number if none is registered.
     */
    public static LiftCarDoorCommand valueOf(final int number) {
        LiftCarDoorCommand value = BY_NUMBER.get(number);
        // A lookup miss is not an error. valueOf(3) returns a new object named "unnamed-value-3",
        // which is never stored and is never == or equal to another call's result, while
        // valueOf(1) returns OPEN.
        return value != null ? value : new LiftCarDoorCommand(number, "unnamed-value-" + number);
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

    public static LiftCarDoorCommand decode(final DecodeBuffer buffer) {
        // Whatever number Enumerated decodes is resolved through valueOf, so a received command
        // outside 0 to 2 surfaces as an unnamed instance that matches none of the three constants.
        return LiftCarDoorCommand.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LiftCarDoorCommand decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return LiftCarDoorCommand.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }

}
