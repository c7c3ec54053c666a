/*
 * Maps the life-safety mode numbers 0 to 19 to named singleton constants, and converts values to
 * and from the Enumerated primitive. Class initialization runs register for each constant, which
 * fills BY_NUMBER. valueOf and both decode methods look numbers up in that map, and a number with
 * no constant yields a fresh unnamed instance rather than an exception. Each encode overload has a
 * matching decode, one plain and one taking a context tag number, and both hand the tagging to
 * Enumerated.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LifeSafetyMode enumerated value.
 */
public final class LifeSafetyMode implements Encodable, EnumeratedValue {

    /**
     * Registry populated as each named constant is initialized.
     */
    private static final Map<Integer, LifeSafetyMode> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * Static fields initialize in textual order, so BY_NUMBER must stay declared above these
     * constants; declared below them, it would still be null when register runs and class
     * initialization would fail with a NullPointerException.
     */
    public static final LifeSafetyMode OFF = register(0, "off");
    public static final LifeSafetyMode ON = register(1, "on");
    public static final LifeSafetyMode TEST = register(2, "test");
    public static final LifeSafetyMode MANNED = register(3, "manned");
    public static final LifeSafetyMode UNMANNED = register(4, "unmanned");
    public static final LifeSafetyMode ARMED = register(5, "armed");
    public static final LifeSafetyMode DISARMED = register(6, "disarmed");
    public static final LifeSafetyMode PREARMED = register(7, "prearmed");
    public static final LifeSafetyMode SLOW = register(8, "slow");
    public static final LifeSafetyMode FAST = register(9, "fast");
    public static final LifeSafetyMode DISCONNECTED = register(10, "disconnected");
    public static final LifeSafetyMode ENABLED = register(11, "enabled");
    public static final LifeSafetyMode DISABLED = register(12, "disabled");
    public static final LifeSafetyMode AUTOMATIC_RELEASE_DISABLED = register(13, "automatic-release-disabled");
    public static final LifeSafetyMode DEFAULT = register(14, "default");
    public static final LifeSafetyMode ACTIVATED_OEO_ALARM = register(15, "activated-oeo-alarm");
    public static final LifeSafetyMode ACTIVATED_OEO_EVACUATE = register(16, "activated-oeo-evacuate");
    public static final LifeSafetyMode ACTIVATED_OEO_PHASE1_RECALL = register(17, "activated-oeo-phase1-recall");
    public static final LifeSafetyMode ACTIVATED_OEO_UNAVAILABLE = register(18, "activated-oeo-unavailable");
    public static final LifeSafetyMode DEACTIVATED = register(19, "deactivated");

    private final int number;
    private final String bacnetName;

    private LifeSafetyMode(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    // register the named constant's metadata during class initialization
    private static LifeSafetyMode register(final int number, final String bacnetName) {
        LifeSafetyMode value = new LifeSafetyMode(number, bacnetName);
        // put replaces any earlier entry, so numbers must be unique; a second register(3, ...)
        // would make valueOf(3) return the later object instead of MANNED.
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Returns the instance registered for the number, or a new instance named
     * "unnamed-value-" plus the number if none is registered.
     */
    public static LifeSafetyMode valueOf(final int number) {
        LifeSafetyMode value = BY_NUMBER.get(number);
        // Unknown numbers are not cached, so each call allocates a new object and the map keeps
        // its twenty entries. Since equals is not overridden, valueOf(20) == valueOf(20) and
        // valueOf(20).equals(valueOf(20)) are both false, while valueOf(3) == MANNED holds.
        return value != null ? value : new LifeSafetyMode(number, "unnamed-value-" + number);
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

    public static LifeSafetyMode decode(final DecodeBuffer buffer) {
        return LifeSafetyMode.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LifeSafetyMode decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return LifeSafetyMode.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        // Prints the registered name, or for example "unnamed-value-20" for a number with no
        // constant.
        return bacnetName;
    }

}
