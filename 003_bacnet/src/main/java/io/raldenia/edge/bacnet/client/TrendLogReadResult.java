package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.service.acknowledgement.ReadRangeAck;
import io.raldenia.edge.bacnet.type.constructed.LogRecord;
import io.raldenia.edge.bacnet.type.constructed.ResultFlags;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The outcome of a trend log read against a BACnet device: the raw
 * {@link ReadRangeAck} header plus the decoded {@link LogRecord} list, merged
 * for caller convenience.
 *
 * <p>Callers that need the full {@code ReadRangeAck} (including the
 * {@code resultFlags} / {@code firstSequenceNumber} continuation state) can
 * hold onto {@link #ack()}; otherwise read the records directly.
 *
 * @param ack the continuation state plus the raw concatenated log-record bytes.
 * @param records the decoded log records, in device order.
 */
public record TrendLogReadResult(ReadRangeAck ack, List<LogRecord> records) {

    /**
     * Constructs a result, defensively copying {@code records}.
     *
     * @param ack the continuation state plus the raw concatenated log-record bytes.
     * @param records the decoded log records.
     */
    public TrendLogReadResult {
        // Both components are required, and a null fails here with IllegalArgumentException. Every
        // convenience accessor reads through ack, so a null ack must never get past this point.
        if (ack == null) {
            throw new IllegalArgumentException("ack cannot be null");
        }
        if (records == null) {
            throw new IllegalArgumentException("records cannot be null");
        }
        // List.copyOf gives an unmodifiable list, so later edits to the caller's list never reach
        // this result. It also throws NullPointerException if any record is null.
        records = List.copyOf(new ArrayList<>(records));
    }

    /**
     * Convenience accessor for the trend log's object identifier.
     *
     * @return the {@code object-identifier} of the trend log.
     */
    public ObjectIdentifier objectIdentifier() {
        return ack.objectIdentifier();
    }

    /**
     * Convenience accessor for the continuation result-flags bits.
     *
     * @return the trend log result flags.
     */
    public ResultFlags resultFlags() {
        return ack.resultFlags();
    }

    /**
     * Convenience accessor for the count of records the device returned.
     *
     * @return the device's reported item count.
     */
    public long itemCount() {
        // This is the device's reported count and is not checked against records.size().
        return ack.itemCount();
    }

    /**
     * Convenience accessor for the continuation cursor.
     *
     * @return the first sequence number reported by the device, if any.
     */
    public Optional<Long> firstSequenceNumber() {
        return ack.firstSequenceNumber();
    }
}
