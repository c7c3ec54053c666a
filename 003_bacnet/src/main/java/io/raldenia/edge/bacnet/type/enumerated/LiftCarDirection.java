/*
 * Defines the lift car direction numbers 0 to 5 as named singleton constants, and converts them to
 * and from the Enumerated primitive. Static initialization registers every constant in BY_NUMBER,
 * which valueOf consults and both decode overloads reuse. A number outside the set becomes a new
 * unnamed instance instead of an error.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LiftCarDirection enumerated value.
 */
public final class LiftCarDirection implements Encodable, EnumeratedValue {

    /**
     * Registry populated as each named constant is initialized.
     */
    private static final Map<Integer, LiftCarDirection> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * BY_NUMBER is declared above because these initializers call register in textual order; if
     * the map were declared below them, it would still be null here.
     */
    public static final LiftCarDirection UNKNOWN = register(0, "unknown");
    public static final LiftCarDirection NONE = register(1, "none");
    public static final LiftCarDirection STOPPED = register(2, "stopped");
    public static final LiftCarDirection UP = register(3, "up");
    public static final LiftCarDirection DOWN = register(4, "down");
    public static final LiftCarDirection UP_AND_DOWN = register(5, "up-and-down");

    private final int number;
    private final String bacnetName;

    private LiftCarDirection(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    // register the named constant's metadata during class initialization
    private static LiftCarDirection register(final int number, final String bacnetName) {
        LiftCarDirection value = new LiftCarDirection(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Returns the instance registered for the number, or a new instance named
     * "unnamed-value-" plus the number if none is registered.
     */
    public static LiftCarDirection valueOf(final int number) {
        LiftCarDirection value = BY_NUMBER.get(number);
        // Only the six constants are ever in the map. valueOf(2) returns STOPPED itself, while
        // valueOf(6) builds a new "unnamed-value-6" instance on each call, and two such instances
        // are not equal because equals is not overridden.
        return value != null ? value : new LiftCarDirection(number, "unnamed-value-" + number);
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

    public static LiftCarDirection decode(final DecodeBuffer buffer) {
        return LiftCarDirection.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LiftCarDirection decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return LiftCarDirection.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        // Returns the name rather than the number, so logs show "up-and-down" for 5.
        return bacnetName;
    }

}
