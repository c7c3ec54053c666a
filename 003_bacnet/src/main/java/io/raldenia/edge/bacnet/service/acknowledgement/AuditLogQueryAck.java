/*
 * Holds the result of an audit-log query: the log's object identifier, a list of record results,
 * and a no-more-items flag. encode writes the identifier under tag 0, the records between opening
 * and closing tag 1, and then the boolean under tag 2. decode reads them back in the same order.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.AuditLogRecordResult;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;

public record AuditLogQueryAck(
        ObjectIdentifier auditLog,
        List<AuditLogRecordResult> records,
        BacnetBoolean noMoreItems
) implements Encodable {
    private static final int AUDIT_LOG_TAG = 0;
    private static final int RECORDS_TAG = 1;
    private static final int NO_MORE_ITEMS_TAG = 2;

    /**
     * All three components are required. The records list is kept as an unmodifiable copy, which
     * rejects null elements.
     */
    public AuditLogQueryAck {
        if (auditLog == null) {
            throw new IllegalArgumentException("AuditLogQueryAck auditLog cannot be null");
        }

        if (records == null) {
            throw new IllegalArgumentException("AuditLogQueryAck records cannot be null");
        }

        if (noMoreItems == null) {
            throw new IllegalArgumentException("AuditLogQueryAck noMoreItems cannot be null");
        }
        records = List.copyOf(records);
    }

    public List<AuditLogRecordResult> records() {
        return List.copyOf(records);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        auditLog.encode(buffer, AUDIT_LOG_TAG);
        buffer.writeOpeningTag(RECORDS_TAG);
        // The records carry no tags of their own, so the tag 1 bracket alone marks where the list
        // ends.
        for (var record : records) {
            record.encode(buffer);
        }
        buffer.writeClosingTag(RECORDS_TAG);
        noMoreItems.encode(buffer, NO_MORE_ITEMS_TAG);
    }

    public static AuditLogQueryAck decode(final DecodeBuffer buffer) {
        var auditLog = ObjectIdentifier.decode(buffer, AUDIT_LOG_TAG);
        var records = new ArrayList<AuditLogRecordResult>();
        buffer.readTag(); // opening tag 1
        // The loop stops at the first closing tag it peeks. If the closing tag follows the opening
        // tag directly, the records list is empty.
        while (!buffer.peekTag().closing()) {
            records.add(AuditLogRecordResult.decode(buffer));
        }
        buffer.readTag(); // closing tag 1
        // The flag can only be read once the closing tag of the records has been consumed.
        var noMoreItems = BacnetBoolean.decode(buffer, NO_MORE_ITEMS_TAG);
        return new AuditLogQueryAck(auditLog, records, noMoreItems);
    }
}
