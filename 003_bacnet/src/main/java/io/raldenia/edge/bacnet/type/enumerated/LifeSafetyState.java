/*
 * Defines the life-safety state enumeration as thirty-five named singleton constants numbered 0 to
 * 34, each carrying its number and lowercase name. During class initialization every constant
 * passes through register, which indexes it in BY_NUMBER by number. valueOf resolves numbers
 * against that index, and both decode overloads read an Enumerated from the buffer and resolve its
 * value through valueOf. Encoding goes the other way, wrapping the number in a new Enumerated,
 * with or without a context tag number. Numbers with no constant are accepted and represented by
 * an unnamed instance.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LifeSafetyState enumerated value.
 */
public final class LifeSafetyState implements Encodable, EnumeratedValue {

    /**
     * Registry populated as each named constant is initialized.
     */
    private static final Map<Integer, LifeSafetyState> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * The order matters only relative to BY_NUMBER, which must be declared first because static
     * fields initialize in textual order. Among themselves the constants can be reordered, since
     * each is keyed by its explicit number and not by its position.
     */
    public static final LifeSafetyState QUIET = register(0, "quiet");
    public static final LifeSafetyState PRE_ALARM = register(1, "pre-alarm");
    public static final LifeSafetyState ALARM = register(2, "alarm");
    public static final LifeSafetyState FAULT = register(3, "fault");
    public static final LifeSafetyState FAULT_PRE_ALARM = register(4, "fault-pre-alarm");
    public static final LifeSafetyState FAULT_ALARM = register(5, "fault-alarm");
    public static final LifeSafetyState NOT_READY = register(6, "not-ready");
    public static final LifeSafetyState ACTIVE = register(7, "active");
    public static final LifeSafetyState TAMPER = register(8, "tamper");
    public static final LifeSafetyState TEST_ALARM = register(9, "test-alarm");
    public static final LifeSafetyState TEST_ACTIVE = register(10, "test-active");
    public static final LifeSafetyState TEST_FAULT = register(11, "test-fault");
    public static final LifeSafetyState TEST_FAULT_ALARM = register(12, "test-fault-alarm");
    public static final LifeSafetyState HOLDUP = register(13, "holdup");
    public static final LifeSafetyState DURESS = register(14, "duress");
    public static final LifeSafetyState TAMPER_ALARM = register(15, "tamper-alarm");
    public static final LifeSafetyState ABNORMAL = register(16, "abnormal");
    public static final LifeSafetyState EMERGENCY_POWER = register(17, "emergency-power");
    public static final LifeSafetyState DELAYED = register(18, "delayed");
    public static final LifeSafetyState BLOCKED = register(19, "blocked");
    public static final LifeSafetyState LOCAL_ALARM = register(20, "local-alarm");
    public static final LifeSafetyState GENERAL_ALARM = register(21, "general-alarm");
    public static final LifeSafetyState SUPERVISORY = register(22, "supervisory");
    public static final LifeSafetyState TEST_SUPERVISORY = register(23, "test-supervisory");
    public static final LifeSafetyState NON_DEFAULT_MODE = register(24, "non-default-mode");
    public static final LifeSafetyState OEO_UNAVAILABLE = register(25, "oeo-unavailable");
    public static final LifeSafetyState OEO_ALARM = register(26, "oeo-alarm");
    public static final LifeSafetyState OEO_PHASE1_RECALL = register(27, "oeo-phase1-recall");
    public static final LifeSafetyState OEO_EVACUATE = register(28, "oeo-evacuate");
    public static final LifeSafetyState OEO_UNAFFECTED = register(29, "oeo-unaffected");
    public static final LifeSafetyState TEST_OEO_UNAVAILABLE = register(30, "test-oeo-unavailable");
    public static final LifeSafetyState TEST_OEO_ALARM = register(31, "test-oeo-alarm");
    public static final LifeSafetyState TEST_OEO_PHASE1_RECALL = register(32, "test-oeo-phase1-recall");
    public static final LifeSafetyState TEST_OEO_EVACUATE = register(33, "test-oeo-evacuate");
    public static final LifeSafetyState TEST_OEO_UNAFFECTED = register(34, "test-oeo-unaffected");

    /**
     * This field serves as both the map key and the wire value; for instances from valueOf it can
     * be any int, such as 35 or -1.
     */
    private final int number;
    private final String bacnetName;

    private LifeSafetyState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    // register the named constant's metadata during class initialization
    private static LifeSafetyState register(final int number, final String bacnetName) {
        LifeSafetyState value = new LifeSafetyState(number, bacnetName);
        // There is no check for duplicates: put silently overwrites, so two constants sharing a
        // number would leave valueOf returning only the one registered last.
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Returns the instance registered for the number, or a new instance named
     * "unnamed-value-" plus the number if none is registered.
     */
    public static LifeSafetyState valueOf(final int number) {
        LifeSafetyState value = BY_NUMBER.get(number);
        // Misses are not cached and equals is inherited from Object, so compare against the
        // constants with == or by number(). valueOf(35) yields a new "unnamed-value-35" object
        // each time, and valueOf(-1) gives "unnamed-value--1".
        return value != null ? value : new LifeSafetyState(number, "unnamed-value-" + number);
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
        // Only the number is encoded and the name is never written, so an unnamed instance
        // round-trips to the same number but to a new object.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static LifeSafetyState decode(final DecodeBuffer buffer) {
        // An unregistered wire value still decodes, because valueOf turns it into an unnamed
        // instance; callers that need a known state must check against the constants themselves.
        return LifeSafetyState.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LifeSafetyState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return LifeSafetyState.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }

}
