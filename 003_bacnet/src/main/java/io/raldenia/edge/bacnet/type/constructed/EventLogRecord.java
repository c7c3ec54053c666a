/*
 * Represents one event log entry as a timestamp plus one of three event alternatives, and moves it
 * to and from the wire. Encode writes the timestamp under tag 0, opens tag 1, lets the chosen
 * alternative write itself under its own inner tag, and closes tag 1. Decode mirrors these steps
 * and lets Alternative.decode pick the variant from the inner tag. Neither method in this file
 * writes or reads the sequence number, so a decoded record carries 0. The overloads that take a
 * context tag wrap the whole record in one more opening/closing pair.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Real;

/**
 * One record in an event log: a {@link DateTime timestamp} plus one of three
 * alternatives about what happened at that moment.
 *
 * <p>Wire contract: the {@code timestamp} is context tag 0 ([0] DateTime); the event
 * alternative is context tag 1 ([1] constructed) whose inner element's OWN tag number
 * selects the alternative — 0 (log-status), 1 (notification), or 2 (time-change).</p>
 */
public record EventLogRecord(
    DateTime timestamp,
    Alternative value,
    long sequenceNumber
) implements Encodable {

    private static final int TIMESTAMP_TAG = 0;
    private static final int VALUE_TAG = 1;

    /**
     * Rejecting nulls here makes a bad record fail at construction rather than partway through
     * encode, which uses both fields without checks.
     */
    public EventLogRecord {
        if (timestamp == null || value == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    /** Convenience: a record without a sequence number (0). */
    public EventLogRecord(final DateTime timestamp, final Alternative value) {
        this(timestamp, value, 0L);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        timestamp.encode(buffer, TIMESTAMP_TAG);
        buffer.writeOpeningTag(VALUE_TAG);
        value.encode(buffer);
        buffer.writeClosingTag(VALUE_TAG);
    }

    /**
     * The event alternative WITHOUT its [1] wrapper — the wrapper is this record's
     * concern, not the alternative's.
     */
    public sealed interface Alternative extends Encodable
            permits Alternative.LogStatusValue, Alternative.NotificationValue, Alternative.TimeChangeValue {

        static Alternative decode(final DecodeBuffer buffer) {
            // The tag is only inspected here; the selected decoder receives the same tag number
            // and reads the tag itself. For example, an inner context tag 2 selects
            // TimeChangeValue, and Real.decode then consumes that tag 2.
            final Tag tag = buffer.peekTag();
            if (!tag.isContextSpecific()) {
                throw new BacnetParseException(
                        "Expected context-specific EventLogRecord alternative tag but got " + tag);
            }
            return switch (tag.number()) {
                case LOG_STATUS_TAG -> new LogStatusValue(LogStatus.decode(buffer, LOG_STATUS_TAG));
                case NOTIFICATION_TAG -> new NotificationValue(EventNotification.decode(buffer, NOTIFICATION_TAG));
                case TIME_CHANGE_TAG -> new TimeChangeValue(Real.decode(buffer, TIME_CHANGE_TAG));
                // Any other number, such as 3, raises BacnetParseException rather than being
                // skipped.
                default -> throw new BacnetParseException(
                        "Unknown EventLogRecord alternative tag " + tag.number());
            };
        }

        /**
         * Interface fields are implicitly public static final, so these are compile-time constants
         * usable as switch labels. The variants' encode methods write the same numbers as
         * literals, and the two must stay equal.
         */
        int LOG_STATUS_TAG = 0;
        int NOTIFICATION_TAG = 1;
        int TIME_CHANGE_TAG = 2;

        /** [0] logStatus — a {@link LogStatus}. */
        record LogStatusValue(LogStatus logStatus) implements Alternative {

            public LogStatusValue {
                if (logStatus == null) {
                    throw new IllegalArgumentException("logStatus cannot be null");
                }
            }

            @Override
            public void encode(final EncodeBuffer buffer) {
                logStatus.encode(buffer, 0);
            }
        }

        /** [1] notification — an {@link EventNotification}. */
        record NotificationValue(EventNotification notification) implements Alternative {

            public NotificationValue {
                if (notification == null) {
                    throw new IllegalArgumentException("notification cannot be null");
                }
            }

            @Override
            public void encode(final EncodeBuffer buffer) {
                notification.encode(buffer, 1);
            }
        }

        /** [2] timeChange — a REAL. */
        record TimeChangeValue(Real timeChange) implements Alternative {

            public TimeChangeValue {
                if (timeChange == null) {
                    throw new IllegalArgumentException("timeChange cannot be null");
                }
            }

            @Override
            public void encode(final EncodeBuffer buffer) {
                timeChange.encode(buffer, 2);
            }
        }
    }

    public static EventLogRecord decode(final DecodeBuffer buffer) {
        final DateTime timestamp = DateTime.decode(buffer, TIMESTAMP_TAG);
        // Exactly one alternative element is read between opening tag 1 and closing tag 1.
        ConstructedTags.requireOpeningTag(buffer, VALUE_TAG);
        final Alternative value = Alternative.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, VALUE_TAG);
        return new EventLogRecord(timestamp, value);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Expects the caller's opening tag, then the timestamp and the [1] block, then the matching
     * closing tag; encode(buffer, contextTagNumber) produces this layout.
     */
    public static EventLogRecord decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final EventLogRecord value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
