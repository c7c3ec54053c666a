/*
 * Holds a log as an unmodifiable list of LogRecord values, encoded back to back with no
 * surrounding tags and decoded by SequenceOf.decodeRemaining with LogRecord::decode as the
 * per-element reader.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.List;

/**
 * LogBuffer — {@code LogBuffer ::= SEQUENCE OF LogRecord}.
 */
public record LogBuffer(List<LogRecord> records) implements Encodable {

    public LogBuffer {
        if (records == null) {
            throw new IllegalArgumentException("LogBuffer records cannot be null");
        }
        records = List.copyOf(records);
    }

    /**
     * Returns an unmodifiable list, so callers cannot change the stored records.
     */
    public List<LogRecord> records() {
        return List.copyOf(records);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        SequenceOf.encode(buffer, records);
    }

    public static LogBuffer decode(final DecodeBuffer buffer) {
        final List<LogRecord> records = SequenceOf.decodeRemaining(buffer, LogRecord::decode);
        return new LogBuffer(records);
    }
}
