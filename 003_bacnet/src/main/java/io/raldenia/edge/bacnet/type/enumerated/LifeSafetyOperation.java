/*
 * Represents the life-safety operation numbers 0 to 9 as named singleton constants, and carries
 * any value through the Enumerated primitive. Each constant's initializer calls register, which
 * builds the instance and records it in BY_NUMBER. valueOf reads that map, and both decode
 * overloads go through valueOf. A number without a constant does not cause an error in valueOf; it
 * becomes an unnamed instance that still encodes back to the same number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LifeSafetyOperation enumerated value.
 */
public final class LifeSafetyOperation implements Encodable, EnumeratedValue {

    /**
     * Registry populated as each named constant is initialized.
     */
    private static final Map<Integer, LifeSafetyOperation> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * These must stay after BY_NUMBER, because static initializers run top to bottom and register
     * needs the map to exist already.
     */
    public static final LifeSafetyOperation NONE = register(0, "none");
    public static final LifeSafetyOperation SILENCE = register(1, "silence");
    public static final LifeSafetyOperation SILENCE_AUDIBLE = register(2, "silence-audible");
    public static final LifeSafetyOperation SILENCE_VISUAL = register(3, "silence-visual");
    public static final LifeSafetyOperation RESET = register(4, "reset");
    public static final LifeSafetyOperation RESET_ALARM = register(5, "reset-alarm");
    public static final LifeSafetyOperation RESET_FAULT = register(6, "reset-fault");
    public static final LifeSafetyOperation UNSILENCE = register(7, "unsilence");
    public static final LifeSafetyOperation UNSILENCE_AUDIBLE = register(8, "unsilence-audible");
    public static final LifeSafetyOperation UNSILENCE_VISUAL = register(9, "unsilence-visual");

    private final int number;
    private final String bacnetName;

    private LifeSafetyOperation(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    // register the named constant's metadata during class initialization
    private static LifeSafetyOperation register(final int number, final String bacnetName) {
        LifeSafetyOperation value = new LifeSafetyOperation(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Returns the instance registered for the number, or a new instance named
     * "unnamed-value-" plus the number if none is registered.
     */
    public static LifeSafetyOperation valueOf(final int number) {
        LifeSafetyOperation value = BY_NUMBER.get(number);
        // A miss builds a new object on every call and does not add it to the map, so unnamed
        // values are neither shared nor equal by equals. For example, valueOf(12) returns an
        // object named "unnamed-value-12", while valueOf(4) returns RESET itself.
        return value != null ? value : new LifeSafetyOperation(number, "unnamed-value-" + number);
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

    public static LifeSafetyOperation decode(final DecodeBuffer buffer) {
        return LifeSafetyOperation.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LifeSafetyOperation decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // The context tag number is passed straight to Enumerated, and the decoded number then
        // goes through valueOf. An unknown value therefore yields an unnamed instance, and valueOf
        // adds no failure of its own.
        return LifeSafetyOperation.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }

}
