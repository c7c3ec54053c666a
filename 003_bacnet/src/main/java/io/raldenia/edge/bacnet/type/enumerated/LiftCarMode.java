/*
 * Defines the lift car mode numbers 0 to 13 as named singleton constants with lowercase names, and
 * converts modes to and from the Enumerated primitive. Static initialization sends every constant
 * through register into BY_NUMBER. valueOf reads that map, and both decode overloads hand their
 * decoded value to valueOf. The plain and context-tagged encode methods mirror the two decode
 * methods, and numbers without a constant produce unnamed instances.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LiftCarMode enumerated value.
 */
public final class LiftCarMode implements Encodable, EnumeratedValue {

    /**
     * Registry populated as each named constant is initialized.
     */
    private static final Map<Integer, LiftCarMode> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * The registry above must be initialized before this line runs, which the declaration order
     * guarantees; register stores each constant under its explicit number.
     */
    public static final LiftCarMode UNKNOWN = register(0, "unknown");
    public static final LiftCarMode NORMAL = register(1, "normal");
    public static final LiftCarMode VIP = register(2, "vip");
    public static final LiftCarMode HOMING = register(3, "homing");
    public static final LiftCarMode PARKING = register(4, "parking");
    public static final LiftCarMode ATTENDANT_CONTROL = register(5, "attendant-control");
    public static final LiftCarMode FIREFIGHTER_CONTROL = register(6, "firefighter-control");
    public static final LiftCarMode EMERGENCY_POWER = register(7, "emergency-power");
    public static final LiftCarMode INSPECTION = register(8, "inspection");
    public static final LiftCarMode CABINET_RECALL = register(9, "cabinet-recall");
    public static final LiftCarMode EARTHQUAKE_OPERATION = register(10, "earthquake-operation");
    public static final LiftCarMode FIRE_OPERATION = register(11, "fire-operation");
    public static final LiftCarMode OUT_OF_SERVICE = register(12, "out-of-service");
    public static final LiftCarMode OCCUPANT_EVACUATION = register(13, "occupant-evacuation");

    private final int number;
    private final String bacnetName;

    private LiftCarMode(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    // register the named constant's metadata during class initialization
    private static LiftCarMode register(final int number, final String bacnetName) {
        LiftCarMode value = new LiftCarMode(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Returns the instance registered for the number, or a new instance named
     * "unnamed-value-" plus the number if none is registered.
     */
    public static LiftCarMode valueOf(final int number) {
        LiftCarMode value = BY_NUMBER.get(number);
        // Returns the shared constant for 0 to 13, for example valueOf(8) == INSPECTION. Any other
        // number, say 14, gives a new "unnamed-value-14" object on each call; it is never cached
        // and, since equals is not overridden, never equal to another.
        return value != null ? value : new LiftCarMode(number, "unnamed-value-" + number);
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

    public static LiftCarMode decode(final DecodeBuffer buffer) {
        return LiftCarMode.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LiftCarMode decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // The context tag number is forwarded to Enumerated unchanged; only the mapping to a
        // constant happens here, via valueOf.
        return LiftCarMode.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        // Shows the name, so an unnamed mode prints as "unnamed-value-14" rather than as a bare
        // number.
        return bacnetName;
    }

}
