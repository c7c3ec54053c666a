/*
 * An open-ended enumeration of abort reasons. Each constant is created by register, which stores
 * it in BY_NUMBER, and valueOf resolves a number from that map or fabricates an unregistered
 * instance. Identity rests on the number alone, so equals and hashCode ignore the name. Unlike the
 * other types here, it has no encode or decode methods of its own.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet abort reasons. {@link #valueOf} returns a {@code proprietary-value-N}
 * reason for any unrecognised number so decoding never throws.
 */
public final class AbortReason implements EnumeratedValue {

    /**
     * This must stay above the constants. Static initialisers run in textual order, so register
     * would find a null map if this field were declared after them.
     */
    private static final Map<Integer, AbortReason> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AbortReason OTHER = register(0, "other");

    public static final AbortReason BUFFER_OVERFLOW = register(1, "buffer-overflow");

    public static final AbortReason INVALID_APDU_IN_THIS_STATE = register(2, "invalid-apdu-in-this-state");

    public static final AbortReason PREEMPTED_BY_HIGHER_PRIORITY_TASK = register(3, "preempted-by-higher-priority-task");

    public static final AbortReason SEGMENTATION_NOT_SUPPORTED = register(4, "segmentation-not-supported");

    public static final AbortReason SECURITY_ERROR = register(5, "security-error");

    public static final AbortReason INSUFFICIENT_SECURITY = register(6, "insufficient-security");

    public static final AbortReason WINDOW_SIZE_OUT_OF_RANGE = register(7, "window-size-out-of-range");

    public static final AbortReason APPLICATION_EXCEEDED_REPLY_TIME = register(8, "application-exceeded-reply-time");

    public static final AbortReason OUT_OF_RESOURCES = register(9, "out-of-resources");

    public static final AbortReason TSM_TIMEOUT = register(10, "tsm-timeout");

    public static final AbortReason APDU_TOO_LONG = register(11, "apdu-too-long");

    public static final AbortReason INCONSISTENT_ATTRIBUTES = register(12, "inconsistent-attributes");

    private final int number;

    private final String bacnetName;

    private AbortReason(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static AbortReason register(final int number, final String bacnetName) {
        final AbortReason value = new AbortReason(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AbortReason valueOf(final int number) {
        final AbortReason known = BY_NUMBER.get(number);
        // An unknown number gets a fresh instance on each call, and it is never added to
        // BY_NUMBER. Calling valueOf(64) twice gives two distinct objects that are still equal and
        // both named proprietary-value-64.
        return known != null ? known : new AbortReason(number, "proprietary-value-" + number);
    }

    @Override
    public boolean equals(final Object other) {
        // Compares numbers only, so a fabricated instance equals a registered constant with the
        // same number.
        return this == other || (other instanceof AbortReason that && number == that.number);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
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
    public String toString() {
        // Returns the hyphenated name, for example tsm-timeout for number 10, and the fabricated
        // name for unknown numbers.
        return bacnetName;
    }
}
