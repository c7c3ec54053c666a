/*
 * Encodes and decodes one audit log query result: a sequence number under context tag 0, followed
 * by a full audit log record. The record goes through its context-tagged overloads, so it always
 * sits inside an opening/closing pair 1. The two-argument methods add or strip one further outer
 * pair.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Unsigned64;

/**
 * AuditLogRecordResult: pairs an entry's {@code sequence-number}
 * (context tag 0, {@code unsigned64}) with its embedded
 * {@code logRecord} (context tag 1).
 */
public record AuditLogRecordResult(
        Unsigned64 sequenceNumber,
        AuditLogRecord logRecord) implements Encodable {

    private static final int SEQUENCE_NUMBER_TAG = 0;
    private static final int LOG_RECORD_TAG = 1;

    public AuditLogRecordResult {
        if (sequenceNumber == null || logRecord == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        sequenceNumber.encode(buffer, SEQUENCE_NUMBER_TAG);
        // The wrapping overload gives, in order: sequence under 0, opening 1, timestamp, log-datum
        // pair, closing 1.
        logRecord.encode(buffer, LOG_RECORD_TAG);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuditLogRecordResult decode(final DecodeBuffer buffer) {
        // Read order must match encode: the sequence number first, then the record together with
        // its pair 1.
        final Unsigned64 sequenceNumber = Unsigned64.decode(buffer, SEQUENCE_NUMBER_TAG);
        final AuditLogRecord logRecord = AuditLogRecord.decode(buffer, LOG_RECORD_TAG);
        return new AuditLogRecordResult(sequenceNumber, logRecord);
    }

    public static AuditLogRecordResult decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final AuditLogRecordResult value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
