package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code EventState} enumerated type.
 *
 * <p>Numbers without a named constant surface through {@link #valueOf(int)} as
 * unknown-value instances when received from the wire; the decoder accepts every
 * value the wire delivers.</p>
 */
public final class EventState implements Encodable, EnumeratedValue {

    /**
     * Has to precede the constants, whose initializers call register and would otherwise find this
     * field still null.
     */
    private static final Map<Integer, EventState> BY_NUMBER = new ConcurrentHashMap<>();

    public static final EventState NORMAL = register(0, "normal");
    public static final EventState FAULT = register(1, "fault");
    public static final EventState OFFNORMAL = register(2, "offnormal");
    public static final EventState HIGH_LIMIT = register(3, "high-limit");
    public static final EventState LOW_LIMIT = register(4, "low-limit");
    public static final EventState LIFE_SAFETY_ALARM = register(5, "life-safety-alarm");

    private final int number;
    private final String bacnetName;

    private EventState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static EventState register(final int number, final String bacnetName) {
        EventState value = new EventState(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Resolve a number to a named constant. This method never returns null
     * and never throws. Numbers without a named constant in this class are
     * returned as a new instance whose {@link #bacnetName()} carries the numeric form.
     */
    public static EventState valueOf(final int number) {
        final EventState known = BY_NUMBER.get(number);
        // Unlike most of the other enumerated types, the fallback name here starts with
        // "unknown-value-", so 8 becomes "unknown-value-8". Code matching on name prefixes must
        // allow for both spellings.
        return known != null ? known : new EventState(number, "unknown-value-" + number);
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
        // Encodes the number rather than the name, so an unmatched state decoded from the wire is
        // re-encoded as the identical number.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static EventState decode(final DecodeBuffer buffer) {
        // The narrowing cast to int keeps a decoded value unchanged only within int range.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static EventState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
