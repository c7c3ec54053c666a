/*
 * Represents the BACnet EventType enumeration as registered constants plus instances built on
 * demand for other numbers. Static initialization fills BY_NUMBER through register, one entry per
 * constant. valueOf looks numbers up in that map and falls back to a new unnamed instance. The
 * decode methods read an Enumerated primitive and pass its value to valueOf, while the encode
 * methods write the stored number back through Enumerated. toString returns the hyphenated BACnet
 * name.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code EventType} enumerated type.
 *
 * <p>Numbers without a named constant surface through {@link #valueOf(int)} as
 * unnamed instances when received from the wire; the decoder accepts every
 * value the wire delivers.</p>
 */
public final class EventType implements Encodable, EnumeratedValue {

    /**
     * This map must be declared before the constants below, because static initializers run top to
     * bottom; otherwise the first register call would find a null map and class loading would
     * fail.
     */
    private static final Map<Integer, EventType> BY_NUMBER = new ConcurrentHashMap<>();

    public static final EventType CHANGE_OF_BITSTRING = register(0, "change-of-bitstring");
    public static final EventType CHANGE_OF_STATE = register(1, "change-of-state");
    public static final EventType CHANGE_OF_VALUE = register(2, "change-of-value");
    public static final EventType COMMAND_FAILURE = register(3, "command-failure");
    public static final EventType FLOATING_LIMIT = register(4, "floating-limit");
    public static final EventType OUT_OF_RANGE = register(5, "out-of-range");
    public static final EventType COMPLEX_EVENT_TYPE = register(6, "complex-event-type");
    /**
     * The numbering skips 7 and 12, so those numbers have no constant here, and valueOf resolves
     * them to unnamed instances.
     */
    public static final EventType CHANGE_OF_LIFE_SAFETY = register(8, "change-of-life-safety");
    public static final EventType EXTENDED = register(9, "extended");
    public static final EventType BUFFER_READY = register(10, "buffer-ready");
    public static final EventType UNSIGNED_RANGE = register(11, "unsigned-range");
    public static final EventType ACCESS_EVENT = register(13, "access-event");
    public static final EventType DOUBLE_OUT_OF_RANGE = register(14, "double-out-of-range");
    public static final EventType SIGNED_OUT_OF_RANGE = register(15, "signed-out-of-range");
    public static final EventType UNSIGNED_OUT_OF_RANGE = register(16, "unsigned-out-of-range");
    public static final EventType CHANGE_OF_CHARACTERSTRING = register(17, "change-of-characterstring");
    public static final EventType CHANGE_OF_STATUS_FLAGS = register(18, "change-of-status-flags");
    public static final EventType CHANGE_OF_RELIABILITY = register(19, "change-of-reliability");
    public static final EventType NONE = register(20, "none");
    public static final EventType CHANGE_OF_DISCRETE_VALUE = register(21, "change-of-discrete-value");
    public static final EventType CHANGE_OF_TIMER = register(22, "change-of-timer");

    private final int number;
    private final String bacnetName;

    private EventType(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Map.put replaces any earlier entry with the same number, so registering a number twice would
     * leave lookups returning only the later constant.
     */
    private static EventType register(final int number, final String bacnetName) {
        EventType value = new EventType(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Resolve a number to a named constant. This method never returns null
     * and never throws. Numbers without a named constant in this class are
     * returned as a new instance whose {@link #bacnetName()} carries the numeric form.
     */
    public static EventType valueOf(final int number) {
        final EventType known = BY_NUMBER.get(number);
        // For example, valueOf(12) finds nothing in BY_NUMBER and builds EventType(12,
        // "unnamed-value-12"). A new object is built on each call and is never added to the map,
        // while valueOf(2) returns the shared CHANGE_OF_VALUE constant.
        return known != null ? known : new EventType(number, "unnamed-value-" + number);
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
        // The context tag number is passed straight to Enumerated, so a reader must call the
        // matching decode overload with the same tag number to read this value back.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static EventType decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static EventType decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Reads a context-tagged Enumerated and narrows its value to int before the lookup, so a
        // number with no constant still produces an instance.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        // Prints the stored name, so a value with no constant shows as unnamed-value-N.
        return bacnetName;
    }
}
