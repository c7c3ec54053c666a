/*
 * Converts a door's open, closed or fault status between its wire number and one of ten named
 * constants, and moves it through the Enumerated primitive. Register calls populate BY_NUMBER with
 * numbers 0 to 9 while the class initializes, and valueOf reads the map afterwards. Both decode
 * methods funnel into valueOf, so decoded known numbers return shared constants.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code DoorStatus} enumeration. The open/closed status of a door.
 * See {@link EnumeratedValue} for the common contract.
 */
public final class DoorStatus implements Encodable, EnumeratedValue {

    /**
     * Has to appear before CLOSED and the rest, because static fields are set top to bottom;
     * otherwise register would put into a null map.
     */
    private static final Map<Integer, DoorStatus> BY_NUMBER = new ConcurrentHashMap<>();

    public static final DoorStatus CLOSED = register(0, "closed");
    public static final DoorStatus OPEN = register(1, "open");
    public static final DoorStatus UNKNOWN = register(2, "unknown");
    public static final DoorStatus DOOR_FAULT = register(3, "door-fault");
    public static final DoorStatus UNUSED = register(4, "unused");
    public static final DoorStatus NONE = register(5, "none");
    public static final DoorStatus CLOSING = register(6, "closing");
    public static final DoorStatus OPENING = register(7, "opening");
    public static final DoorStatus SAFETY_LOCKED = register(8, "safety-locked");
    public static final DoorStatus LIMITED_OPENED = register(9, "limited-opened");

    private final int number;
    private final String bacnetName;

    private DoorStatus(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static DoorStatus register(final int number,
                                           final String bacnetName) {
        final DoorStatus value =
                new DoorStatus(number, bacnetName);
        // A duplicate number would replace the earlier entry here, leaving that constant
        // unreachable through valueOf.
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static DoorStatus valueOf(final int number) {
        final DoorStatus known = BY_NUMBER.get(number);
        // Example: valueOf(8) returns SAFETY_LOCKED, while valueOf(10) returns a fresh DoorStatus
        // named "unnamed-value-10" on each call.
        return known != null ? known
                : new DoorStatus(number, "unnamed-value-" + number);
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
        // Writes through the Enumerated primitive without a context tag; decode(DecodeBuffer) is
        // its reading counterpart.
        new Enumerated(number).encode(buffer);
    }

    /** Encodes this value under a context tag. */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static DoorStatus decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /** Decodes a value carried under a context tag. */
    public static DoorStatus decode(final DecodeBuffer buffer,
                                        final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Compares by wire number, so use equals rather than == when the value may be a
        // placeholder.
        return this == other || (other instanceof DoorStatus
                && ((DoorStatus) other).number == number);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // Returns "limited-opened" for 9 and the placeholder name for unknown numbers.
        return bacnetName;
    }
}
