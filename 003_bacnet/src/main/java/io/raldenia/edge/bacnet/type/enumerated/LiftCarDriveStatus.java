/*
 * Defines the lift car drive status numbers 0 to 9, from unknown through multi-floor-jump, as
 * named singleton constants, and converts any status to and from the Enumerated primitive. The
 * constants register themselves in BY_NUMBER while the class initializes. valueOf looks numbers up
 * there, and both decode overloads resolve decoded values through it. Unlisted numbers are kept as
 * unnamed instances, so they can still be encoded back.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LiftCarDriveStatus enumerated value.
 */
public final class LiftCarDriveStatus implements Encodable, EnumeratedValue {

    /**
     * Registry populated as each named constant is initialized.
     */
    private static final Map<Integer, LiftCarDriveStatus> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * Each register call needs BY_NUMBER to be assigned already, which holds only because the map
     * is declared above and static fields initialize in the order written.
     */
    public static final LiftCarDriveStatus UNKNOWN = register(0, "unknown");
    public static final LiftCarDriveStatus STATIONARY = register(1, "stationary");
    public static final LiftCarDriveStatus BRAKING = register(2, "braking");
    public static final LiftCarDriveStatus ACCELERATE = register(3, "accelerate");
    public static final LiftCarDriveStatus DECELERATE = register(4, "decelerate");
    public static final LiftCarDriveStatus RATED_SPEED = register(5, "rated-speed");
    public static final LiftCarDriveStatus SINGLE_FLOOR_JUMP = register(6, "single-floor-jump");
    public static final LiftCarDriveStatus TWO_FLOOR_JUMP = register(7, "two-floor-jump");
    public static final LiftCarDriveStatus THREE_FLOOR_JUMP = register(8, "three-floor-jump");
    public static final LiftCarDriveStatus MULTI_FLOOR_JUMP = register(9, "multi-floor-jump");

    private final int number;
    private final String bacnetName;

    private LiftCarDriveStatus(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    // register the named constant's metadata during class initialization
    private static LiftCarDriveStatus register(final int number, final String bacnetName) {
        LiftCarDriveStatus value = new LiftCarDriveStatus(number, bacnetName);
        // A reused number would overwrite the earlier mapping, so valueOf would return the later
        // constant for it.
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Returns the instance registered for the number, or a new instance named
     * "unnamed-value-" plus the number if none is registered.
     */
    public static LiftCarDriveStatus valueOf(final int number) {
        LiftCarDriveStatus value = BY_NUMBER.get(number);
        // For example, valueOf(5) returns RATED_SPEED, while valueOf(10) returns a fresh object
        // named "unnamed-value-10" that is not added to the map, so repeated calls give distinct,
        // unequal objects.
        return value != null ? value : new LiftCarDriveStatus(number, "unnamed-value-" + number);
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

    public static LiftCarDriveStatus decode(final DecodeBuffer buffer) {
        // Decoded numbers go through valueOf, so a status of 10 from the buffer arrives as an
        // unnamed instance, and encode writes 10 back unchanged.
        return LiftCarDriveStatus.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LiftCarDriveStatus decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return LiftCarDriveStatus.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }

}
