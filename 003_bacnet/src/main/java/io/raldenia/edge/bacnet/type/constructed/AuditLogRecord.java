/*
 * Encodes and decodes one audit log entry: a timestamp under context tag 0, followed by a log
 * datum wrapped in the opening/closing pair 1. The datum is a three-way choice of a log status, an
 * audit notification, or a time change held as a Real. Each choice is written under its own
 * context tag 0, 1 or 2 inside that pair. Decoding reads the timestamp, consumes pair 1, then
 * peeks the inner tag to pick the variant.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Real;

public record AuditLogRecord(
        DateTime timestamp,
        LogDatum logDatum) implements Encodable {

    private static final int TIMESTAMP_TAG = 0;
    private static final int LOG_DATUM_TAG = 1;

    public AuditLogRecord {
        if (timestamp == null || logDatum == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The timestamp's encoder takes its tag 0 as an argument, but the datum needs an explicit
        // pair because the choice inside carries its own tag. Example for a time change: timestamp
        // under 0, opening 1, Real under 2, closing 1.
        timestamp.encode(buffer, TIMESTAMP_TAG);
        buffer.writeOpeningTag(LOG_DATUM_TAG);
        logDatum.encode(buffer);
        buffer.writeClosingTag(LOG_DATUM_TAG);
    }

    /**
     * Adds a further pair for when the record is itself a field, as with tag 1 in
     * AuditLogRecordResult.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuditLogRecord decode(final DecodeBuffer buffer) {
        final DateTime timestamp = DateTime.decode(buffer, TIMESTAMP_TAG);
        // Pair 1 is consumed here, so LogDatum.decode sees only the inner choice tag.
        ConstructedTags.requireOpeningTag(buffer, LOG_DATUM_TAG);
        final LogDatum logDatum = LogDatum.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, LOG_DATUM_TAG);
        return new AuditLogRecord(timestamp, logDatum);
    }

    public static AuditLogRecord decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final AuditLogRecord value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    public sealed interface LogDatum extends Encodable
            permits LogDatum.LogStatusValue, LogDatum.AuditNotificationValue, LogDatum.TimeChangeValue {

        int LOG_STATUS_TAG = 0;
        int AUDIT_NOTIFICATION_TAG = 1;
        int TIME_CHANGE_TAG = 2;

        /**
         * Peeks without consuming; each variant's decoder then reads the tag using its own number.
         */
        static LogDatum decode(final DecodeBuffer buffer) {
            if (!buffer.hasRemaining()) {
                throw new BacnetParseException("AuditLogRecord log-datum requires a context tag");
            }
            final Tag tag = buffer.peekTag();
            // Both primitive and opening context tags pass this check; which form a variant
            // accepts is left to its decoder.
            if (!tag.isContextSpecific()) {
                throw new BacnetParseException(
                        "AuditLogRecord log-datum must begin with a context tag, got " + tag);
            }
            final LogDatum datum = switch (tag.number()) {
                case LOG_STATUS_TAG -> new LogStatusValue(LogStatus.decode(buffer, LOG_STATUS_TAG));
                case AUDIT_NOTIFICATION_TAG -> new AuditNotificationValue(AuditNotification.decode(buffer, AUDIT_NOTIFICATION_TAG));
                case TIME_CHANGE_TAG -> new TimeChangeValue(Real.decode(buffer, TIME_CHANGE_TAG));
                default -> throw new BacnetParseException(
                        "Unknown AuditLogRecord log-datum tag " + tag.number());
            };
            return datum;
        }

        /**
         * Each variant wraps one non-null value and writes it under the choice tag that
         * LogDatum.decode maps back to the same variant.
         */
        record LogStatusValue(LogStatus logStatus) implements LogDatum {
            public LogStatusValue {
                if (logStatus == null) {
                    throw new IllegalArgumentException("logStatus cannot be null");
                }
            }

            @Override
            public void encode(final EncodeBuffer buffer) {
                logStatus.encode(buffer, LOG_STATUS_TAG);
            }
        }

        record AuditNotificationValue(AuditNotification auditNotification) implements LogDatum {
            public AuditNotificationValue {
                if (auditNotification == null) {
                    throw new IllegalArgumentException("auditNotification cannot be null");
                }
            }

            @Override
            public void encode(final EncodeBuffer buffer) {
                auditNotification.encode(buffer, AUDIT_NOTIFICATION_TAG);
            }
        }

        record TimeChangeValue(Real timeChange) implements LogDatum {
            public TimeChangeValue {
                if (timeChange == null) {
                    throw new IllegalArgumentException("timeChange cannot be null");
                }
            }

            @Override
            public void encode(final EncodeBuffer buffer) {
                timeChange.encode(buffer, TIME_CHANGE_TAG);
            }
        }
    }
}
