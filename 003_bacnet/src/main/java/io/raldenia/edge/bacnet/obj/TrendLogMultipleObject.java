/*
 * Implements a trend log multiple object. Each poll reads a list of referenced properties from
 * other objects and appends one timestamped record of their raw encoded values to a bounded
 * in-memory buffer. The constructor registers readable and writable properties. Their suppliers
 * and writers share the volatile configuration fields, the record list and the total counter with
 * poll, clear and readRange. Poll records nothing until an object resolver is set, and the
 * persistence helper is notified after each buffer change made here. ReadRange works only on the
 * log buffer and only by position, returning a slice with three result flags.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.LogData;
import io.raldenia.edge.bacnet.type.constructed.LogDataElement;
import io.raldenia.edge.bacnet.type.constructed.LogMultipleRecord;
import io.raldenia.edge.bacnet.type.constructed.Range;
import io.raldenia.edge.bacnet.type.constructed.ReadRangeResult;
import io.raldenia.edge.bacnet.type.constructed.ResultFlags;
import io.raldenia.edge.bacnet.type.constructed.SequenceOf;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.LoggingType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Trend Log Multiple object with a bounded buffer of
 * {@link LogMultipleRecord}. Each {@link #poll()} samples every configured
 * {@code LOG_DEVICE_OBJECT_PROPERTY} reference through an object resolver and
 * stores one record.
 */
public final class TrendLogMultipleObject extends BacnetObject {

    /**
     * Highest total count before the next stored record wraps it back to 1; 0xFFFF_FFFF is
     * 4294967295, the largest unsigned 32-bit value.
     */
    private static final long TOTAL_RECORD_COUNT_MAX = 0xFFFF_FFFFL;

    /**
     * Capacity checked in addRecord: once records holds this many entries, the oldest is dropped
     * or, with stopWhenFull, new records are refused.
     */
    private final int bufferSize;
    /**
     * Used for both record timestamps and the Start_Time/Stop_Time check, each converted to local
     * wall time in the clock's own zone.
     */
    private final Clock clock;

    /**
     * These fields are volatile because property writers replace them while poll and the property
     * suppliers read them, possibly on other threads.
     */
    private volatile boolean enable;
    private volatile boolean stopWhenFull;
    private volatile String description;
    private volatile DateTime startTime;
    private volatile DateTime stopTime;
    private volatile long logInterval;
    private volatile LoggingType loggingType;
    /**
     * Holds an immutable copy made in the constructor; poll iterates it in order, producing at
     * most one element per reference.
     */
    private volatile List<DeviceObjectPropertyReference> logDeviceObjectProperty;

    /**
     * A copy-on-write list, so List.copyOf snapshots and iteration in poll need no lock; addRecord
     * and setRecordCount mutate it under the object's monitor.
     */
    private final List<LogMultipleRecord> records;
    /**
     * Counts every record ever appended, so it is not reduced when the oldest record is evicted;
     * clear resets it to zero.
     */
    private final AtomicLong totalRecordCount = new AtomicLong();
    /**
     * Shares the same records list and counter with this object, so its view of the buffer is
     * always the live one.
     */
    private final TrendLogPersistence<LogMultipleRecord> persistence;
    private Function<ObjectIdentifier, BacnetObject> objectResolver;

    /**
     * @param instanceNumber       instance number
     * @param objectName           object name (character string)
     * @param description          description
     * @param bufferSize           maximum number of stored records
     * @param stopWhenFull         whether logging stops once the buffer is full
     * @param enable               initial Enable state
     * @param logInterval          logging interval
     * @param logDeviceObjectProperty the sampled references
     * @param clock                time source for record timestamps
     */
    public TrendLogMultipleObject(final int instanceNumber, final String objectName, final String description,
                                  final int bufferSize, final boolean stopWhenFull, final boolean enable,
                                  final long logInterval,
                                  final List<DeviceObjectPropertyReference> logDeviceObjectProperty,
                                  final Clock clock) {
        super(new ObjectIdentifier(ObjectType.TREND_LOG_MULTIPLE.number(), instanceNumber), objectName);
        this.description = description;
        this.bufferSize = bufferSize;
        this.stopWhenFull = stopWhenFull;
        this.enable = enable;
        this.logInterval = logInterval;
        // List.copyOf detaches the references from the caller's list and throws
        // NullPointerException on null entries.
        this.logDeviceObjectProperty = List.copyOf(logDeviceObjectProperty);
        this.loggingType = LoggingType.POLLED;
        this.clock = clock;
        // Both bounds start as the value built by wildcardDateTime; withinWindow applies a bound
        // only when isSpecified accepts it.
        this.startTime = wildcardDateTime();
        this.stopTime = wildcardDateTime();
        this.records = new CopyOnWriteArrayList<>();
        // The codecs write the whole buffer as one sequence of records and read back every
        // remaining record from the buffer.
        this.persistence = new TrendLogPersistence<>(
                records,
                totalRecordCount,
                buffer -> SequenceOf.encode(buffer, records),
                buffer -> SequenceOf.decodeRemaining(buffer, LogMultipleRecord::decode));

        // Each supplier builds its value at read time; the two list properties return fresh copies
        // so callers cannot alter the internal lists.
        registerProperty(PropertyIdentifier.DESCRIPTION, () -> new CharacterString(this.description));
        registerListProperty(PropertyIdentifier.LOG_BUFFER, () -> List.copyOf(records));
        registerProperty(PropertyIdentifier.RECORD_COUNT, () -> new UnsignedInteger(records.size()));
        registerProperty(PropertyIdentifier.TOTAL_RECORD_COUNT, () -> new UnsignedInteger(totalRecordCount.get()));
        registerProperty(PropertyIdentifier.BUFFER_SIZE, () -> new UnsignedInteger(this.bufferSize));
        registerProperty(PropertyIdentifier.ENABLE, () -> new BacnetBoolean(this.enable));
        registerProperty(PropertyIdentifier.STOP_WHEN_FULL, () -> new BacnetBoolean(this.stopWhenFull));
        registerProperty(PropertyIdentifier.START_TIME, () -> this.startTime);
        registerProperty(PropertyIdentifier.STOP_TIME, () -> this.stopTime);
        registerProperty(PropertyIdentifier.LOG_INTERVAL, () -> new UnsignedInteger(this.logInterval));
        registerProperty(PropertyIdentifier.LOGGING_TYPE, () -> this.loggingType);
        registerListProperty(PropertyIdentifier.LOG_DEVICE_OBJECT_PROPERTY,
                () -> List.copyOf(this.logDeviceObjectProperty));
        // Status flags are always four false bits; see statusFlags.
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);

        // Each writer decodes the request bytes as a single value of the property's type and
        // replaces the field; later polls see the new value.
        registerWritableProperty(PropertyIdentifier.ENABLE,
                valueBytes -> this.enable = decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
        registerWritableProperty(PropertyIdentifier.STOP_WHEN_FULL,
                valueBytes -> this.stopWhenFull = decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
        // Record_Count writes go through setRecordCount, which accepts only zero.
        registerWritableProperty(PropertyIdentifier.RECORD_COUNT, this::setRecordCount);
        registerWritableProperty(PropertyIdentifier.START_TIME,
                valueBytes -> this.startTime = decodeSingleValue(valueBytes, DateTime::decode));
        registerWritableProperty(PropertyIdentifier.STOP_TIME,
                valueBytes -> this.stopTime = decodeSingleValue(valueBytes, DateTime::decode));
        registerWritableProperty(PropertyIdentifier.LOG_INTERVAL,
                valueBytes -> this.logInterval =
                        decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
    }

    /**
     * Wires the object resolver used to sample referenced BACnet properties
     * during {@link #poll()}.
     *
     * @param objectResolver a function mapping an object identifier to its {@link BacnetObject}
     */
    public void setObjectResolver(final Function<ObjectIdentifier, BacnetObject> objectResolver) {
        // Until this is set, poll returns immediately and nothing is recorded or counted.
        this.objectResolver = objectResolver;
    }

    // --- Persistence ---

    /**
     * Enables persistence for the log buffer. {@code key} identifies
     * this object in the given {@link Persistence}.
     *
     * @param persistence persistence implementation
     * @param key         per-object key
     */
    public void setPersistence(final Persistence persistence, final String key) {
        // Delegates to the helper built in the constructor, which already holds the records list
        // and the total counter.
        this.persistence.setPersistence(persistence, key);
    }

    /**
     * @return immutable snapshot of the current buffered records
     */
    public List<LogMultipleRecord> records() {
        // A copy, so later polls or clears do not change the returned list.
        return List.copyOf(records);
    }

    /**
     * @return running total of all records ever logged (wraps to 1 after 2^32-1)
     */
    public long totalRecordCount() {
        return totalRecordCount.get();
    }

    /**
     * Samples every configured {@code logDeviceObjectProperty} reference and
     * appends one record. No-op when Enable is false, outside Start_Time..Stop_Time
     * or when no resolver is wired.
     * Failing references are skipped rather than aborting the whole record.
     */
    public void poll() {
        // Nothing is sampled or counted while disabled, outside the window or before a resolver
        // is set.
        if (!enable || !withinWindow() || objectResolver == null) {
            return;
        }
        // A record is added even if every reference fails, in which case its element list is
        // empty.
        List<LogDataElement> elements = new ArrayList<>();
        for (DeviceObjectPropertyReference ref : logDeviceObjectProperty) {
            // A reference whose object the resolver cannot find is skipped and contributes no
            // element.
            BacnetObject target = objectResolver.apply(ref.objectIdentifier());
            if (target == null) {
                continue;
            }
            try {
                // The property's encoded bytes are stored unparsed, wrapped in an octet string as
                // an ambiguous value, so any datatype can be logged.
                byte[] value = target.readProperty(ref.propertyIdentifier(), ref.propertyArrayIndex());
                elements.add(new LogDataElement.AmbiguousValue(ApplicationValue.of(new OctetString(value))));
            } catch (final RuntimeException ignored) {
                // Tolerated: a single failing reference must not abort the whole record
            }
        }
        // The timestamp is taken after all references are sampled.
        addRecord(new LogMultipleRecord(currentDateTime(), new LogData.DataValue(elements)));
    }

    /**
     * Synchronized so the size check, eviction, append and counter update act as one step against
     * concurrent polls and Record_Count writes.
     */
    private synchronized void addRecord(final LogMultipleRecord record) {
        if (records.size() >= bufferSize) {
            if (stopWhenFull) {
                return;
            }
            // Index 0 is the oldest record because records are only ever appended at the end.
            records.remove(0);
        }
        records.add(record);
        // The counter wraps past the maximum to 1, never 0: 4294967294 becomes 4294967295, and the
        // next record sets it to 1.
        totalRecordCount.updateAndGet(v -> v >= TOTAL_RECORD_COUNT_MAX ? 1 : v + 1);
        // Reached only when a record was actually stored; a refusal under stopWhenFull returns
        // before this.
        persistence.onRecordsChanged();
    }

    /**
     * Clears the buffer and resets {@code totalRecordCount}.
     */
    public void clear() {
        // Unlike a Record_Count write of zero, this also resets the total count.
        records.clear();
        totalRecordCount.set(0);
        persistence.onRecordsChanged();
    }

    @Override
    public ReadRangeResult readRange(final PropertyIdentifier propertyIdentifier, final Range range)
            throws ServiceException {
        if (propertyIdentifier != PropertyIdentifier.LOG_BUFFER) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.UNKNOWN_PROPERTY,
                    "TrendLogMultipleObject does not support ReadRange for " + propertyIdentifier);
        }
        // One snapshot supplies both the size and the slice, so a concurrent poll cannot shift
        // positions during the request.
        List<LogMultipleRecord> all = records();
        if (range == null) {
            // Without a range the whole buffer is returned with the first two flags set and the
            // third clear, even when the buffer is empty.
            return new ReadRangeResult(List.copyOf(all), new ResultFlags(true, true, false), all.size());
        }
        if (range instanceof Range.ByPosition byPosition) {
            return selectByPosition(byPosition, all);
        }
        throw new ServiceException(ErrorClass.SERVICES, ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                "Only ByPosition ReadRange is supported");
    }

    private ReadRangeResult selectByPosition(final Range.ByPosition byPosition, final List<LogMultipleRecord> all) {
        int size = all.size();
        // An empty buffer gives an empty result whose second flag is set, whatever the requested
        // range.
        if (size == 0) {
            return new ReadRangeResult(List.of(), new ResultFlags(false, true, false), 0L);
        }
        // The reference index is clamped into 1..size: with 10 records, 0 becomes 1 and 50 becomes
        // 10.
        int reference = (int) Math.max(1, Math.min(byPosition.referenceIndex(), size));
        long requestedCount = byPosition.count();
        // Counts beyond the int range clamp to plus or minus size, which still reaches the end of
        // the buffer in that direction.
        int count = requestedCount > Integer.MAX_VALUE ? size
                : requestedCount < Integer.MIN_VALUE ? -size : (int) requestedCount;
        int start;
        int end;
        if (count > 0) {
            start = reference;
            // Forward example: size 10, reference 8, count 5 gives start 8, end min(10, 12) = 10,
            // so records 8 to 10.
            end = (int) Math.min(size, (long) reference + count - 1);
        } else {
            end = reference;
            // Backward example: reference 5, count -3 gives end 5, start max(1, 3) = 3, so records
            // 3 to 5.
            start = Math.max(1, reference + count + 1);
        }
        // A count of zero ends here: start is reference + 1 and end is reference, so the result is
        // empty with all flags clear.
        if (start > end || start > size || end < 1) {
            return new ReadRangeResult(List.of(), new ResultFlags(false, false, false), 0L);
        }
        // Positions are 1-based, so start - 1 converts to the subList index.
        List<LogMultipleRecord> selected = List.copyOf(all.subList(start - 1, Math.min(size, end)));
        boolean lastItem = end >= size;
        // The first flag marks a slice starting at record 1. The second marks one reaching the
        // last record, and the third is its negation, so a backward read that stops early still
        // reports more items.
        return new ReadRangeResult(selected, new ResultFlags(start == 1, lastItem, !lastItem), selected.size());
    }

    private BitString statusFlags() {
        // Four bits, all false.
        return new BitString(new boolean[4]);
    }

    private synchronized void setRecordCount(final byte[] valueBytes) throws ServiceException {
        // Decodes the whole payload as a single unsigned integer.
        long value = UnsignedInteger.decode(DecodeBuffer.wrap(valueBytes)).value();
        if (value == 0) {
            // Clears the buffer but leaves totalRecordCount unchanged.
            records.clear();
            persistence.onRecordsChanged();
            return;
        }
        // Any nonzero value is rejected and the buffer is left as it was.
        throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER,
                "Record_Count can only be written as zero to clear the log buffer");
    }

    private DateTime currentDateTime() {
        // Converts the clock's instant to local date and time in the clock's zone, the same way
        // withinWindow reads now.
        LocalDateTime local = clock.instant().atZone(clock.getZone()).toLocalDateTime();
        return new DateTime(BacnetDate.of(local.toLocalDate()), BacnetTime.of(local.toLocalTime()));
    }

    /**
     * Start_Time and Stop_Time bound logging only when both their date and time are fully
     * specified; they are compared with the clock's local wall time, as the timestamps are.
     */
    private boolean withinWindow() {
        LocalDateTime now = clock.instant().atZone(clock.getZone()).toLocalDateTime();
        // Logging is blocked only when a specified start lies after now or a specified stop lies
        // before now, so a time equal to either bound still counts as inside.
        return !(isSpecified(startTime) && LocalDateTime.of(startTime.date().toLocalDate(),
                        startTime.time().toLocalTime()).isAfter(now))
                && !(isSpecified(stopTime) && LocalDateTime.of(stopTime.date().toLocalDate(),
                        stopTime.time().toLocalTime()).isBefore(now));
    }

    private static boolean isSpecified(final DateTime dateTime) {
        // A bound counts only when both its date and its time are fully specified; otherwise
        // withinWindow ignores it.
        return dateTime.date().isFullySpecified() && dateTime.time().isFullySpecified();
    }

    private static DateTime wildcardDateTime() {
        // Fresh objects on each call; the constructor uses this for both Start_Time and Stop_Time.
        return new DateTime(new BacnetDate(255, 255, 255, 255), new BacnetTime(255, 255, 255, 255));
    }
}
