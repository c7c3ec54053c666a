package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.ClientCov;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.LogBuffer;
import io.raldenia.edge.bacnet.type.constructed.LogDatum;
import io.raldenia.edge.bacnet.type.constructed.LogRecord;
import io.raldenia.edge.bacnet.type.constructed.Range;
import io.raldenia.edge.bacnet.type.constructed.ReadRangeResult;
import io.raldenia.edge.bacnet.type.constructed.ResultFlags;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.LoggingType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * BACnet Trend Log object. It samples a monitored property on a schedule
 * (POLLED), on change of value (COV) or on demand (TRIGGERED) into an internal
 * log buffer.
 */
public final class TrendLogObject extends BacnetObject {

    /** Total_Record_Count wraps to 1 after this 32-bit maximum. */
    private static final long TOTAL_RECORD_COUNT_MAX = 0xFFFFFFFFL;

    // Configurable state
    /** Immutable Buffer_Size capacity. */
    private final int bufferSize;
    /** Logging enabled — mutated by the writable Enable property. */
    private volatile boolean enable;
    /** Stop-when-full flag — mutated by the writable Stop_When_Full property. */
    private volatile boolean stopWhenFull;
    /** Description text. */
    private volatile String description;
    /** Start_Time window — mutated by the writable Start_Time property. */
    private volatile DateTime startTime;
    /** Stop_Time window — mutated by the writable Stop_Time property. */
    private volatile DateTime stopTime;

    // Internal state
    private final List<LogRecord> records;
    private final AtomicLong totalRecordCount = new AtomicLong();
    private final TrendLogPersistence<LogRecord> persistence;
    /** Logging configuration — each mutated by its writable property. */
    private volatile LoggingType loggingType = LoggingType.POLLED;
    private volatile long logInterval;
    private volatile DeviceObjectPropertyReference logDeviceObjectProperty;
    private volatile ClientCov clientCovIncrement = new ClientCov();
    private volatile long covResubscriptionInterval;
    private volatile long databaseRevision;
    private volatile Reliability reliability = Reliability.NO_FAULT_DETECTED;
    private volatile Instant lastPollInstant;
    private volatile Encodable lastLoggedValue;
    private volatile boolean triggerPending;

    /**
     * Creates a Trend Log and registers its properties.
     *
     * @param instanceNumber
     *            the object instance number
     * @param objectName
     *            the object name
     * @param description
     *            the description text
     * @param bufferSize
     *            the maximum number of records retained
     * @param stopWhenFull
     *            whether logging stops when the buffer fills instead of
     *            overwriting the oldest record
     * @param enable
     *            whether logging starts enabled
     */
    public TrendLogObject(
            final int instanceNumber,
            final String objectName,
            final String description,
            final int bufferSize,
            final boolean stopWhenFull,
            final boolean enable) {
        super(new ObjectIdentifier(ObjectType.TREND_LOG.number(), instanceNumber), objectName);
        this.description = description;
        this.bufferSize = bufferSize;
        this.stopWhenFull = stopWhenFull;
        this.enable = enable;
        // Wildcard bounds leave the logging window open until Start_Time or Stop_Time is written.
        this.startTime = wildcardDateTime();
        this.stopTime = wildcardDateTime();
        // A copy-on-write list lets property reads and ReadRange iterate while poll adds records,
        // without locking.
        this.records = new CopyOnWriteArrayList<>();
        // Persistence shares this list and counter, so a restore replaces the live state directly.
        this.persistence = new TrendLogPersistence<>(
                records,
                totalRecordCount,
                buffer -> {
                    // The encoder reads the live list at save time, not at construction.
                    final var logBuffer = new io.raldenia.edge.bacnet.type.constructed.LogBuffer(records);
                    logBuffer.encode(buffer);
                },
                buffer -> LogBuffer.decode(buffer).records());
        registerProperty(PropertyIdentifier.DESCRIPTION, () -> new CharacterString(description));
        registerProperty(PropertyIdentifier.LOG_BUFFER, this::logBuffer);
        registerProperty(PropertyIdentifier.RECORD_COUNT, () -> new UnsignedInteger(records.size()));
        registerProperty(
                PropertyIdentifier.TOTAL_RECORD_COUNT,
                () -> new UnsignedInteger(totalRecordCount.get()));
        registerProperty(PropertyIdentifier.BUFFER_SIZE, () -> new UnsignedInteger(bufferSize));
        registerProperty(PropertyIdentifier.ENABLE, () -> new BacnetBoolean(this.enable));
        registerProperty(PropertyIdentifier.STOP_WHEN_FULL, () -> new BacnetBoolean(this.stopWhenFull));
        registerProperty(PropertyIdentifier.START_TIME, () -> startTime);
        registerProperty(PropertyIdentifier.STOP_TIME, () -> stopTime);
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.RELIABILITY, () -> reliability);
        registerProperty(PropertyIdentifier.LOGGING_TYPE, () -> loggingType);
        registerProperty(PropertyIdentifier.LOG_INTERVAL, () -> new UnsignedInteger(logInterval));
        registerProperty(
                PropertyIdentifier.LOG_DEVICE_OBJECT_PROPERTY,
                () -> logDeviceObjectProperty);
        registerProperty(PropertyIdentifier.CLIENT_COV_INCREMENT, () -> clientCovIncrement);
        registerProperty(
                PropertyIdentifier.COV_RESUBSCRIPTION_INTERVAL,
                () -> new UnsignedInteger(covResubscriptionInterval));
        registerProperty(
                PropertyIdentifier.DATABASE_REVISION,
                () -> new UnsignedInteger(databaseRevision));
        registerProperty(PropertyIdentifier.TRIGGER, () -> new BacnetBoolean(triggerPending));
        registerWritableProperty(PropertyIdentifier.ENABLE, this::setEnable);
        registerWritableProperty(PropertyIdentifier.STOP_WHEN_FULL, this::setStopWhenFull);
        registerWritableProperty(PropertyIdentifier.RECORD_COUNT, this::setRecordCount);
        registerWritableProperty(PropertyIdentifier.START_TIME, this::setStartTime);
        registerWritableProperty(PropertyIdentifier.STOP_TIME, this::setStopTime);
        registerWritableProperty(PropertyIdentifier.LOGGING_TYPE, valueBytes -> loggingType =
                decodeSingleValue(valueBytes, LoggingType::decode));
        registerWritableProperty(PropertyIdentifier.LOG_INTERVAL, valueBytes -> logInterval =
                decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
        registerWritableProperty(PropertyIdentifier.LOG_DEVICE_OBJECT_PROPERTY,
                valueBytes -> logDeviceObjectProperty =
                        decodeSingleValue(valueBytes, DeviceObjectPropertyReference::decode));
        registerWritableProperty(PropertyIdentifier.CLIENT_COV_INCREMENT, valueBytes -> clientCovIncrement =
                decodeSingleValue(valueBytes, ClientCov::decode));
        registerWritableProperty(PropertyIdentifier.COV_RESUBSCRIPTION_INTERVAL,
                valueBytes -> covResubscriptionInterval =
                        decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
        registerWritableProperty(PropertyIdentifier.DATABASE_REVISION, valueBytes -> databaseRevision =
                decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
        registerWritableProperty(PropertyIdentifier.TRIGGER, valueBytes -> {
            // Writing FALSE does not cancel a pending trigger; only a sample or an unresolved read
            // clears it.
            if (decodeSingleValue(valueBytes, BacnetBoolean::decode).value()) {
                triggerPending = true;
            }
        });
    }

    /**
     * Creates an enabled trend log with an empty description and a 100-record
     * buffer that overwrites its oldest record when full.
     */
    public TrendLogObject(final int instanceNumber, final String objectName) {
        // The defaults are enabled, an empty description, 100 records, and overwrite when full.
        this(instanceNumber, objectName, "", 100, false, true);
    }

    /**
     * Attaches durable persistence and restores any saved log. Records logged
     * afterwards are saved automatically.
     *
     * @param persistence
     *            the backing store, or {@code null} for in-memory only
     * @param key
     *            a stable per-object key
     */
    public void setPersistence(final Persistence persistence, final String key) {
        this.persistence.setPersistence(persistence, key);
    }

    /**
     * @return a snapshot of the buffered records
     */
    public List<LogRecord> records() {
        // The returned copy is immutable and unaffected by later logging.
        return List.copyOf(records);
    }

    /**
     * @return the total number of records ever logged
     */
    public long totalRecordCount() {
        return totalRecordCount.get();
    }

    /**
     * @return whether logging is enabled
     */
    public boolean enable() {
        return enable;
    }

    /**
     * @return the description text
     */
    public String description() {
        return description;
    }

    /**
     * Samples the monitored property into the buffer when logging is enabled,
     * inside the configured Start_Time/Stop_Time window, and when the logger's
     * Logging_Type calls for a sample at {@code now}.
     *
     * @param now
     *            the current time
     * @param reader
     *            resolves the Log_Device_Object_Property to its live value, or
     *            empty when the referenced object is unknown or the value cannot
     *            be resolved
     */
    public void poll(
            final Instant now,
            final Function<DeviceObjectPropertyReference, Optional<Encodable>> reader) {
        if (!enable || !withinWindow(now)) {
            return;
        }
        // The volatile reference is read once, so a concurrent property write cannot change it
        // partway through this poll.
        final var reference = logDeviceObjectProperty;
        if (reference == null) {
            return;
        }

        // Decide whether this poll should take a sample, by Logging_Type.
        final boolean due;
        // A TRIGGERED log samples only while a trigger is pending, whatever the interval.
        if (loggingType == LoggingType.TRIGGERED) {
            due = triggerPending;
        } else if (loggingType == LoggingType.POLLED) {
            // Log_Interval is in centiseconds, so 500 becomes 5000 ms. An interval of zero samples
            // on every poll, and the first poll after start (no lastPollInstant) always samples.
            final var intervalMillis = logInterval * 10L;
            due = intervalMillis <= 0L
                    || lastPollInstant == null
                    || Duration.between(lastPollInstant, now).toMillis() >= intervalMillis;
        } else {
            // Every COV poll reads the value, and the equality check below drops unchanged ones.
            due = true; // COV samples whenever the value changes
        }
        if (!due) {
            return;
        }

        final Optional<Encodable> value;
        try {
            value = reader.apply(reference);
        } catch (final RuntimeException e) {
            reliability = Reliability.UNRELIABLE_OTHER;
            return;
        }
        if (value.isEmpty()) {
            // Referenced object unknown or value unavailable — annunciate a
            // monitored-object fault rather than inventing a value.
            reliability = Reliability.MONITORED_OBJECT_FAULT;
            // An unresolved value still counts as a poll: the interval restarts and a pending
            // trigger is consumed, so there is no retry before the next interval or trigger.
            lastPollInstant = now;
            triggerPending = false;
            return;
        }
        // The first COV sample is always logged because lastLoggedValue starts null. Change is
        // judged by equals on the decoded value.
        if (loggingType == LoggingType.COV
                && lastLoggedValue != null
                && lastLoggedValue.equals(value.get())) {
            // No change on a COV log — sample only when the value differs.
            lastPollInstant = now;
            return;
        }
        // Unsupported value types log nothing and leave the trigger and poll time as they were.
        // State advances even when addRecord drops the record because Stop_When_Full is set on a
        // full buffer.
        toLogDatum(value.get()).ifPresent(datum -> {
            addRecord(datum, timestampFor(now));
            lastLoggedValue = value.get();
            lastPollInstant = now;
            triggerPending = false;
            // Only a monitored-object fault is cleared by a successful sample.
            if (reliability == Reliability.MONITORED_OBJECT_FAULT) {
                reliability = Reliability.NO_FAULT_DETECTED;
            }
        });
    }

    /**
     * Requests an on-demand sample on the next {@link #poll(Instant, Function)}
     * for a TRIGGERED logger; equivalent to writing Trigger = TRUE.
     */
    public void trigger() {
        triggerPending = true;
    }

    /**
     * @return the monitored Log_Device_Object_Property, or null when unset
     */
    public DeviceObjectPropertyReference logDeviceObjectProperty() {
        return logDeviceObjectProperty;
    }

    /**
     * @return the logging type
     */
    public LoggingType loggingType() {
        return loggingType;
    }

    /**
     * @return the polling interval in centiseconds (10 ms units)
     */
    public long logInterval() {
        return logInterval;
    }

    /**
     * Bounds are compared in UTC and apply only when both date and time are fully specified.
     * Equality with either bound still counts as inside the window.
     */
    private boolean withinWindow(final Instant now) {
        final var local = java.time.LocalDateTime.ofInstant(now, java.time.ZoneOffset.UTC);
        if (startTime.date().isFullySpecified()
                && startTime.time().isFullySpecified()
                && java.time.LocalDateTime.of(startTime.date().toLocalDate(),
                        startTime.time().toLocalTime()).isAfter(local)) {
            return false;
        }
        if (stopTime.date().isFullySpecified()
                && stopTime.time().isFullySpecified()
                && java.time.LocalDateTime.of(stopTime.date().toLocalDate(),
                        stopTime.time().toLocalTime()).isBefore(local)) {
            return false;
        }
        return true;
    }

    /**
     * Records carry only the UTC time of day, not the date.
     */
    private static TimeStamp timestampFor(final Instant now) {
        return new TimeStamp.TimeStampTime(io.raldenia.edge.bacnet.type.primitive.BacnetTime.of(
                now.atZone(java.time.ZoneOffset.UTC).toLocalTime()));
    }

    /** Maps a sampled property value onto the Log_Datum choice, when supported. */
    private static Optional<LogDatum> toLogDatum(final Encodable value) {
        if (value instanceof Real r) {
            return Optional.of(new LogDatum.RealValue(r.value()));
        }
        if (value instanceof UnsignedInteger u) {
            return Optional.of(new LogDatum.UnsignedValue(u.value()));
        }
        if (value instanceof io.raldenia.edge.bacnet.type.primitive.SignedInteger s) {
            return Optional.of(new LogDatum.IntegerValue(s.value()));
        }
        if (value instanceof BacnetBoolean b) {
            return Optional.of(new LogDatum.BooleanValue(b.value()));
        }
        if (value instanceof io.raldenia.edge.bacnet.type.primitive.BacnetTime t) {
            return Optional.of(new LogDatum.TimeValue(t));
        }
        if (value instanceof io.raldenia.edge.bacnet.type.primitive.BacnetDate d) {
            return Optional.of(new LogDatum.DateValue(d));
        }
        if (value instanceof DateTime dt) {
            return Optional.of(new LogDatum.TimestampValue(dt));
        }
        if (value instanceof io.raldenia.edge.bacnet.type.enumerated.EnumeratedValue ev) {
            return Optional.of(new LogDatum.EnumeratedValue(ev.number()));
        }
        // Other types are not logged.
        return Optional.empty();
    }

    /**
     * Records a log entry, applying the overwrite-or-stop policy when the buffer
     * is full and incrementing both the current and total record counts.
     *
     * @param logDatum
     *            the logged value
     * @param timestamp
     *            the time of the record
     */
    public synchronized void addRecord(final LogDatum logDatum, final TimeStamp timestamp) {
        // Disabled logging drops records from direct callers as well as from poll.
        if (!enable) {
            return;
        }
        // Using >= keeps this path from ever growing the buffer beyond bufferSize.
        if (records.size() >= bufferSize) {
            if (stopWhenFull) {
                return;
            }
            // When overwriting, the oldest record is at index 0.
            records.remove(0);
        }
        records.add(new LogRecord(timestamp, logDatum));
        // Total_Record_Count wraps to 1 and never to 0, so after 4294967295 the next record makes
        // it 1. It only advances for records actually stored; a full Stop_When_Full buffer returns
        // earlier and leaves it unchanged.
        totalRecordCount.updateAndGet(v -> v >= TOTAL_RECORD_COUNT_MAX ? 1L : v + 1L);
        // Each stored record re-saves the whole buffer when persistence is attached.
        persistence.onRecordsChanged();
    }

    /**
     * Empties the log buffer (Record_Count = 0).
     */
    public synchronized void clear() {
        records.clear();
        // Total_Record_Count restarts here too, so the next record makes it 1.
        totalRecordCount.set(0L);
        persistence.onRecordsChanged();
    }

    @Override
    public ReadRangeResult readRange(final PropertyIdentifier propertyIdentifier, final Range range)
            throws ServiceException {
        // Only LOG_BUFFER supports ReadRange on this object.
        if (propertyIdentifier != PropertyIdentifier.LOG_BUFFER) {
            throw new ServiceException(
                    ErrorClass.PROPERTY,
                    ErrorCode.UNKNOWN_PROPERTY,
                    "TrendLogObject does not support ReadRange for " + propertyIdentifier);
        }
        // A request without a range returns the whole buffer as positions 1..size.
        final var selection = range == null
                ? allRecords()
                : switch (range) {
                    // Only ByPosition is served; every other range form is rejected as unsupported
                    // optional functionality.
                    case Range.ByPosition byPosition -> selectByPosition(byPosition);
                    case Range.ByTime ignored -> throw new ServiceException(
                            ErrorClass.SERVICES,
                            ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                            "ByTime ReadRange not yet supported");
                    case Range.BySequenceNumber ignored -> throw new ServiceException(
                            ErrorClass.SERVICES,
                            ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                            "BySequenceNumber ReadRange not yet supported");
                    case Range.TimeRange ignored -> throw new ServiceException(
                            ErrorClass.SERVICES,
                            ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                            "TimeRange ReadRange not yet supported");
                };
        final var resultFlags = computeResultFlags(selection);
        return new ReadRangeResult(selection.records(), resultFlags, selection.records().size());
    }

    private Selection allRecords() {
        final var all = records();
        return new Selection(1, all.size(), all);
    }

    private Selection selectByPosition(final Range.ByPosition byPosition) {
        final var all = records();
        final int size = all.size();
        // With an empty buffer there is no position to clamp to, so an empty 1..0 slice is
        // returned.
        if (size == 0) {
            return new Selection(1, 0, List.of());
        }
        // Out-of-range reference positions are pulled onto the buffer. With 10 records, index 0
        // becomes 1 and index 25 becomes 10.
        final int reference = clampIndex(byPosition.referenceIndex(), size);
        final long requestedCount = byPosition.count();
        // The long count is narrowed to int, and anything beyond int range is treated as the whole
        // buffer in that direction.
        final int count = requestedCount > Integer.MAX_VALUE
                ? size
                : requestedCount < Integer.MIN_VALUE ? -size : (int) requestedCount;
        int start;
        int end;
        // A positive count reads forward from the reference position and a negative count reads
        // backward to it, both inclusive. With 10 records and reference 4, count 3 gives 4..6 and
        // count -3 gives 2..4. Count 0 takes the else branch with start = reference + 1, so the
        // selection is empty.
        if (count > 0) {
            start = reference;
            end = (int) Math.min(size, (long) reference + count - 1);
        } else {
            end = reference;
            start = Math.max(1, reference + count + 1);
        }
        if (start > end || start > size || end < 1) {
            return new Selection(start, end, List.of());
        }
        // Positions are 1-based and inclusive, while subList is 0-based with an exclusive end, so
        // 2..4 maps to subList(1, 4).
        return new Selection(start, end, List.copyOf(all.subList(start - 1, Math.min(size, end))));
    }

    private static int clampIndex(final long index, final int size) {
        if (index < 1) {
            return 1;
        }
        return (int) Math.min(index, size);
    }

    /**
     * Computes the ResultFlags bits describing the selected slice relative to
     * the records currently present in the log buffer.
     *
     * @param selection
     *            the selected slice
     * @return the derived result flags
     */
    private ResultFlags computeResultFlags(final Selection selection) {
        final boolean firstItem;
        final boolean lastItem;
        final boolean moreItems;
        // For an empty slice firstItem is false, and lastItem is true only when the log buffer
        // itself holds no records.
        if (selection.records().isEmpty()) {
            firstItem = false;
            lastItem = records.isEmpty();
            moreItems = false;
        } else {
            firstItem = selection.startIndex() == 1;
            // The end position is compared with the live buffer size, not with the snapshot taken
            // for the selection.
            lastItem = selection.endIndex() >= records.size();
            moreItems = !lastItem;
        }
        return new ResultFlags(firstItem, lastItem, moreItems);
    }

    /**
     * Start and end are 1-based inclusive positions in the buffer.
     */
    private record Selection(int startIndex, int endIndex, List<LogRecord> records) {}

    private Encodable logBuffer() {
        return new io.raldenia.edge.bacnet.type.constructed.LogBuffer(records);
    }

    private BitString statusFlags() {
        // in-alarm, fault, overridden, out-of-service — all reported clear.
        final boolean[] flags = new boolean[4];
        return new BitString(flags);
    }

    // === Writable property handlers ===

    private void setEnable(final byte[] valueBytes) {
        enable = BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value();
    }

    private void setStopWhenFull(final byte[] valueBytes) {
        stopWhenFull = BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value();
    }

    private synchronized void setRecordCount(final byte[] valueBytes) throws ServiceException {
        final long value = io.raldenia.edge.bacnet.type.primitive.UnsignedInteger
                .decode(DecodeBuffer.wrap(valueBytes)).value();
        if (value == 0L) {
            // Writing zero empties the buffer but leaves Total_Record_Count as it was.
            records.clear();
            persistence.onRecordsChanged();
        } else {
            // Any non-zero write is refused, so the property can only be used to clear.
            throw new ServiceException(
                    ErrorClass.PROPERTY,
                    ErrorCode.OTHER,
                    "Record_Count can only be written as zero to clear the log buffer");
        }
    }

    private void setStartTime(final byte[] valueBytes) {
        startTime = DateTime.decode(DecodeBuffer.wrap(valueBytes));
    }

    private void setStopTime(final byte[] valueBytes) {
        stopTime = DateTime.decode(DecodeBuffer.wrap(valueBytes));
    }

    private static DateTime wildcardDateTime() {
        // 0xFF in every field marks each component unspecified, so isFullySpecified is false and
        // the bound is ignored.
        return new DateTime(
                new io.raldenia.edge.bacnet.type.primitive.BacnetDate(0xFF, 0xFF, 0xFF, 0xFF),
                new io.raldenia.edge.bacnet.type.primitive.BacnetTime(0xFF, 0xFF, 0xFF, 0xFF));
    }
}
