package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * BACnet {@code BACnetLogMultipleRecord}:
 *
 * <pre>
 *  BACnetLogMultipleRecord ::= SEQUENCE {
 *      timestamp [0] BACnetDateTime,
 *      log-data  [1] BACnetLogData
 *  }
 * </pre>
 *
 * <p>{@link #logData()} holds the fully decoded {@link LogData} value.
 */
public record LogMultipleRecord(
        /**
         * The date/time at which this log record was generated.
         */
        DateTime timestamp,

        /**
         * The typed {@code BACnetLogData} payload.
         */
        LogData logData
        ) implements Encodable {

    /**
     * Tags zero and one follow the SEQUENCE order; encode and decode both depend on them.
     */
    private static final int TIMESTAMP_TAG = 0;
    private static final int LOG_DATA_TAG = 1;

    /**
     * Canonical constructor validating field contracts.
     *
     * @param timestamp the date/time marker for this record; non-null.
     * @param logData the typed {@code BACnetLogData} payload; non-null.
     * @throws IllegalArgumentException if any field is null.
     */
    public LogMultipleRecord {
        // Rejecting nulls here lets encode dereference both fields without checks.
        if (timestamp == null || logData == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    /**
     * Encodes the fields in declaration order: the timestamp under context tag zero and the
     * log data under context tag one.
     *
     * @param buffer the destination stream.
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // Order matters. Decode reads tag zero before tag one, so swapping these lines yields
        // bytes that decode cannot read back.
        timestamp.encode(buffer, TIMESTAMP_TAG);
        logData.encode(buffer, LOG_DATA_TAG);
    }

    /**
     * Decodes one {@code BACnetLogMultipleRecord} from the cursor, reading context tags zero
     * and one.
     *
     * @param buffer cursor positioned at the timestamp field.
     * @return a new record.
     */
    public static LogMultipleRecord decode(final DecodeBuffer buffer) {
        // Both fields are mandatory and are read strictly in order; there is no optional field to
        // skip.
        final DateTime timestamp = DateTime.decode(buffer, TIMESTAMP_TAG);
        final LogData logData = LogData.decode(buffer, LOG_DATA_TAG);
        return new LogMultipleRecord(timestamp, logData);
    }
}
