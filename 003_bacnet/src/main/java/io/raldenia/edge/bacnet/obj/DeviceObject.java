package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.mixin.ActiveCovSubscriptionMixin;
import io.raldenia.edge.bacnet.obj.mixin.CovContext;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.ConfigurationRecord;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.Destination;
import io.raldenia.edge.bacnet.type.constructed.EventTimeStamps;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.ObjectTypesSupported;
import io.raldenia.edge.bacnet.type.constructed.SequenceOf;
import io.raldenia.edge.bacnet.type.constructed.ServicesSupported;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.BackupState;
import io.raldenia.edge.bacnet.type.enumerated.DeviceStatus;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.FileAccessMethod;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.ReinitializedStateOfDevice;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.enumerated.RestartReason;
import io.raldenia.edge.bacnet.type.enumerated.Segmentation;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The BACnet Device object. A device is itself a {@link BacnetObject} (the
 * {@code DEVICE} object, instance = its device instance), and it also acts as the
 * <em>container</em> for every other object that lives in the device.
 *
 * <p>The Device object is configured once at construction with its static identity
 * properties: vendor identifier, the device's supported APDU size / segmentation, and its
 * APDU timeouts and retries. The {@link #objects()} list backs the {@code OBJECT_LIST}
 * property.
 *
 * <p>The object list is also what backup walks: each object's property snapshot is written
 * to the backup file, and restore applies the decoded records back to the matching objects.
 * The device hosts two file objects, one for backup and one for restore.
 *
 * @see BacnetObject
 */
public final class DeviceObject extends BacnetObject {
    /**
     * Copy-on-write, so the property suppliers, backup and lookups can iterate while objects are
     * added or removed; each iteration sees a fixed snapshot. Insertion order is the OBJECT_LIST
     * order, beginning with this device and then the backup and restore files.
     */
    private final List<BacnetObject> objects = new CopyOnWriteArrayList<>();
    /**
     * BACnet Vendor Identifier.
     */
    private final int vendorIdentifier;
    /**
     * Maximum APDU length accepted by this device, in bytes.
     */
    private final int maxApduLengthAccepted;
    /**
     * Maximum segmentation supported by this device.
     */
    private final Segmentation segmentationSupported;
    /**
     * APDU timeout, in milliseconds.
     */
    private final int apduTimeout;
    /**
     * APDU segment timeout, in milliseconds.
     */
    private final int apduSegmentTimeout;
    /**
     * Fixed instance numbers for the two built-in file objects. addObject does not check other
     * objects for clashes with them.
     */
    private static final int BACKUP_FILE_INSTANCE = 100_000;
    private static final int RESTORE_FILE_INSTANCE = 100_001;
    /**
     * Suggested number of APDU retries.
     */
    private final int numberOfApduRetries;
    /**
     * Database revision reported by this device; fixed at construction.
     */
    private final int databaseRevision;
    private final FileObject backupFile;
    private final FileObject restoreFile;
    /**
     * Tracks the device's outstanding COV subscriptions for the {@code ACTIVE_COV_SUBSCRIPTIONS}
     * property.
     */
    private final ActiveCovSubscriptionMixin activeCovSubscriptionMixin;
    /**
     * Supplies the outstanding COV subscriptions, grouped by monitored object.
     */
    private Supplier<Map<ObjectIdentifier, List<CovContext>>> covContextSource =
            Collections::emptyMap;
    /**
     * The PROTOCOL_SERVICES_SUPPORTED supplier reads this on each call, so it returns the most
     * recently set value and never null.
     */
    private final AtomicReference<ServicesSupported> protocolServicesSupported =
            new AtomicReference<>(new ServicesSupported());
    /**
     * Clock used for local date/time and backup/restore timing.
     */
    private Clock clock;
    private BackupState backupAndRestoreState = BackupState.IDLE;
    private long backupPreparationTime;
    private long restorePreparationTime;
    /**
     * Timeout (seconds); triggers BACKUP_FAILURE while PERFORMING_A_BACKUP.
     */
    private long backupFailureTimeout;
    /**
     * Timeout (seconds); triggers RESTORE_FAILURE while PERFORMING_A_RESTORE.
     */
    private long restoreCompletionTime;
    /**
     * When the current backup/restore preparation started; {@code null} when none is running.
     */
    private Instant backupOrRestoreStart;
    private final Instant startupInstant;
    /**
     * Current operational status.
     */
    private DeviceStatus systemStatus = DeviceStatus.OPERATIONAL;
    /**
     * Time of the most recent END_RESTORE; unspecified until then.
     */
    private TimeStamp lastRestoreTime = unspecifiedTimeStamp();
    /**
     * Reason for the most recent restart.
     */
    private volatile RestartReason lastRestartReason = RestartReason.UNKNOWN;
    private final List<Destination> restartNotificationRecipients = new CopyOnWriteArrayList<>();
    /**
     * Offset from UTC, in minutes.
     */
    private int utcOffsetMinutes;
    private boolean daylightSavingsStatus;
    /**
     * Segmentation limit and MS/TP settings.
     */
    private long maxSegmentsAccepted = Integer.MAX_VALUE;
    private int maxInfoFrames = 1;
    private int maxMaster = 127;
    /**
     * Intrinsic reporting settings.
     */
    private long notificationClass;
    private EventTransitionBits ackedTransitions = new EventTransitionBits(false, false, false);
    private EventTransitionBits eventEnable = new EventTransitionBits(true, true, true);
    private NotifyType notifyType = NotifyType.ALARM;
    private boolean eventDetectionEnable;
    private String firmwareRevision = "not set";
    private volatile String description = "";
    private volatile String location = "";
    private volatile String applicationSoftwareVersion;
    private static final int DEFAULT_MAX_APDU = 1476;
    private static final int DEFAULT_APDU_TIMEOUT = 3000;
    private static final int DEFAULT_APDU_SEGMENT_TIMEOUT = 1000;
    private static final int DEFAULT_NUMBER_OF_APDU_RETRIES = 3;
    private static final int DEFAULT_DATABASE_REVISION = 0;

    /**
     * Creates the device object with default values for the APDU/timeout properties.
     *
     * @param instanceNumber   the device instance number (also this object's own instance)
     * @param deviceName       the device name
     * @param vendorIdentifier the vendor identifier
     * @param vendorName       the human-readable vendor name
     * @param modelName        the model name
     */
    public DeviceObject(final int instanceNumber, final String deviceName, final int vendorIdentifier,
                        final String vendorName, final String modelName) {
        // Defaults: a 1476-byte maximum APDU and no segmentation. The next constructor adds a 3000
        // ms timeout, a 1000 ms segment timeout, 3 retries and revision 0.
        this(instanceNumber, deviceName, vendorIdentifier, vendorName, modelName, DEFAULT_MAX_APDU, Segmentation.NO_SEGMENTATION);
    }

    /**
     * Creates the device object with default timeouts and retry settings.
     *
     * @param instanceNumber        the device instance number
     * @param deviceName            the device name
     * @param vendorIdentifier      the vendor identifier
     * @param vendorName            the human-readable vendor name
     * @param modelName             the model name
     * @param maxApduLengthAccepted the maximum APDU length this device accepts, in bytes
     * @param segmentationSupported the segmentation modes this device supports
     */
    public DeviceObject(final int instanceNumber, final String deviceName, final int vendorIdentifier,
                        final String vendorName, final String modelName, final int maxApduLengthAccepted, final Segmentation segmentationSupported) {
        this(instanceNumber, deviceName, vendorIdentifier, vendorName, modelName, maxApduLengthAccepted, segmentationSupported,
                DEFAULT_APDU_TIMEOUT, DEFAULT_APDU_SEGMENT_TIMEOUT, DEFAULT_NUMBER_OF_APDU_RETRIES,
                DEFAULT_DATABASE_REVISION);
    }

    /**
     * Creates the device object with explicit timeouts and retry settings.
     *
     * @param instanceNumber        the device instance number
     * @param deviceName            the device name
     * @param vendorIdentifier      the vendor identifier
     * @param vendorName            the human-readable vendor name
     * @param modelName             the model name
     * @param maxApduLengthAccepted the maximum APDU length this device accepts, in bytes
     * @param segmentationSupported the segmentation modes this device supports
     * @param apduTimeout           the APDU timeout, in milliseconds
     * @param apduSegmentTimeout    the APDU segment timeout, in milliseconds
     * @param numberOfApduRetries   the suggested number of APDU retries
     * @param databaseRevision      the database revision
     */
    public DeviceObject(final int instanceNumber, final String deviceName, final int vendorIdentifier,
                        final String vendorName, final String modelName, final int maxApduLengthAccepted, final Segmentation segmentationSupported, final int apduTimeout,
                        final int apduSegmentTimeout, final int numberOfApduRetries, final int databaseRevision) {
        // The system default clock and its zone drive LOCAL_DATE, LOCAL_TIME and all timestamps
        // unless a clock is passed.
        this(instanceNumber, deviceName, vendorIdentifier, vendorName, modelName, maxApduLengthAccepted, segmentationSupported,
                apduTimeout, apduSegmentTimeout, numberOfApduRetries, databaseRevision, Clock.systemDefaultZone());
    }

    /**
     * Creates the device object with a replaceable clock for reproducible local date/time.
     *
     * @param instanceNumber        the device instance number (also this object's own instance)
     * @param deviceName            the device name
     * @param vendorIdentifier      the vendor identifier
     * @param vendorName            the human-readable vendor name
     * @param modelName             the model name
     * @param maxApduLengthAccepted the maximum APDU length this device accepts, in bytes
     * @param segmentationSupported the segmentation modes this device supports
     * @param apduTimeout           the APDU timeout, in milliseconds
     * @param apduSegmentTimeout    the APDU segment timeout, in milliseconds
     * @param numberOfApduRetries   the suggested number of APDU retries
     * @param databaseRevision      the database revision
     * @param initialClock          clock used for local date/time and active COV subscription expiry
     */
    public DeviceObject(final int instanceNumber, final String deviceName, final int vendorIdentifier,
                        final String vendorName, final String modelName, final int maxApduLengthAccepted, final Segmentation segmentationSupported, final int apduTimeout,
                        final int apduSegmentTimeout, final int numberOfApduRetries, final int databaseRevision, final Clock initialClock) {
        super(new ObjectIdentifier(ObjectType.DEVICE.number(), instanceNumber), deviceName);
        this.vendorIdentifier = vendorIdentifier;
        this.maxApduLengthAccepted = maxApduLengthAccepted;
        this.segmentationSupported = segmentationSupported;
        this.apduTimeout = apduTimeout;
        this.apduSegmentTimeout = apduSegmentTimeout;
        this.numberOfApduRetries = numberOfApduRetries;
        this.databaseRevision = databaseRevision;
        this.clock = initialClock;
        // Time-Of-Device-Restart is always this construction instant; synchronizeClock does not
        // move it, but it is rendered in the current clock's zone.
        this.startupInstant = initialClock.instant();
        // The supplier lambda reads covContextSource on every call, so a source installed later
        // through setCovContextSource is seen. Passing the field's value here would fix it to the
        // empty default.
        this.activeCovSubscriptionMixin = new ActiveCovSubscriptionMixin(clock,
                () -> covContextSource.get());
        this.applicationSoftwareVersion = implementationVersion();

        backupFile = new FileObject(BACKUP_FILE_INSTANCE, "backup", "binary", new byte[0],
                FileAccessMethod.STREAM_ACCESS);
        restoreFile = new FileObject(RESTORE_FILE_INSTANCE, "restore", "binary", new byte[0],
                FileAccessMethod.STREAM_ACCESS);
        objects.add(this);
        objects.add(backupFile);
        objects.add(restoreFile);

        registerProperty(PropertyIdentifier.VENDOR_IDENTIFIER, () -> new UnsignedInteger(vendorIdentifier));
        registerProperty(PropertyIdentifier.VENDOR_NAME, () -> new CharacterString(vendorName));
        registerProperty(PropertyIdentifier.MODEL_NAME, () -> new CharacterString(modelName));
        registerProperty(PropertyIdentifier.MAX_APDU_LENGTH_ACCEPTED,
                () -> new UnsignedInteger(maxApduLengthAccepted));
        registerProperty(PropertyIdentifier.SEGMENTATION_SUPPORTED, () -> segmentationSupported);
        registerProperty(PropertyIdentifier.APDU_TIMEOUT, () -> new UnsignedInteger(apduTimeout));
        registerProperty(PropertyIdentifier.APDU_SEGMENT_TIMEOUT,
                () -> new UnsignedInteger(apduSegmentTimeout));
        registerProperty(PropertyIdentifier.NUMBER_OF_APDU_RETRIES,
                () -> new UnsignedInteger(numberOfApduRetries));
        registerProperty(PropertyIdentifier.DATABASE_REVISION, () -> new UnsignedInteger(databaseRevision));
        // The supplier reads the clock field each time, so synchronizeClock takes effect on the
        // next read.
        registerProperty(PropertyIdentifier.LOCAL_DATE, () -> BacnetDate.of(LocalDate.now(clock)));
        registerProperty(PropertyIdentifier.LOCAL_TIME, () -> BacnetTime.of(LocalTime.now(clock)));
        registerProperty(PropertyIdentifier.BACKUP_AND_RESTORE_STATE, () -> backupAndRestoreState);
        registerProperty(PropertyIdentifier.BACKUP_PREPARATION_TIME,
                () -> new UnsignedInteger(backupPreparationTime));
        registerProperty(PropertyIdentifier.RESTORE_PREPARATION_TIME,
                () -> new UnsignedInteger(restorePreparationTime));
        registerProperty(PropertyIdentifier.BACKUP_FAILURE_TIMEOUT,
                () -> new UnsignedInteger(backupFailureTimeout));
        registerProperty(PropertyIdentifier.RESTORE_COMPLETION_TIME,
                () -> new UnsignedInteger(restoreCompletionTime));
        // Only the backup file is listed; the restore file is hosted but does not appear here.
        registerListProperty(PropertyIdentifier.CONFIGURATION_FILES,
                () -> Collections.singletonList(backupFile.objectIdentifier()));
        // Rebuilt from the current list on every read, so added or removed objects show at once.
        registerListProperty(PropertyIdentifier.OBJECT_LIST,
                () -> objects.stream().map(BacnetObject::objectIdentifier).collect(Collectors.toUnmodifiableList()));
        registerListProperty(PropertyIdentifier.ACTIVE_COV_SUBSCRIPTIONS,
                () -> activeCovSubscriptionMixin.activeCovSubscriptions().stream()
                        .map(Encodable.class::cast)
                        .collect(Collectors.toUnmodifiableList()));
        registerProperty(PropertyIdentifier.PROTOCOL_SERVICES_SUPPORTED,
                protocolServicesSupported::get);
        registerProperty(PropertyIdentifier.PROTOCOL_VERSION, () -> new UnsignedInteger(1L));
        registerProperty(PropertyIdentifier.PROTOCOL_REVISION, () -> new UnsignedInteger(30L));
        // Derived from the hosted objects on each read. A device holding only its built-in objects
        // reports DEVICE and FILE.
        registerProperty(PropertyIdentifier.PROTOCOL_OBJECT_TYPES_SUPPORTED,
                this::objectTypesSupported);
        registerProperty(PropertyIdentifier.STATUS_FLAGS,
                () -> new StatusFlags(false, false, false, false));
        registerProperty(PropertyIdentifier.SYSTEM_STATUS, () -> systemStatus);
        registerProperty(PropertyIdentifier.DESCRIPTION, () -> new CharacterString(description));
        registerProperty(PropertyIdentifier.LOCATION, () -> new CharacterString(location));
        registerProperty(PropertyIdentifier.APPLICATION_SOFTWARE_VERSION,
                () -> new CharacterString(applicationSoftwareVersion));
        registerProperty(PropertyIdentifier.FIRMWARE_REVISION, () -> new CharacterString(firmwareRevision));
        registerProperty(PropertyIdentifier.RELIABILITY, () -> Reliability.NO_FAULT_DETECTED);
        registerListProperty(PropertyIdentifier.DEVICE_ADDRESS_BINDING, List::of);
        registerListProperty(PropertyIdentifier.RESTART_NOTIFICATION_RECIPIENTS,
                () -> restartNotificationRecipients.stream().map(Encodable.class::cast).collect(Collectors.toUnmodifiableList()));
        registerProperty(PropertyIdentifier.UTC_OFFSET, () -> new SignedInteger(utcOffsetMinutes));
        registerProperty(PropertyIdentifier.DAYLIGHT_SAVINGS_STATUS, () -> new BacnetBoolean(daylightSavingsStatus));
        registerProperty(PropertyIdentifier.MAX_SEGMENTS_ACCEPTED, () -> new UnsignedInteger(maxSegmentsAccepted));
        registerProperty(PropertyIdentifier.MAX_INFO_FRAMES, () -> new UnsignedInteger(maxInfoFrames));
        registerProperty(PropertyIdentifier.MAX_MANAGER, () -> new UnsignedInteger(maxMaster));
        registerProperty(PropertyIdentifier.TIME_OF_DEVICE_RESTART, this::timeOfDeviceRestart);
        registerProperty(PropertyIdentifier.LAST_RESTART_REASON, () -> lastRestartReason);
        registerProperty(PropertyIdentifier.LAST_RESTORE_TIME, () -> lastRestoreTime);
        registerProperty(PropertyIdentifier.NOTIFICATION_CLASS,
                () -> new UnsignedInteger(notificationClass));
        registerProperty(PropertyIdentifier.EVENT_STATE, () -> EventState.NORMAL);
        registerProperty(PropertyIdentifier.EVENT_TIME_STAMPS, DeviceObject::unspecifiedEventTimeStamps);
        registerProperty(PropertyIdentifier.ACKED_TRANSITIONS, () -> ackedTransitions);
        registerProperty(PropertyIdentifier.EVENT_ENABLE, () -> eventEnable);
        registerProperty(PropertyIdentifier.NOTIFY_TYPE, () -> notifyType);
        registerProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE, () -> new BacnetBoolean(eventDetectionEnable));
        registerListProperty(PropertyIdentifier.EVENT_MESSAGE_TEXTS, List::of);
        // The cast keeps the low 32 bits, so a decoded value outside the int range is stored
        // wrapped.
        registerWritableProperty(PropertyIdentifier.UTC_OFFSET,
                value -> utcOffsetMinutes = (int) SignedInteger.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.DAYLIGHT_SAVINGS_STATUS,
                value -> daylightSavingsStatus = BacnetBoolean.decode(DecodeBuffer.wrap(value)).value());
        // Same cast rule as UTC_OFFSET: a decoded unsigned value above 2147483647 is stored
        // wrapped.
        registerWritableProperty(PropertyIdentifier.MAX_INFO_FRAMES,
                value -> maxInfoFrames = (int) UnsignedInteger.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.MAX_MASTER,
                value -> maxMaster = (int) UnsignedInteger.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.NOTIFICATION_CLASS,
                value -> notificationClass = UnsignedInteger.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.ACKED_TRANSITIONS,
                value -> ackedTransitions = decodeSingleValue(value, EventTransitionBits::decode));
        registerWritableProperty(PropertyIdentifier.EVENT_ENABLE,
                value -> eventEnable = decodeSingleValue(value, EventTransitionBits::decode));
        registerWritableProperty(PropertyIdentifier.NOTIFY_TYPE,
                value -> notifyType = decodeSingleValue(value, NotifyType::decode));
        registerWritableProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE, value ->
                eventDetectionEnable = BacnetBoolean.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.RESTART_NOTIFICATION_RECIPIENTS,
                this::writeRestartNotificationRecipients);
        registerWritableProperty(PropertyIdentifier.BACKUP_PREPARATION_TIME,
                value -> backupPreparationTime = UnsignedInteger.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.RESTORE_PREPARATION_TIME,
                value -> restorePreparationTime = UnsignedInteger.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.BACKUP_FAILURE_TIMEOUT,
                value -> backupFailureTimeout = UnsignedInteger.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.RESTORE_COMPLETION_TIME,
                value -> restoreCompletionTime = UnsignedInteger.decode(DecodeBuffer.wrap(value)).value());
    }

    /** @return the vendor identifier */
    public int vendorIdentifier() {
        return vendorIdentifier;
    }

    /** @return the maximum APDU length accepted, in bytes */
    public int maxApduLengthAccepted() {
        return maxApduLengthAccepted;
    }

    /** @return the segmentation modes supported by this device */
    public Segmentation segmentationSupported() {
        return segmentationSupported;
    }

    /** @return the APDU timeout, in milliseconds */
    public int apduTimeout() {
        return apduTimeout;
    }

    /** @return the APDU segment timeout, in milliseconds */
    public int apduSegmentTimeout() {
        return apduSegmentTimeout;
    }

    /** @return the suggested number of APDU retries */
    public int numberOfApduRetries() {
        return numberOfApduRetries;
    }

    /** @return the database revision */
    public int databaseRevision() {
        return databaseRevision;
    }

    /** @return the optional human-readable description */
    public String description() {
        return description;
    }

    /** Sets the optional free-text description; {@code null} is treated as empty. */
    public void setDescription(final String description) {
        // Null is stored as "" so the DESCRIPTION supplier never builds a CharacterString from
        // null.
        this.description = description == null ? "" : description;
    }

    /** @return the optional physical location */
    public String location() {
        return location;
    }

    /** Sets the optional free-text location; {@code null} is treated as empty. */
    public void setLocation(final String location) {
        this.location = location == null ? "" : location;
    }

    /** @return the reported firmware revision */
    public String firmwareRevision() {
        return firmwareRevision;
    }

    /** Overrides the reported firmware revision. */
    public void setFirmwareRevision(final String firmwareRevision) {
        // Null is rejected rather than mapped to "", because FIRMWARE_REVISION encodes this field
        // as it is.
        this.firmwareRevision = Objects.requireNonNull(firmwareRevision, "firmwareRevision");
    }

    /** @return the reported application software version */
    public String applicationSoftwareVersion() {
        return applicationSoftwareVersion;
    }

    /** Overrides the reported application software version. */
    public void setApplicationSoftwareVersion(final String applicationSoftwareVersion) {
        this.applicationSoftwareVersion = Objects.requireNonNull(applicationSoftwareVersion, "applicationSoftwareVersion");
    }

    /** @return the clock used for local date/time and backup/restore timing */
    public Clock clock() {
        return clock;
    }

    /** Re-bases the device clock so that it reads the given local date/time from now on. */
    public void synchronizeClock(final LocalDateTime localDateTime) {
        ZoneId zone = clock.getZone();
        // As with ZonedDateTime, a local time inside a daylight-saving gap is moved forward by the
        // gap's length, and one inside an overlap takes the earlier offset.
        Instant receivedInstant = localDateTime.atZone(zone).toInstant();
        // The new clock is based on the system clock, not on the previous clock, and keeps the
        // previous zone. Suppliers that read the clock field pick it up on their next call. The
        // ActiveCovSubscriptionMixin was handed the construction-time clock and is not given this
        // one.
        clock = new MutableClock(Clock.systemDefaultZone(), receivedInstant, zone);
    }

    /**
     * Installs the source of current COV subscriptions.
     *
     * @param covContextSource supplier returning contexts grouped by monitored object;
     *                         {@code null} means no subscriptions
     */
    public void setCovContextSource(
            final Supplier<Map<ObjectIdentifier, List<CovContext>>> covContextSource) {
        this.covContextSource = covContextSource == null ? Collections::emptyMap : covContextSource;
    }

    /** Publishes the BACnet services supported by this device; {@code null} means none. */
    public void setProtocolServicesSupported(final ServicesSupported servicesSupported) {
        // Null becomes an empty ServicesSupported, so readers of the property never get null.
        protocolServicesSupported.set(servicesSupported == null
                ? new ServicesSupported() : servicesSupported);
    }

    /** Adds an object to the device's object list. */
    public void addObject(final BacnetObject object) {
        objects.add(object);
    }

    /**
     * @return an immutable snapshot of the device's object list
     */
    public List<BacnetObject> objects() {
        // A copy: objects added or removed later do not show in the returned list.
        return List.copyOf(objects);
    }

    /**
     * Removes an object from the device's object list (the inverse of {@link #addObject}).
     * The Device object itself cannot be removed, and a null object is a no-op.
     *
     * @return {@code true} if an object was removed
     */
    public boolean removeObject(final BacnetObject object) {
        // Any DEVICE-type object is refused, not only this one. The built-in backup and restore
        // files are not protected.
        if (object == null || object.objectIdentifier().objectType() == ObjectType.DEVICE.number()) {
            return false;
        }
        return this.objects.remove(object);
    }

    /**
     * @return one more than the highest instance number in use for the given type
     */
    public int nextInstanceNumber(final ObjectType objectType) {
        // Starting from 0 gives 1 for a type with no objects. Gaps are not reused: analog inputs 1
        // and 5 give 6. For FILE, the two built-in files give 100002.
        int max = 0;
        for (final BacnetObject object : objects) {
            if (object.objectIdentifier().objectType() == objectType.number()) {
                max = Math.max(max, object.objectIdentifier().instanceNumber());
            }
        }
        return max + 1;
    }

    /**
     * Resolves an {@link ObjectIdentifier} to the hosted {@link BacnetObject} with exactly
     * that identifier.
     *
     * @return the matching object, or {@code null} when none is hosted
     */
    public BacnetObject findObject(final ObjectIdentifier objectIdentifier) {
        for (final BacnetObject object : objects) {
            if (object.objectIdentifier().equals(objectIdentifier)) {
                return object;
            }
        }
        return null;
    }

    /**
     * ReinitializeDevice: applies the requested state to the backup/restore state machine or
     * records the restart reason. Invalid transitions throw a {@link ServiceException} and
     * leave the device unchanged.
     */
    public void reinitialize(final ReinitializedStateOfDevice state) throws ServiceException {
        // Requested states not handled below return without change or error. WARMSTART and
        // COLDSTART only record the reason and leave the backup/restore state alone.
        if (state == ReinitializedStateOfDevice.START_BACKUP) {
            requireIdle("START_BACKUP");
            backupAndRestoreState = BackupState.PREPARING_FOR_BACKUP;
            backupOrRestoreStart = clock.instant();
        } else if (state == ReinitializedStateOfDevice.END_BACKUP) {
            requireBackupOrRestoreInProgress("END_BACKUP");
            backupAndRestoreState = BackupState.IDLE;
            backupOrRestoreStart = null;
        } else if (state == ReinitializedStateOfDevice.START_RESTORE) {
            requireIdle("START_RESTORE");
            backupAndRestoreState = BackupState.PREPARING_FOR_RESTORE;
            backupOrRestoreStart = clock.instant();
        } else if (state == ReinitializedStateOfDevice.END_RESTORE) {
            requireBackupOrRestoreInProgress("END_RESTORE");
            backupAndRestoreState = BackupState.IDLE;
            backupOrRestoreStart = null;
            // Only END_RESTORE updates Last-Restore-Time; END_BACKUP leaves it unchanged.
            lastRestoreTime = timestampAt(clock.instant());
        } else if (state == ReinitializedStateOfDevice.ABORT_RESTORE) {
            // Graceful abort from any state; reset to IDLE.
            backupAndRestoreState = BackupState.IDLE;
            backupOrRestoreStart = null;
        } else if (state == ReinitializedStateOfDevice.WARMSTART) {
            lastRestartReason = RestartReason.WARMSTART;
        } else if (state == ReinitializedStateOfDevice.COLDSTART) {
            lastRestartReason = RestartReason.COLDSTART;
        }
    }

    /** @return the device start instant as a timestamp. */
    private TimeStamp timeOfDeviceRestart() {
        return timestampAt(startupInstant);
    }

    /** @return a BACnetTimeStamp holding the date/time of the given instant in the clock's zone. */
    private TimeStamp timestampAt(final Instant instant) {
        LocalDateTime local = LocalDateTime.ofInstant(instant, clock.getZone());
        return new TimeStamp.TimeStampDateTime(new DateTime(BacnetDate.of(local.toLocalDate()),
                BacnetTime.of(local.toLocalTime())));
    }

    /** @return the object types present in the device's object list. */
    private ObjectTypesSupported objectTypesSupported() {
        ObjectTypesSupported supported = new ObjectTypesSupported();
        for (final BacnetObject object : objects) {
            supported = supported.withSupported(object.objectIdentifier().objectType(), true);
        }
        return supported;
    }

    /** @return an immutable snapshot of restart-notification recipients. */
    public List<Destination> restartNotificationRecipients() {
        return List.copyOf(restartNotificationRecipients);
    }

    /**
     * @return the most recent restart reason; {@code UNKNOWN} until it is set.
     */
    public RestartReason lastRestartReason() {
        return lastRestartReason;
    }

    /**
     * Records the restart reason; surfaced via {@code Last-Restart-Reason}.
     */
    public void setLastRestartReason(final RestartReason reason) {
        this.lastRestartReason = reason;
    }

    private void writeRestartNotificationRecipients(final byte[] valueBytes) throws ServiceException {
        try {
            // All destinations are decoded before the list is replaced. A malformed value raises a
            // ServiceException and keeps the old recipients, and an empty value clears the list.
            final List<Destination> destinations = new ArrayList<>();
            final DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
            while (buffer.hasRemaining()) {
                destinations.add(Destination.decode(buffer));
            }
            restartNotificationRecipients.clear();
            restartNotificationRecipients.addAll(destinations);
        } catch (BacnetParseException e) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    /**
     * Every date and time field is set to 0xFF, which this class uses for "unspecified" until a
     * real value is recorded.
     */
    private static TimeStamp unspecifiedTimeStamp() {
        return new TimeStamp.TimeStampDateTime(new DateTime(
                new BacnetDate(0xFF, 0xFF, 0xFF, 0xFF), new BacnetTime(0xFF, 0xFF, 0xFF, 0xFF)));
    }

    private static EventTimeStamps unspecifiedEventTimeStamps() {
        final TimeStamp unspecified = unspecifiedTimeStamp();
        return new EventTimeStamps(unspecified, unspecified, unspecified);
    }

    private static String implementationVersion() {
        // getImplementationVersion returns null when the manifest has no Implementation-Version,
        // for example when running from class directories. "unknown" is reported then.
        final String version = DeviceObject.class.getPackage().getImplementationVersion();
        return version == null ? "unknown" : version;
    }

    /**
     * Rejects a start command unless the backup/restore state is {@code IDLE}.
     */
    private void requireIdle(final String command) throws ServiceException {
        // BACKUP_FAILURE and RESTORE_FAILURE are not IDLE. After a timeout or a failed backup or
        // restore, ABORT_RESTORE is needed before another START is accepted.
        if (backupAndRestoreState != BackupState.IDLE) {
            throw new ServiceException(ErrorClass.SERVICES, ErrorCode.OTHER,
                    command + " rejected: backup/restore is not idle (" + backupAndRestoreState + ")");
        }
    }

    /**
     * Rejects an end command unless a backup or restore is being prepared or performed, so the
     * state does not advance.
     */
    private void requireBackupOrRestoreInProgress(final String command) throws ServiceException {
        // Either end command is accepted in any of these four states, whichever operation was
        // started. The failure states and IDLE are rejected.
        if (backupAndRestoreState != BackupState.PREPARING_FOR_BACKUP
                && backupAndRestoreState != BackupState.PREPARING_FOR_RESTORE
                && backupAndRestoreState != BackupState.PERFORMING_A_BACKUP
                && backupAndRestoreState != BackupState.PERFORMING_A_RESTORE) {
            throw new ServiceException(ErrorClass.SERVICES, ErrorCode.OTHER,
                    command + " rejected: no backup/restore in progress (" + backupAndRestoreState + ")");
        }
    }

    /**
     * Checks the backup/restore timeouts against the given {@code now} and forces a failure
     * state when a timeout has elapsed. The time is passed in rather than read from a clock.
     *
     * <p>Each timeout applies only in its matching state: {@code PREPARING_FOR_BACKUP} uses
     * {@code Backup-Preparation-Time}, {@code PREPARING_FOR_RESTORE} uses
     * {@code Restore-Preparation-Time}, {@code PERFORMING_A_BACKUP} uses
     * {@code Backup-Failure-Timeout} and {@code PERFORMING_A_RESTORE} uses
     * {@code Restore-Completion-Time}. A timeout of zero is disabled. Elapsed time is counted
     * from {@link #backupOrRestoreStart}.</p>
     */
    public void checkTimeouts(final Instant now) {
        // Null when no backup or restore is running, or after a timeout has already fired.
        if (backupOrRestoreStart == null) {
            return;
        }
        // Whole seconds, truncated. With a preparation time of 30, an elapsed 29.9 s gives 29 and
        // no failure, and 30.0 s gives failure. If now is before the start, the value is negative
        // and no timeout fires.
        final long elapsed = Duration.between(backupOrRestoreStart, now).getSeconds();
        // At most one transition per call. A failure clears the start, so later calls return early
        // until a new START sets it.
        if (backupAndRestoreState == BackupState.PREPARING_FOR_BACKUP
                && backupPreparationTime > 0 && elapsed >= backupPreparationTime) {
            backupAndRestoreState = BackupState.BACKUP_FAILURE;
            backupOrRestoreStart = null;
        } else if (backupAndRestoreState == BackupState.PREPARING_FOR_RESTORE
                && restorePreparationTime > 0 && elapsed >= restorePreparationTime) {
            backupAndRestoreState = BackupState.RESTORE_FAILURE;
            backupOrRestoreStart = null;
        } else if (backupAndRestoreState == BackupState.PERFORMING_A_BACKUP
                && backupFailureTimeout > 0 && elapsed >= backupFailureTimeout) {
            backupAndRestoreState = BackupState.BACKUP_FAILURE;
            backupOrRestoreStart = null;
        } else if (backupAndRestoreState == BackupState.PERFORMING_A_RESTORE
                && restoreCompletionTime > 0 && elapsed >= restoreCompletionTime) {
            backupAndRestoreState = BackupState.RESTORE_FAILURE;
            backupOrRestoreStart = null;
        }
    }

    /**
     * Serialises every object's property snapshot into the backup file and enters
     * {@code PERFORMING_A_BACKUP}; on any error the state becomes {@code BACKUP_FAILURE}.
     */
    void backup() throws ServiceException {
        try {
            // Every hosted object is included in object-list order, including this device and both
            // file objects.
            final List<ConfigurationRecord> records = new ArrayList<>(objects.size());
            for (final BacnetObject object : objects) {
                records.add(new ConfigurationRecord(object.objectIdentifier(), object.snapshotProperties()));
            }
            final EncodeBuffer buffer = new EncodeBuffer();
            SequenceOf.encode(buffer, records);
            // Encoding is finished before the file is cleared, so an encoding failure leaves the
            // previous backup contents in place. The backup file's own record was taken before
            // this clear.
            backupFile.clear();
            backupFile.write(0, buffer.toByteArray());
            // backupOrRestoreStart stays as START_BACKUP set it, so Backup-Failure-Timeout counts
            // from the start of preparation, not from this point.
            backupAndRestoreState = BackupState.PERFORMING_A_BACKUP;
        } catch (final Exception e) {
            // Any exception, including a ServiceException from the file write, ends in
            // BACKUP_FAILURE. From there only ABORT_RESTORE returns to IDLE.
            backupAndRestoreState = BackupState.BACKUP_FAILURE;
            throw new ServiceException(ErrorClass.SERVICES, ErrorCode.OTHER, "Backup failed: " + e.getMessage());
        }
    }

    /**
     * Restores object properties from the backup file, applying each record to the matching
     * hosted object; records for unknown objects are skipped. On any error the state becomes
     * {@code RESTORE_FAILURE}.
     */
    void restore() throws ServiceException {
        // The state changes before the file is read, so even an early return below leaves the
        // device in PERFORMING_A_RESTORE.
        backupAndRestoreState = BackupState.PERFORMING_A_RESTORE;
        try {
            // The whole file is decoded before any object is touched.
            final byte[] data = backupFile.read(0, backupFile.size());
            // An empty backup file restores nothing and is not an error. If a START_RESTORE start
            // time is still set, Restore-Completion-Time can later turn this into RESTORE_FAILURE.
            if (data.length == 0) {
                return;
            }
            final DecodeBuffer buffer = DecodeBuffer.wrap(data);
            final List<ConfigurationRecord> records = new ArrayList<>();
            // A parse error is raised before any object is changed. Once records are being
            // applied, a failure on one record leaves the earlier records applied.
            while (buffer.hasRemaining()) {
                records.add(ConfigurationRecord.decode(buffer));
            }
            for (final ConfigurationRecord record : records) {
                // Records are matched by exact identifier. If several hosted objects share one,
                // findObject returns the first in list order.
                final BacnetObject target = record.objectIdentifier().equals(objectIdentifier())
                        ? this : findObject(record.objectIdentifier());
                if (target != null) {
                    target.restoreProperties(record.propertyValues());
                }
            }
        } catch (final Exception e) {
            backupAndRestoreState = BackupState.RESTORE_FAILURE;
            throw new ServiceException(ErrorClass.SERVICES, ErrorCode.OTHER, "Restore failed: " + e.getMessage());
        }
    }

    FileObject backupFile() {
        return backupFile;
    }

    FileObject restoreFile() {
        return restoreFile;
    }

    /**
     * Clock that advances at the rate of a base clock but starts from a given reference instant.
     */
    private static final class MutableClock extends Clock {
        private final Clock base;
        private final Instant start;
        private final Instant reference;
        private final ZoneId zone;

        MutableClock(final Clock base, final Instant reference, final ZoneId zone) {
            this.base = base;
            // The start is captured here, so at the moment of construction the clock reads exactly
            // the reference instant.
            this.start = base.instant();
            this.reference = reference;
            this.zone = zone;
        }

        @Override
        public ZoneId getZone() {
            return zone;
        }

        private MutableClock(final Clock base, final Instant start, final Instant reference, final ZoneId zone) {
            this.base = base;
            this.start = start;
            this.reference = reference;
            this.zone = zone;
        }

        @Override
        public Clock withZone(final ZoneId newZone) {
            return new MutableClock(base, start, reference, newZone);
        }

        @Override
        public Instant instant() {
            // Returns the reference instant plus however long the base clock has run since this
            // clock was built. Example: synchronized to 12:00:00 while the base read 08:00:00;
            // when the base reads 08:05:30 this returns 12:05:30.
            return reference.plus(Duration.between(start, base.instant()));
        }
    }
}
