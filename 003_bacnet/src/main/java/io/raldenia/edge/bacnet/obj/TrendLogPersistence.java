package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Durable-log persistence behaviour for trend log objects. The encoded record
 * list and total record count are stored as a hex blob in a
 * {@link Persistence} under a stable key. Records are encoded and decoded by
 * the supplied callbacks, each typed to the wrapping object's record type.
 */
final class TrendLogPersistence<T extends Encodable> {

    /** The enclosing object's live record list, mutated on restore. */
    private final List<T> records;
    /** The enclosing object's total-record counter, updated on restore. */
    private final AtomicLong totalRecordCount;
    /** BACnet-encodes the enclosing object's record list into a buffer. */
    private final Consumer<EncodeBuffer> encodeRecords;
    /** BACnet-decodes the enclosing object's record list from a buffer. */
    private final Function<DecodeBuffer, List<T>> decodeRecords;

    private volatile Persistence persistence;
    private volatile String key;

    TrendLogPersistence(
            final List<T> records,
            final AtomicLong totalRecordCount,
            final Consumer<EncodeBuffer> encodeRecords,
            final Function<DecodeBuffer, List<T>> decodeRecords) {
        this.records = records;
        this.totalRecordCount = totalRecordCount;
        this.encodeRecords = encodeRecords;
        this.decodeRecords = decodeRecords;
    }

    /**
     * Attaches durable persistence and restores any saved log. Records logged
     * afterwards are saved automatically; mutations made before this call are
     * not automatically flushed.
     *
     * @param persistence
     *            the backing store, or {@code null} to disable persistence
     * @param key
     *            a stable per-object key
     */
    void setPersistence(final Persistence persistence, final String key) {
        // Both fields are set before loading; a null store or key turns load and every later save
        // into no-ops.
        this.persistence = persistence;
        this.key = key;
        load();
    }

    /**
     * Saves the current log to durable storage, when persistence is attached.
     * Called by the enclosing object after any record mutation.
     */
    void onRecordsChanged() {
        save();
    }

    private void load() {
        final var p = persistence;
        final var k = key;
        if (p == null || k == null) {
            return;
        }
        final var hex = p.load(k);
        // With nothing stored under the key, the in-memory records are kept.
        if (hex.isEmpty()) {
            return;
        }
        // The blob layout is the total count first, then the record list, and it must match the
        // order written in save.
        final var buffer = DecodeBuffer.wrap(Persistence.fromHex(hex.get()));
        final long total = UnsignedInteger.decode(buffer).value();
        final var loaded = decodeRecords.apply(buffer);
        // Restored records replace everything in memory, including records logged before
        // persistence was attached.
        records.clear();
        records.addAll(loaded);
        totalRecordCount.set(total);
    }

    private void save() {
        final var p = persistence;
        final var k = key;
        if (p == null || k == null) {
            return;
        }
        final var buffer = new EncodeBuffer();
        // The count is written before the records because load decodes it first.
        new UnsignedInteger(totalRecordCount.get()).encode(buffer);
        encodeRecords.accept(buffer);
        // Every change rewrites the entire encoded log under the same key.
        p.save(k, Persistence.toHex(buffer.toByteArray()));
    }
}
