package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BitString;

import java.util.Optional;

/**
 * BACnet {@code BACnetLogRecord}:
 *
 * <pre>
 * BACnetLogRecord ::= SEQUENCE {
 *     timestamp   [0] TimeStamp,
 *     logDatum    [1] LogDatum,
 *     statusFlags [2] BACnetStatusFlags OPTIONAL
 * }
 * </pre>
 *
 * <p>The log datum is carried between an opening and closing tag one; the status flags are a
 * primitive bit string under context tag two.
 */
public record LogRecord(
        /**
         * The decoded timestamp.
         */
        TimeStamp timestamp,

        /**
         * The decoded {@link LogDatum} alternative.
         */
        LogDatum logDatum,

        /**
         * The optional status flags (context tag 2). Present only when the encoded record
         * includes them.
         */

        Optional<BitString> statusFlags
        ) implements Encodable {

    private static final int TIMESTAMP_TAG = 0;
    private static final int LOG_DATUM_TAG = 1;
    private static final int STATUS_FLAGS_TAG = 2;

    /**
     * Canonical constructor: an explicit null optional is normalised to
     * {@link Optional#empty()}.
     */
    public LogRecord {
        // Normalising null lets encode call ifPresent without a null check.
        statusFlags = statusFlags == null ? Optional.empty() : statusFlags;
    }

    /** Creates a log record without the optional status-flags field. */
    public LogRecord(final TimeStamp timestamp, final LogDatum logDatum) {
        this(timestamp, logDatum, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        timestamp.encode(buffer, TIMESTAMP_TAG);
        // LogDatum's two-argument encode wraps the datum in opening and closing tag one.
        logDatum.encode(buffer, LOG_DATUM_TAG);
        // Absent flags write nothing. On decode that looks the same as a buffer that ends or a
        // different next tag.
        statusFlags.ifPresent(flags -> flags.encode(buffer, STATUS_FLAGS_TAG));
    }

    /** Decodes timestamp, datum, and an optional status-flags field in SEQUENCE order. */
    public static LogRecord decode(final DecodeBuffer buffer) {
        final TimeStamp timestamp = TimeStamp.decode(buffer, TIMESTAMP_TAG);
        final LogDatum logDatum = LogDatum.decode(buffer, LOG_DATUM_TAG);
        return new LogRecord(timestamp, logDatum, readStatusFlags(buffer));
    }

    /** Reads the optional context-2 status-flags field when it is the next element. */
    private static Optional<BitString> readStatusFlags(final DecodeBuffer buffer) {
        // The flags are the last field, so a record that ends the buffer simply has none.
        if (!buffer.hasRemaining()) {
            return Optional.empty();
        }
        final Tag tag = buffer.peekTag();
        // Only a primitive context tag two counts as flags. Anything else is left unread for the
        // caller, such as a tag belonging to an enclosing structure.
        if (tag.isContextSpecific() && tag.isPrimitive() && tag.number() == STATUS_FLAGS_TAG) {
            return Optional.of(BitString.decode(buffer, STATUS_FLAGS_TAG));
        }
        return Optional.empty();
    }
}
