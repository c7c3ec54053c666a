package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.LogBuffer;
import io.raldenia.edge.bacnet.type.constructed.LogRecord;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * BACnet Event Log object ({@code EVENT_LOG}).
 *
 * <p>The Event Log object maintains a bounded buffer of log records; once full, the oldest
 * records are dropped.
 */
public final class EventLogObject extends BacnetObject {

    private final int bufferSize;
    /**
     * The oldest record is at the head, so eviction removes from the front.
     */
    private final ArrayDeque<LogRecord> logRecords = new ArrayDeque<>();
    /**
     * Starts false, so addLogRecord drops every record until ENABLE is written true.
     */
    private volatile boolean enabled;
    /**
     * Counts every accepted record, including ones later evicted; RECORD_COUNT is only what is
     * still buffered.
     */
    private final AtomicLong totalRecordCount = new AtomicLong();

    /**
     * Creates a new Event Log object.
     *
     * @param instanceNumber the object instance number
     * @param objectName     the object name
     * @param bufferSize     the maximum number of records to store
     */
    public EventLogObject(final int instanceNumber, final String objectName, final int bufferSize) {
        super(new ObjectIdentifier(ObjectType.EVENT_LOG.number(), instanceNumber), objectName);
        this.bufferSize = bufferSize;

        registerProperty(PropertyIdentifier.LOG_BUFFER, () -> {
            synchronized (this) {
                return new LogBuffer(List.copyOf(logRecords));
            }
        });
        registerProperty(PropertyIdentifier.RECORD_COUNT, () -> {
            synchronized (this) {
                return new UnsignedInteger(logRecords.size());
            }
        });
        registerProperty(PropertyIdentifier.TOTAL_RECORD_COUNT, () -> new UnsignedInteger(totalRecordCount.get()));
        registerProperty(PropertyIdentifier.ENABLE, () -> new BacnetBoolean(enabled));
        registerProperty(PropertyIdentifier.BUFFER_SIZE, () -> new UnsignedInteger(bufferSize));

        // ENABLE decodes the raw bytes directly as a single BacnetBoolean.
        registerWritableProperty(
                PropertyIdentifier.ENABLE,
                v -> enabled =
                        BacnetBoolean.decode(DecodeBuffer.wrap(v)).value());
    }

    /**
     * Returns the configured buffer size.
     *
     * @return the buffer size
     */
    public int bufferSize() {
        return bufferSize;
    }

    /**
     * Returns whether the object is enabled for logging.
     *
     * @return {@code true} if enabled
     */
    public boolean enabled() {
        return enabled;
    }

    /**
     * Adds a log record to the buffer, if enabled.
     *
     * @param record the record to add
     * @return {@code true} if the record was added
     */
    public synchronized boolean addLogRecord(final LogRecord record) {
        if (!enabled) {
            return false;
        }
        // Example with bufferSize 3: the fourth record evicts the first, leaving RECORD_COUNT 3
        // and TOTAL_RECORD_COUNT 4. With bufferSize 0 each record is removed at once, yet it is
        // still counted and true is returned.
        logRecords.addLast(record);
        totalRecordCount.incrementAndGet();
        while (logRecords.size() > bufferSize) {
            logRecords.removeFirst();
        }
        return true;
    }
}
