package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code FaultType} enumerated type.
 *
 * <p>Numbers without a named constant surface through {@link #valueOf(int)} as
 * unnamed instances when received from the wire; the decoder accepts every
 * value the wire delivers.</p>
 */
public final class FaultType implements Encodable, EnumeratedValue {

    /**
     * Must stay above the constants, because register writes into it while they initialize in
     * declaration order.
     */
    private static final Map<Integer, FaultType> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * NONE is a registered constant for 0 and is distinct from the fallback instances valueOf
     * creates for unmatched numbers.
     */
    public static final FaultType NONE = register(0, "none");
    public static final FaultType FAULT_CHARACTER_STRING = register(1, "fault-character-string");
    public static final FaultType FAULT_EXTENDED = register(2, "fault-extended");
    public static final FaultType FAULT_LIFE_SAFETY = register(3, "fault-life-safety");
    public static final FaultType FAULT_STATE = register(4, "fault-state");
    public static final FaultType FAULT_STATUS_FLAGS = register(5, "fault-status-flags");
    public static final FaultType FAULT_OUT_OF_RANGE = register(6, "fault-out-of-range");
    public static final FaultType FAULT_LISTED = register(7, "fault-listed");

    private final int number;
    private final String bacnetName;

    private FaultType(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static FaultType register(final int number, final String bacnetName) {
        FaultType value = new FaultType(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Resolve a number to a named constant. This method never returns null
     * and never throws. Numbers without a named constant in this class are
     * returned as a new instance whose {@link #bacnetName()} carries the numeric form.
     */
    public static FaultType valueOf(final int number) {
        final FaultType known = BY_NUMBER.get(number);
        // Unmatched numbers come back as fresh instances named like "unnamed-value-8" and are
        // never stored. The map therefore holds only the eight constants, and identity checks
        // against a named constant fail for these instances.
        return known != null ? known : new FaultType(number, "unnamed-value-" + number);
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
        // This is the context-tagged form, so encoder and decoder must agree on the tag number.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static FaultType decode(final DecodeBuffer buffer) {
        // The narrowing cast limits faithful decoding to values within int range.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static FaultType decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
