package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.event.BacnetAgent;
import io.raldenia.edge.bacnet.event.PropertyChangedEvent;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyAck;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyMultipleAck;
import io.raldenia.edge.bacnet.service.confirmed.AddListElementRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReadAccessSpecification;
import io.raldenia.edge.bacnet.service.confirmed.RemoveListElementRequest;
import io.raldenia.edge.bacnet.service.confirmed.SubscribeCOVPropertyMultipleRequest;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertyRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IHaveRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoAmIRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoHasRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WriteGroupRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.YouAreRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.DailySchedule;
import io.raldenia.edge.bacnet.type.constructed.DateRange;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.constructed.Range;
import io.raldenia.edge.bacnet.type.constructed.SpecialEvent;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.util.Encodings;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-level façade for common BACnet client operations.
 *
 * <p>It delegates property, trend-log, schedule, object, COV, alarm, file and device-management
 * operations to dedicated helpers bound to the same {@link LocalDevice}.
 */
public final class BacnetClient implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(BacnetClient.class);

    /**
     * Every helper below wraps this same device, so they all share its transport and its handler
     * registrations. This class never closes it.
     */
    private final LocalDevice localDevice;
    private final PropertyManager propertyManager;
    private final TrendLogManager trendLogManager;
    private final ScheduleManager scheduleManager;
    private final AlarmManager alarmManager;
    private final FileClient fileClient;
    private final DeviceManagementClient deviceManagementClient;
    private final ObjectManager objectManager;
    private final CovManager covManager;
    private final BacnetClientDiscovery discovery;
    private final BacnetAgent agent;
    private Persistence persistence;

    /**
     * Creates a high-level BACnet client facade around a transport/stack-owning {@link LocalDevice}.
     *
     * @param localDevice local BACnet device that owns the transport and handlers
     * @param remoteDeviceCache cache updated from discovery responses
     */
    public BacnetClient(final LocalDevice localDevice, final RemoteDeviceCache remoteDeviceCache) {
        // A fresh agent is created here. The three-argument constructor also creates one when it
        // is given null, so both paths end with a non-null agent.
        this(localDevice, remoteDeviceCache, new BacnetAgent());
    }

    /**
     * Creates a high-level BACnet client facade with an existing internal agent.
     *
     * @param localDevice local BACnet device that owns the transport and handlers
     * @param remoteDeviceCache cache updated from discovery responses
     * @param agent internal event agent used by this client; a new one is created when {@code null}
     */
    public BacnetClient(final LocalDevice localDevice, final RemoteDeviceCache remoteDeviceCache, final BacnetAgent agent) {
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
        Objects.requireNonNull(remoteDeviceCache, "remoteDeviceCache");
        // `propertyManager` must be created before `objectManager` and `covManager`, because both
        // are built on top of it and would otherwise receive null.
        this.propertyManager = new PropertyManager(localDevice);
        this.trendLogManager = new TrendLogManager(localDevice);
        this.scheduleManager = new ScheduleManager(localDevice);
        this.objectManager = new ObjectManager(localDevice, propertyManager);
        this.covManager = new CovManager(localDevice, propertyManager);
        this.alarmManager = new AlarmManager(localDevice);
        this.fileClient = new FileClient(localDevice);
        this.deviceManagementClient = new DeviceManagementClient(localDevice);
        // The agent is resolved before discovery is built, so discovery and the write events share
        // the one agent this client publishes on, even when the caller passed null.
        this.agent = agent == null ? new BacnetAgent() : agent;
        // `remoteDeviceCache` is null-checked above but used only here. Discovery is the sole
        // writer to the cache that this class sets up.
        this.discovery = new BacnetClientDiscovery(localDevice, remoteDeviceCache, this.agent);

        // The bound method reference reads `discovery` when this line runs, so this line must stay
        // after `discovery` is assigned, or the constructor throws a NullPointerException. From
        // here on, every I-Am the local device receives goes to `discovery.handleIAm`, including
        // ones that arrive while the constructor is still running.
        this.localDevice.registerUnconfirmedServiceHandler(
                UnconfirmedServiceChoice.I_AM.number(), discovery::handleIAm);
    }

    /**
     * Sets persistence used for client-owned metadata such as COV subscriptions.
     *
     * @param persistence persistence implementation
     */
    public void setPersistence(final Persistence persistence) {
        // This replaces any earlier persistence. The COV manager receives the same instance under
        // the fixed name "covSubscriptions", so calling this again switches both.
        this.persistence = persistence;
        covManager.setPersistence(persistence, "covSubscriptions");
    }

    /**
     * Restores persisted COV subscriptions using the supplied listener.
     *
     * @param listener listener to notify for restored subscriptions
     * @return future containing list of restored handles
     */
    public CompletableFuture<List<CovSubscriptionHandle>> restorePersistedCovSubscriptions(final CovListener listener) {
        // The listener is handed to the COV manager for the subscriptions it restores. What gets
        // restored depends on the persistence set through `setPersistence`.
        return covManager.restore(listener);
    }

    /**
     * Broadcasts a Who-Is request for all devices.
     */
    public void whoIs() {
        discovery.whoIs();
    }

    /**
     * Broadcasts a Who-Is request for a device instance range.
     *
     * @param lowLimit lower inclusive device instance limit
     * @param highLimit upper inclusive device instance limit
     */
    public void whoIs(final int lowLimit, final int highLimit) {
        // Both limits are passed through without a range check here, so an inverted or
        // out-of-range pair is left to discovery to handle.
        discovery.whoIs(lowLimit, highLimit);
    }

    /**
     * Broadcasts Who-Is and waits for I-Am responses.
     *
     * @param listenTime listen duration
     * @return discovered devices received during the listen period
     */
    public CompletableFuture<List<RemoteDevice>> discoverDevices(final Duration listenTime) {
        return discovery.discoverDevices(listenTime);
    }

    /**
     * Reads a property from a discovered remote device cache entry.
     *
     * @param device discovered device
     * @param objectIdentifier target object
     * @param propertyIdentifier target property
     * @return future containing the decoded Read-Property ACK
     */
    public CompletableFuture<ReadPropertyAck> readProperty(final RemoteDevice device,
                                                           final ObjectIdentifier objectIdentifier,
                                                           final PropertyIdentifier propertyIdentifier) {
        return readProperty(device, objectIdentifier, propertyIdentifier, Optional.empty());
    }


    /**
     * Reads a BACnet property.
     *
     * @param device discovered device
     * @param objectIdentifier target object
     * @param propertyIdentifier target property
     * @param propertyArrayIndex optional property array index
     * @return future containing the decoded Read-Property ACK
     */
    public CompletableFuture<ReadPropertyAck> readProperty(final RemoteDevice device,
                                                           final ObjectIdentifier objectIdentifier,
                                                           final PropertyIdentifier propertyIdentifier,
                                                           final Optional<Integer> propertyArrayIndex) {
        Objects.requireNonNull(device, "device");
        // A cache entry is reduced to its address. Only `device` is checked here; the other
        // arguments are checked in the address overload.
        return readProperty(device.address(), objectIdentifier, propertyIdentifier, propertyArrayIndex);
    }

    /**
     * Reads a BACnet property from a known destination address.
     *
     * @param destination remote address
     * @param objectIdentifier target object
     * @param propertyIdentifier target property
     * @return future containing the decoded Read-Property ACK
     */
    public CompletableFuture<ReadPropertyAck> readProperty(final Address destination,
                                                           final ObjectIdentifier objectIdentifier,
                                                           final PropertyIdentifier propertyIdentifier) {
        return readProperty(destination, objectIdentifier, propertyIdentifier, Optional.empty());
    }

    /**
     * Reads a BACnet property from a known destination address.
     *
     * @param destination remote address
     * @param objectIdentifier target object
     * @param propertyIdentifier target property
     * @param propertyArrayIndex optional property array index
     * @return future containing the decoded Read-Property ACK
     */
    public CompletableFuture<ReadPropertyAck> readProperty(final Address destination,
                                                           final ObjectIdentifier objectIdentifier,
                                                           final PropertyIdentifier propertyIdentifier,
                                                           final Optional<Integer> propertyArrayIndex) {
        // `propertyArrayIndex` must be an `Optional` and never null. Pass `Optional.empty()` to
        // read the whole property rather than one element.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(objectIdentifier, "objectIdentifier");
        Objects.requireNonNull(propertyIdentifier, "propertyIdentifier");
        Objects.requireNonNull(propertyArrayIndex, "propertyArrayIndex");
        return propertyManager.readProperty(destination, objectIdentifier, propertyIdentifier, propertyArrayIndex);
    }

    /**
     * Writes a BACnet property.
     *
     * <p>{@code value} is converted by {@link BacnetValueWriter}.
     *
     * @param device discovered device
     * @param objectIdentifier target object
     * @param propertyIdentifier target property
     * @param value value to write
     * @return future completed after SimpleACK or failed on BACnet Error/Reject/Abort
     */
    public CompletableFuture<Void> writeProperty(final RemoteDevice device,
                                                 final ObjectIdentifier objectIdentifier,
                                                 final PropertyIdentifier propertyIdentifier,
                                                 final Object value) {
        // This overload writes without an array index or a priority, that is, the whole property
        // at no explicit priority.
        return writeProperty(device, objectIdentifier, propertyIdentifier, value, Optional.empty(), Optional.empty());
    }

    /**
     * Writes a BACnet property to a discovered device.
     *
     * @param device discovered device
     * @param objectIdentifier target object
     * @param propertyIdentifier target property
     * @param value value to write
     * @param propertyArrayIndex optional property array index
     * @param priority optional command priority
     * @return future completed after SimpleACK or failed on BACnet Error/Reject/Abort
     */
    public CompletableFuture<Void> writeProperty(final RemoteDevice device,
                                                 final ObjectIdentifier objectIdentifier,
                                                 final PropertyIdentifier propertyIdentifier,
                                                 final Object value,
                                                 final Optional<Integer> propertyArrayIndex,
                                                 final Optional<Integer> priority) {
        Objects.requireNonNull(device, "device");
        // The cache entry is reduced to its address. The address overload performs the remaining
        // null checks and publishes the change event.
        return writeProperty(device.address(), objectIdentifier, propertyIdentifier, value, propertyArrayIndex, priority);
    }

    /**
     * Writes a BACnet property to a known destination address.
     *
     * @param destination remote address
     * @param objectIdentifier target object
     * @param propertyIdentifier target property
     * @param value value to write
     * @return future completed after SimpleACK or failed on BACnet Error/Reject/Abort
     */
    public CompletableFuture<Void> writeProperty(final Address destination,
                                                 final ObjectIdentifier objectIdentifier,
                                                 final PropertyIdentifier propertyIdentifier,
                                                 final Object value) {
        return writeProperty(destination, objectIdentifier, propertyIdentifier, value, Optional.empty(), Optional.empty());
    }

    /**
     * Writes a BACnet property to a known destination address.
     *
     * <p>A {@link PropertyChangedEvent} is published after a successful write.
     *
     * @param destination remote address
     * @param objectIdentifier target object
     * @param propertyIdentifier target property
     * @param value value to write
     * @param propertyArrayIndex optional property array index
     * @param priority optional command priority
     * @return future completed after SimpleACK or failed on BACnet Error/Reject/Abort
     */
    public CompletableFuture<Void> writeProperty(final Address destination,
                                                 final ObjectIdentifier objectIdentifier,
                                                 final PropertyIdentifier propertyIdentifier,
                                                 final Object value,
                                                 final Optional<Integer> propertyArrayIndex,
                                                 final Optional<Integer> priority) {
        // `value` is deliberately not checked here. How null is treated is left to the value
        // writer.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(objectIdentifier, "objectIdentifier");
        Objects.requireNonNull(propertyIdentifier, "propertyIdentifier");
        Objects.requireNonNull(propertyArrayIndex, "propertyArrayIndex");
        // Both `Optional` parameters must be non-null. Use `Optional.empty()` when no array index
        // or priority is wanted.
        Objects.requireNonNull(priority, "priority");

        // The request is built before anything is sent. A bad priority or a value that cannot be
        // encoded therefore throws straight out of this method, and the returned future is never
        // made to fail for it. Callers must handle both a synchronous exception and a failed
        // future.
        final WritePropertyRequest request = buildWritePropertyRequest(
                objectIdentifier, propertyIdentifier, value, propertyArrayIndex, priority);
        // `thenRun` runs only when the write future completes normally. A rejected or aborted
        // write publishes no event, and the failure passes through to the caller unchanged. If
        // `agent.publish` throws, the returned future completes exceptionally even though the
        // device already accepted the write.
        return propertyManager.writeProperty(destination, request)
                .thenRun(() -> agent.publish(new PropertyChangedEvent(
                        objectIdentifier,
                        propertyIdentifier,
                        request.propertyValue())));
    }

    private static WritePropertyRequest buildWritePropertyRequest(final ObjectIdentifier objectIdentifier,
                                                                   final PropertyIdentifier propertyIdentifier,
                                                                   final Object value,
                                                                   final Optional<Integer> propertyArrayIndex,
                                                                   final Optional<Integer> priority) {
        // An empty priority reaches the validator as null. The validator must accept null, or
        // every write made without an explicit priority would throw.
        BacnetValueWriter.validatePriority(priority.orElse(null));
        // The property identifier is passed along so the writer can choose the encoding from the
        // target property as well as from the Java type of `value`.
        final Encodable encodable = BacnetValueWriter.toBacnetValue(value, propertyIdentifier);
        // The value is encoded to bytes once here. The request holds only those bytes, and the
        // published event reads them back from the request.
        final byte[] valueBytes = Encodings.encode(encodable);
        return new WritePropertyRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, valueBytes, priority);
    }

        /**
         * Reads a trend log for the range given. Only `device` is checked here; the address
         * overload checks the rest.
         */
        public CompletableFuture<TrendLogReadResult> readTrendLog(final RemoteDevice device,
                                                              final ObjectIdentifier trendLog,
                                                              final Range range) {
        Objects.requireNonNull(device, "device");
        return readTrendLog(device.address(), trendLog, range);
    }

        public CompletableFuture<TrendLogReadResult> readTrendLog(final Address destination,
                                                              final ObjectIdentifier trendLog,
                                                              final Range range) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(trendLog, "trendLog");
        Objects.requireNonNull(range, "range");
        // `range` is required on this path, unlike the position/count overloads below.
        return trendLogManager.readTrendLog(destination, trendLog, range);
    }

        public CompletableFuture<TrendLogReadResult> readTrendLog(final RemoteDevice device,
                                                              final ObjectIdentifier trendLog,
                                                              final long startPosition,
                                                              final long count) {
        Objects.requireNonNull(device, "device");
        return readTrendLog(device.address(), trendLog, startPosition, count);
    }

        /**
         * Reads `count` records starting at `startPosition`. Both numbers go to the trend-log
         * manager unchecked, so any bounds rule lives there.
         */
        public CompletableFuture<TrendLogReadResult> readTrendLog(final Address destination,
                                                              final ObjectIdentifier trendLog,
                                                              final long startPosition,
                                                              final long count) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(trendLog, "trendLog");
        return trendLogManager.readTrendLog(destination, trendLog, startPosition, count);
    }

        public CompletableFuture<List<TrendLogReadResult>> readTrendLogMultiple(final RemoteDevice device,
                                                                            final List<ObjectIdentifier> trendLogs,
                                                                            final Range range) {
        Objects.requireNonNull(device, "device");
        return readTrendLogMultiple(device.address(), trendLogs, range);
    }

        /**
         * Reads several trend logs with one shared range. The list itself must be non-null, but
         * its elements and its size are not checked here.
         */
        public CompletableFuture<List<TrendLogReadResult>> readTrendLogMultiple(final Address destination,
                                                                            final List<ObjectIdentifier> trendLogs,
                                                                            final Range range) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(trendLogs, "trendLogs");
        Objects.requireNonNull(range, "range");
        return trendLogManager.readTrendLogMultiple(destination, trendLogs, range);
    }

        /**
         * The schedule overloads below check only the device or destination. The schedule
         * identifier and the values go to the schedule manager unchecked.
         */
        public CompletableFuture<List<DailySchedule>> readWeeklySchedule(final RemoteDevice device,
                                                                     final ObjectIdentifier schedule) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.readWeeklySchedule(device.address(), schedule);
    }

        public CompletableFuture<List<DailySchedule>> readWeeklySchedule(final Address destination,
                                                                     final ObjectIdentifier schedule) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.readWeeklySchedule(destination, schedule);
    }

        public CompletableFuture<Void> writeWeeklySchedule(final RemoteDevice device,
                                                       final ObjectIdentifier schedule,
                                                       final List<DailySchedule> weeklySchedule) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.writeWeeklySchedule(device.address(), schedule, weeklySchedule);
    }

        public CompletableFuture<Void> writeWeeklySchedule(final Address destination,
                                                       final ObjectIdentifier schedule,
                                                       final List<DailySchedule> weeklySchedule) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.writeWeeklySchedule(destination, schedule, weeklySchedule);
    }

        public CompletableFuture<List<SpecialEvent>> readExceptionSchedule(final RemoteDevice device,
                                                                       final ObjectIdentifier schedule) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.readExceptionSchedule(device.address(), schedule);
    }

        public CompletableFuture<List<SpecialEvent>> readExceptionSchedule(final Address destination,
                                                                       final ObjectIdentifier schedule) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.readExceptionSchedule(destination, schedule);
    }

        public CompletableFuture<Void> writeExceptionSchedule(final RemoteDevice device,
                                                          final ObjectIdentifier schedule,
                                                          final List<SpecialEvent> exceptionSchedule) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.writeExceptionSchedule(device.address(), schedule, exceptionSchedule);
    }

        public CompletableFuture<Void> writeExceptionSchedule(final Address destination,
                                                          final ObjectIdentifier schedule,
                                                          final List<SpecialEvent> exceptionSchedule) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.writeExceptionSchedule(destination, schedule, exceptionSchedule);
    }

        public CompletableFuture<ApplicationValue> readScheduleDefault(final RemoteDevice device,
                                                                   final ObjectIdentifier schedule) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.readScheduleDefault(device.address(), schedule);
    }

        public CompletableFuture<ApplicationValue> readScheduleDefault(final Address destination,
                                                                   final ObjectIdentifier schedule) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.readScheduleDefault(destination, schedule);
    }

        public CompletableFuture<Void> writeScheduleDefault(final RemoteDevice device,
                                                        final ObjectIdentifier schedule,
                                                        final ApplicationValue value) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.writeScheduleDefault(device.address(), schedule, value);
    }

        public CompletableFuture<Void> writeScheduleDefault(final Address destination,
                                                        final ObjectIdentifier schedule,
                                                        final ApplicationValue value) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.writeScheduleDefault(destination, schedule, value);
    }

        /**
         * The result is an `Optional`, so a schedule can report no effective period without the
         * future failing.
         */
        public CompletableFuture<Optional<DateRange>> readEffectivePeriod(final RemoteDevice device,
                                                                      final ObjectIdentifier schedule) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.readEffectivePeriod(device.address(), schedule);
    }

        public CompletableFuture<Optional<DateRange>> readEffectivePeriod(final Address destination,
                                                                      final ObjectIdentifier schedule) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.readEffectivePeriod(destination, schedule);
    }

        public CompletableFuture<Void> writeEffectivePeriod(final RemoteDevice device,
                                                        final ObjectIdentifier schedule,
                                                        final Optional<DateRange> effectivePeriod) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.writeEffectivePeriod(device.address(), schedule, effectivePeriod);
    }

        public CompletableFuture<Void> writeEffectivePeriod(final Address destination,
                                                        final ObjectIdentifier schedule,
                                                        final Optional<DateRange> effectivePeriod) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.writeEffectivePeriod(destination, schedule, effectivePeriod);
    }

        public CompletableFuture<Long> readPriorityForWriting(final RemoteDevice device,
                                                          final ObjectIdentifier schedule) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.readPriorityForWriting(device.address(), schedule);
    }

        public CompletableFuture<Long> readPriorityForWriting(final Address destination,
                                                          final ObjectIdentifier schedule) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.readPriorityForWriting(destination, schedule);
    }

        /**
         * `priority` is a plain long passed through without a range check here.
         */
        public CompletableFuture<Void> writePriorityForWriting(final RemoteDevice device,
                                                           final ObjectIdentifier schedule,
                                                           final long priority) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.writePriorityForWriting(device.address(), schedule, priority);
    }

        public CompletableFuture<Void> writePriorityForWriting(final Address destination,
                                                           final ObjectIdentifier schedule,
                                                           final long priority) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.writePriorityForWriting(destination, schedule, priority);
    }

        public CompletableFuture<List<ObjectPropertyReference>> readObjectPropertyReferences(final RemoteDevice device,
                                                                                          final ObjectIdentifier schedule) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.readObjectPropertyReferences(device.address(), schedule);
    }

        public CompletableFuture<List<ObjectPropertyReference>> readObjectPropertyReferences(final Address destination,
                                                                                          final ObjectIdentifier schedule) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.readObjectPropertyReferences(destination, schedule);
    }

        public CompletableFuture<Void> writeObjectPropertyReferences(final RemoteDevice device,
                                                                     final ObjectIdentifier schedule,
                                                                     final List<ObjectPropertyReference> objectPropertyReferences) {
        Objects.requireNonNull(device, "device");
        return scheduleManager.writeObjectPropertyReferences(device.address(), schedule, objectPropertyReferences);
    }

        public CompletableFuture<Void> writeObjectPropertyReferences(final Address destination,
                                                                     final ObjectIdentifier schedule,
                                                                     final List<ObjectPropertyReference> objectPropertyReferences) {
        Objects.requireNonNull(destination, "destination");
        return scheduleManager.writeObjectPropertyReferences(destination, schedule, objectPropertyReferences);
    }

    /**
     * Subscribes to COV notifications for a whole object.
     *
     * <p>Use {@link #unsubscribe(CovSubscriptionHandle)} with the returned handle to cancel the
     * subscription.
     *
     * @param device discovered device
     * @param objectIdentifier object to monitor
     * @param issueConfirmedNotifications whether the remote device should ask for confirmations
     * @param lifetime subscription lifetime
     * @param listener callback for COV notifications
     * @return future containing a subscription handle
     */
    public CompletableFuture<CovSubscriptionHandle> subscribeCOV(final RemoteDevice device,
                                                                  final ObjectIdentifier objectIdentifier,
                                                                  final boolean issueConfirmedNotifications,
                                                                  final Duration lifetime,
                                                                  final CovListener listener) {
        // Unlike the read and write calls, the whole cache entry is handed on rather than only its
        // address, so the COV manager sees the device as well as where it is.
        Objects.requireNonNull(device, "device");
        return covManager.subscribeCOV(device, objectIdentifier, issueConfirmedNotifications, lifetime, listener);
    }

    /**
     * Subscribes to COV notifications for a whole object from a BACnet address.
     *
     * @param destination device address
     * @param objectIdentifier monitored object identifier
     * @param issueConfirmedNotifications whether the remote device should ask for confirmations
     * @param lifetime subscription lifetime
     * @param listener COV listener
     * @return future containing the subscription handle
     */
    public CompletableFuture<CovSubscriptionHandle> subscribeCOV(final Address destination,
                                                                  final ObjectIdentifier objectIdentifier,
                                                                  final boolean issueConfirmedNotifications,
                                                                  final Duration lifetime,
                                                                  final CovListener listener) {
        Objects.requireNonNull(destination, "destination");
        return covManager.subscribeCOV(destination, objectIdentifier, issueConfirmedNotifications, lifetime, listener);
    }

    /**
     * Subscribes to COV notifications for one property.
     *
     * @param device discovered device
     * @param objectIdentifier monitored object identifier
     * @param propertyIdentifier monitored property identifier
     * @param covIncrement optional COV increment for analog-like properties
     * @param issueConfirmedNotifications whether the remote device should ask for confirmations
     * @param lifetime subscription lifetime
     * @param listener COV listener
     * @return future containing the subscription handle
     */
    public CompletableFuture<CovSubscriptionHandle> subscribeCOVProperty(final RemoteDevice device,
                                                                           final ObjectIdentifier objectIdentifier,
                                                                           final PropertyIdentifier propertyIdentifier,
                                                                           final Optional<Float> covIncrement,
                                                                           final boolean issueConfirmedNotifications,
                                                                           final Duration lifetime,
                                                                           final CovListener listener) {
        Objects.requireNonNull(device, "device");
        // `covIncrement` is optional and passed through as given, and `lifetime` is not checked
        // here.
        return covManager.subscribeCOVProperty(
                device,
                objectIdentifier,
                propertyIdentifier,
                covIncrement,
                issueConfirmedNotifications,
                lifetime,
                listener);
    }

    /**
     * Subscribes to COV notifications for one property from a BACnet address.
     *
     * @param destination device address
     * @param objectIdentifier monitored object identifier
     * @param propertyIdentifier monitored property identifier
     * @param covIncrement optional COV increment for analog-like properties
     * @param issueConfirmedNotifications whether the remote device should ask for confirmations
     * @param lifetime subscription lifetime
     * @param listener COV listener
     * @return future containing the subscription handle
     */
    public CompletableFuture<CovSubscriptionHandle> subscribeCOVProperty(final Address destination,
                                                                           final ObjectIdentifier objectIdentifier,
                                                                           final PropertyIdentifier propertyIdentifier,
                                                                           final Optional<Float> covIncrement,
                                                                           final boolean issueConfirmedNotifications,
                                                                           final Duration lifetime,
                                                                           final CovListener listener) {
        Objects.requireNonNull(destination, "destination");
        return covManager.subscribeCOVProperty(
                destination,
                objectIdentifier,
                propertyIdentifier,
                covIncrement,
                issueConfirmedNotifications,
                lifetime,
                listener);
    }

    /**
     * Cancels a previously created COV subscription.
     *
     * @param handle subscription handle
     * @return future completed after the remote device acknowledges cancellation
     */
    public CompletableFuture<Void> unsubscribe(final CovSubscriptionHandle handle) {
        // Only the handle is checked here. Completion depends on the COV manager's cancellation of
        // that handle.
        Objects.requireNonNull(handle, "handle");
        return covManager.unsubscribe(handle);
    }

    /**
     * Sets the listener notified when the client falls back to polling instead of COV.
     *
     * @param listener poll fallback listener
     */
    public void setCovPollFallbackListener(final CovPollListener listener) {
        // The listener is forwarded as is, and calling this again replaces the previous one in the
        // COV manager.
        covManager.setPollFallbackListener(listener);
    }

    /**
     * Reads the full object-list property from a discovered device.
     */
    public CompletableFuture<List<ObjectIdentifier>> readObjectList(final RemoteDevice device) {
        Objects.requireNonNull(device, "device");
        // The whole cache entry is passed, so the device object identifier comes from it. The
        // address overload needs `deviceIdentifier` supplied explicitly.
        return objectManager.readObjectList(device);
    }

    /**
     * Reads the full object-list property from a BACnet address for a known device object.
     */
    public CompletableFuture<List<ObjectIdentifier>> readObjectList(final Address destination,
                                                                    final ObjectIdentifier deviceIdentifier) {
        Objects.requireNonNull(destination, "destination");
        // `deviceIdentifier` is not null-checked here.
        return objectManager.readObjectList(destination, deviceIdentifier);
    }

    /**
     * Executes ReadPropertyMultiple.
     */
    public CompletableFuture<ReadPropertyMultipleAck> readProperties(final Address destination,
                                                                     final List<ReadAccessSpecification> readAccessSpecifications) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(readAccessSpecifications, "readAccessSpecifications");
        // The list is required to be non-null, but it is not checked for being empty.
        return objectManager.readProperties(destination, readAccessSpecifications);
    }

    /**
     * Creates a BACnet object.
     */
    public CompletableFuture<ObjectIdentifier> createObject(final RemoteDevice device,
                                                           final ObjectType objectType) {
        // Defaults are no requested identifier, so the remote device picks one, and an immutable
        // empty list of initial values.
        return createObject(device, objectType, Optional.empty(), List.of());
    }

    /**
     * Creates a BACnet object with initial properties.
     */
    public CompletableFuture<ObjectIdentifier> createObject(final RemoteDevice device,
                                                           final ObjectType objectType,
                                                           final List<PropertyValue> initialValues) {
        return createObject(device, objectType, Optional.empty(), initialValues);
    }

    /**
     * Creates a BACnet object from a discovered device.
     */
    public CompletableFuture<ObjectIdentifier> createObject(final RemoteDevice device,
                                                           final ObjectType objectType,
                                                           final Optional<ObjectIdentifier> requestedIdentifier,
                                                           final List<PropertyValue> initialValues) {
        // Only `device` is checked on this path. `requestedIdentifier` and `initialValues` reach
        // the object manager unchecked, unlike in the address overload.
        Objects.requireNonNull(device, "device");
        return objectManager.createObject(device, objectType, requestedIdentifier, initialValues);
    }

    /**
     * Creates a BACnet object at a BACnet address.
     */
    public CompletableFuture<ObjectIdentifier> createObject(final Address destination,
                                                           final ObjectType objectType) {
        return createObject(destination, objectType, Optional.empty(), List.of());
    }

    /**
     * Creates a BACnet object with initial properties at a BACnet address.
     */
    public CompletableFuture<ObjectIdentifier> createObject(final Address destination,
                                                           final ObjectType objectType,
                                                           final List<PropertyValue> initialValues) {
        return createObject(destination, objectType, Optional.empty(), initialValues);
    }

    /**
     * Creates a BACnet object at a BACnet address.
     */
    public CompletableFuture<ObjectIdentifier> createObject(final Address destination,
                                                           final ObjectType objectType,
                                                           final Optional<ObjectIdentifier> requestedIdentifier,
                                                           final List<PropertyValue> initialValues) {
        // `objectType` is the one argument this overload does not null-check.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(requestedIdentifier, "requestedIdentifier");
        Objects.requireNonNull(initialValues, "initialValues");
        return objectManager.createObject(destination, objectType, requestedIdentifier, initialValues);
    }

    /**
     * Deletes a BACnet object.
     */
    public CompletableFuture<Void> deleteObject(final RemoteDevice device,
                                                final ObjectIdentifier objectIdentifier) {
        Objects.requireNonNull(device, "device");
        return objectManager.deleteObject(device, objectIdentifier);
    }

    /**
     * Deletes a BACnet object at a BACnet address.
     */
    public CompletableFuture<Void> deleteObject(final Address destination,
                                                final ObjectIdentifier objectIdentifier) {
        Objects.requireNonNull(destination, "destination");
        return objectManager.deleteObject(destination, objectIdentifier);
    }

    /**
     * Adds list elements using AddListElement.
     */
    public CompletableFuture<Void> addListElement(final Address destination,
                                                  final AddListElementRequest request) {
        // Nothing is null-checked here. Both arguments go to the object manager as given.
        return objectManager.addListElement(destination, request);
    }

    /**
     * Removes list elements using RemoveListElement.
     */
    public CompletableFuture<Void> removeListElement(final Address destination,
                                                     final RemoveListElementRequest request) {
        // Nothing is null-checked here either.
        return objectManager.removeListElement(destination, request);
    }


    /**
     * Returns alarm acknowledgement and event-information helpers.
     *
     * @return alarm manager bound to this client transport
     */
    public AlarmManager alarms() {
        // The same instance is returned on every call, and it is bound to the shared local device.
        return alarmManager;
    }

    /**
     * Returns BACnet File Access helpers.
     *
     * @return file client bound to this local device transport
     */
    public FileClient files() {
        return fileClient;
    }

    /**
     * Returns device-management helpers.
     *
     * @return device-management client bound to this local device transport
     */
    public DeviceManagementClient deviceManagement() {
        return deviceManagementClient;
    }


    /**
     * Broadcasts an unconfirmed I-Am request.
     */
    public void iAm(final IAmRequest announcement) {
        // This is unconfirmed, so no acknowledgement comes back and no future reports delivery.
        // The same holds for the broadcasts below.
        discovery.iAm(announcement);
    }

    /**
     * Broadcasts an unconfirmed I-Have request.
     */
    public void iHave(final IHaveRequest announcement) {
        discovery.iHave(announcement);
    }

    /**
     * Broadcasts an unconfirmed Who-Has request.
     */
    public void whoHas(final WhoHasRequest request) {
        discovery.whoHas(request);
    }

    /**
     * Broadcasts an unconfirmed Who-Am-I request.
     */
    public void whoAmI(final WhoAmIRequest request) {
        discovery.whoAmI(request);
    }

    /**
     * Sends an unconfirmed You-Are directly to a device address.
     */
    public void youAre(final Address destination, final YouAreRequest request) {
        // This is sent to a single address rather than broadcast, and it is still unconfirmed.
        discovery.youAre(destination, request);
    }

    /**
     * Broadcasts an unconfirmed WriteGroup request.
     */
    public void writeGroup(final WriteGroupRequest request) {
        discovery.writeGroup(request);
    }

    /**
     * Subscribes to COV notifications using SubscribeCOVPropertyMultiple.
     */
    public CompletableFuture<Void> subscribeCOVPropertyMultiple(final Address destination,
                                                                final SubscribeCOVPropertyMultipleRequest request) {
        // Unlike the single-object subscriptions, this returns no handle, so `unsubscribe` cannot
        // cancel it.
        Objects.requireNonNull(destination, "destination");
        return covManager.subscribeCOVPropertyMultiple(destination, request);
    }

    /**
     * Releases subscription resources owned by this client facade.
     */
    @Override
    public void close() {
        // The COV manager is closed before discovery. The local device and the I-Am handler
        // registered on it are left to the device's owner.
        covManager.close();
        discovery.close();
    }
}
