/*
 * Converts a door's alarm state between its wire number and one of nine named constants, and
 * encodes or decodes it through the Enumerated primitive. Class initialization registers numbers 0
 * to 8 in BY_NUMBER, and valueOf looks numbers up there. decode hands every decoded number to
 * valueOf, so unknown numbers from the wire still yield an object.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code DoorAlarmState} enumeration. The alarm state of a door.
 * See {@link EnumeratedValue} for the common contract.
 */
public final class DoorAlarmState implements Encodable, EnumeratedValue {

    /**
     * Kept above the constants so it exists before the first register call; moving it below them
     * would leave it null during static initialization.
     */
    private static final Map<Integer, DoorAlarmState> BY_NUMBER = new ConcurrentHashMap<>();

    public static final DoorAlarmState NORMAL = register(0, "normal");
    public static final DoorAlarmState ALARM = register(1, "alarm");
    public static final DoorAlarmState DOOR_OPEN_TOO_LONG = register(2, "door-open-too-long");
    public static final DoorAlarmState FORCED_OPEN = register(3, "forced-open");
    public static final DoorAlarmState TAMPER = register(4, "tamper");
    public static final DoorAlarmState DOOR_FAULT = register(5, "door-fault");
    public static final DoorAlarmState LOCK_DOWN = register(6, "lock-down");
    public static final DoorAlarmState FREE_ACCESS = register(7, "free-access");
    public static final DoorAlarmState EGRESS_OPEN = register(8, "egress-open");

    private final int number;
    private final String bacnetName;

    private DoorAlarmState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static DoorAlarmState register(final int number,
                                           final String bacnetName) {
        final DoorAlarmState value =
                new DoorAlarmState(number, bacnetName);
        // Overwrites on a repeated key, so each constant needs its own number, or valueOf would
        // lose the earlier one.
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static DoorAlarmState valueOf(final int number) {
        final DoorAlarmState known = BY_NUMBER.get(number);
        // Example: valueOf(6) gives LOCK_DOWN, while valueOf(9) gives a new, unregistered
        // DoorAlarmState named "unnamed-value-9".
        return known != null ? known
                : new DoorAlarmState(number, "unnamed-value-" + number);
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
        // Context-tagged counterpart of encode(buffer); pair it with decode(buffer,
        // contextTagNumber) using the same tag.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static DoorAlarmState decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /** Decodes a value carried under a context tag. */
    public static DoorAlarmState decode(final DecodeBuffer buffer,
                                        final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Only the number counts, so a placeholder and a registered constant are never equal, as
        // they never share a number.
        return this == other || (other instanceof DoorAlarmState
                && ((DoorAlarmState) other).number == number);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // Yields the BACnet name, for example "door-open-too-long" for 2.
        return bacnetName;
    }
}
