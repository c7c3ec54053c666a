/*
 * Represents an AuditLogQuery request body with four context-tagged fields: the audit-log object
 * identifier at tag 0, the query-parameter CHOICE at tag 1, an optional starting sequence number
 * at tag 2, and the requested entry count at tag 3. The constructor rejects null for each
 * component, so encode and decode never meet a missing reference. An absent start number is
 * Optional.empty(). encode omits tag 2 when no start number is given, and decode recognises tag 2
 * by peeking at the next tag before it reads the count.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.AuditLogQueryParameters;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.Unsigned64;

import java.util.Optional;

/**
 * AuditLogQueryRequest — body for the AuditLogQuery service.
 *
 * <pre>
 * AuditLogQuery-Request ::= SEQUENCE {
 *     audit-log                   [0] BACnetObjectIdentifier,
 *     query-parameters            [1] AuditLogQueryParameters,
 *     start-at-sequence-number    [2] Unsigned64 OPTIONAL,
 *     requested-count             [3] Unsigned16
 * }
 * </pre>
 *
 * @param auditLog              the audit-log object identifier
 * @param queryParameters       the {@link AuditLogQueryParameters} CHOICE
 * @param startAtSequenceNumber optional starting sequence number
 * @param requestedCount        requested audit-log entry count
 */
public record AuditLogQueryRequest(
        ObjectIdentifier auditLog,
        AuditLogQueryParameters queryParameters,
        Optional<Unsigned64> startAtSequenceNumber,
        Unsigned16 requestedCount) implements Encodable {

    /**
     * Tag numbers used for both writing and reading; START_AT_SEQUENCE_NUMBER_TAG also drives the
     * presence check in decode.
     */
    private static final int AUDIT_LOG_TAG = 0;
    private static final int QUERY_PARAMETERS_TAG = 1;
    private static final int START_AT_SEQUENCE_NUMBER_TAG = 2;
    private static final int REQUESTED_COUNT_TAG = 3;

    public AuditLogQueryRequest {
        if (auditLog == null) {
            throw new IllegalArgumentException("AuditLogQueryRequest auditLog cannot be null");
        }
        if (queryParameters == null) {
            throw new IllegalArgumentException("AuditLogQueryRequest queryParameters cannot be null");
        }
        if (startAtSequenceNumber == null) {
            throw new IllegalArgumentException(
                    "AuditLogQueryRequest startAtSequenceNumber cannot be null (use Optional.empty())");
        }
        if (requestedCount == null) {
            throw new IllegalArgumentException("AuditLogQueryRequest requestedCount cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        auditLog.encode(buffer, AUDIT_LOG_TAG);
        queryParameters.encode(buffer, QUERY_PARAMETERS_TAG);
        // An empty Optional writes nothing, which leaves the requested count at tag 3 directly
        // after the query parameters.
        startAtSequenceNumber.ifPresent(sn -> sn.encode(buffer, START_AT_SEQUENCE_NUMBER_TAG));
        requestedCount.encode(buffer, REQUESTED_COUNT_TAG);
    }

    public static AuditLogQueryRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier auditLog = ObjectIdentifier.decode(buffer, AUDIT_LOG_TAG);
        final AuditLogQueryParameters queryParameters = AuditLogQueryParameters.decode(buffer, QUERY_PARAMETERS_TAG);
        Optional<Unsigned64> startAtSequenceNumber = Optional.empty();
        // The tag is peeked rather than read so that it stays available. A primitive context tag
        // numbered 2 means the start number is present, and Unsigned64.decode consumes it. The
        // requested count's tag 3 fails the test and is read by Unsigned16.decode below.
        final Tag maybeSeq = buffer.peekTag();
        if (maybeSeq.isPrimitive() && maybeSeq.isContextSpecific()
                && maybeSeq.number() == START_AT_SEQUENCE_NUMBER_TAG) {
            startAtSequenceNumber = Optional.of(Unsigned64.decode(buffer, START_AT_SEQUENCE_NUMBER_TAG));
        }
        // The requested count is read last in every case, whether or not a start number came
        // before it.
        final Unsigned16 requestedCount = Unsigned16.decode(buffer, REQUESTED_COUNT_TAG);
        return new AuditLogQueryRequest(auditLog, queryParameters, startAtSequenceNumber, requestedCount);
    }
}
