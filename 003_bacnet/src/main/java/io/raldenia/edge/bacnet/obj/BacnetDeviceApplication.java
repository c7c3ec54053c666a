/*
 * Acts as the BACnet application layer for one local device, serving the objects held by a
 * DeviceObject. The constructor binds a handler for each listed confirmed and unconfirmed service
 * to the LocalDevice through a registry, publishes the resulting services-supported value on the
 * device, and wires schedules, event enrollments and acknowledgement lookups back to this
 * instance. Each handler decodes its parameter bytes, reads or changes objects, and answers with
 * an encoded acknowledgement body, with no body, or with a ServiceException. Writes push COV and
 * event notifications at once, and a single-thread monitor started by startMonitoring repeats
 * event, COV and trend-log checks until close. COV subscriptions and the last value notified for
 * each are shared between the handlers and the monitor thread.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.service.CovNotification;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.service.acknowledgement.AtomicReadFileAck;
import io.raldenia.edge.bacnet.service.acknowledgement.AtomicWriteFileAck;
import io.raldenia.edge.bacnet.service.acknowledgement.CreateObjectAck;
import io.raldenia.edge.bacnet.service.acknowledgement.GetAlarmSummaryAck;
import io.raldenia.edge.bacnet.service.acknowledgement.GetEnrollmentSummaryAck;
import io.raldenia.edge.bacnet.service.acknowledgement.GetEventInformationAck;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyAck;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadRangeAck;
import io.raldenia.edge.bacnet.service.confirmed.AcknowledgeAlarmRequest;
import io.raldenia.edge.bacnet.service.confirmed.AddListElementRequest;
import io.raldenia.edge.bacnet.service.confirmed.AtomicReadFileRequest;
import io.raldenia.edge.bacnet.service.confirmed.AtomicWriteFileRequest;
import io.raldenia.edge.bacnet.service.confirmed.AuthRequestRequest;
import io.raldenia.edge.bacnet.service.confirmed.ConfirmedCovNotificationMultipleRequest;
import io.raldenia.edge.bacnet.service.confirmed.ConfirmedPrivateTransferRequest;
import io.raldenia.edge.bacnet.service.confirmed.ConfirmedTextMessageRequest;
import io.raldenia.edge.bacnet.service.confirmed.CreateObjectRequest;
import io.raldenia.edge.bacnet.service.confirmed.DeleteObjectRequest;
import io.raldenia.edge.bacnet.service.confirmed.DeviceCommunicationControlRequest;
import io.raldenia.edge.bacnet.service.confirmed.GetEnrollmentSummaryRequest;
import io.raldenia.edge.bacnet.service.confirmed.GetEventInformationRequest;
import io.raldenia.edge.bacnet.service.confirmed.LifeSafetyOperationRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReadPropertyMultipleRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReadPropertyRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReadRangeRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReinitializeDeviceRequest;
import io.raldenia.edge.bacnet.service.confirmed.RemoveListElementRequest;
import io.raldenia.edge.bacnet.service.confirmed.SubscribeCOVPropertyMultipleRequest;
import io.raldenia.edge.bacnet.service.confirmed.SubscribeCOVPropertyRequest;
import io.raldenia.edge.bacnet.service.confirmed.SubscribeCOVRequest;
import io.raldenia.edge.bacnet.service.confirmed.VtCloseRequest;
import io.raldenia.edge.bacnet.service.confirmed.VtDataRequest;
import io.raldenia.edge.bacnet.service.confirmed.VtOpenRequest;
import io.raldenia.edge.bacnet.service.confirmed.WriteAccessSpecification;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertyMultipleRequest;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertyRequest;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertySpecification;
import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IHaveRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.TimeSynchronizationRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UTCTimeSynchronizationRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UnconfirmedAuditNotification;
import io.raldenia.edge.bacnet.service.unconfirmed.UnconfirmedCovNotificationMultipleRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UnconfirmedCovNotificationRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UnconfirmedPrivateTransferRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UnconfirmedTextMessageRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoHasRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoIsRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WriteGroupRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.AlarmSummary;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.constructed.CovSubscriptionSpecification;
import io.raldenia.edge.bacnet.type.constructed.Destination;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.EnrollmentSummary;
import io.raldenia.edge.bacnet.type.constructed.EventSummary;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.PriorityFilter;
import io.raldenia.edge.bacnet.type.constructed.PropertyReference;
import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.constructed.ReadRangeResult;
import io.raldenia.edge.bacnet.type.constructed.Recipient;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.FileAccessMethod;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.ReinitializedStateOfDevice;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.util.Encodings;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the BACnet service handlers on a {@link LocalDevice} and runs the periodic event, COV
 * and trend-log monitoring for the objects of a {@link DeviceObject}.
 */
public final class BacnetDeviceApplication implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BacnetDeviceApplication.class);

    /**
     * One second between monitor passes. startMonitoring() uses it until a call with an explicit
     * interval replaces monitorInterval.
     */
    private static final Duration DEFAULT_MONITOR_INTERVAL = Duration.ofSeconds(1);

    /**
     * Transport for every outgoing message: I-Am, I-Have, COV and event notifications. It also
     * receives the communication-control settings decoded from requests.
     */
    private final LocalDevice localDevice;
    /**
     * Holds every object this application serves. Lookups by identifier, by name and by type all
     * go through it, and objects created or deleted remotely are added to or removed from it.
     */
    private final DeviceObject deviceObject;
    /**
     * Active COV subscriptions keyed by monitored object identifier. One list can hold several
     * subscribers and several properties. Lists are created on first subscription by
     * computeIfAbsent and stay in the map even after they empty. addCovSubscription replaces or
     * removes entries, and checkCovDelta drops expired ones.
     */
    private final java.util.Map<ObjectIdentifier, List<CovSubscription>> covSubscriptions = new ConcurrentHashMap<>();
    /**
     * Last encoded value per subscription, keyed by covKey. It is the baseline a fresh read is
     * compared against to decide whether a change happened and whether it passes the COV
     * increment. It is seeded when a subscription is added.
     */
    private final java.util.Map<String, byte[]> lastCovValues = new ConcurrentHashMap<>();
    /**
     * Set once by close. After that startMonitoring throws, and any tick that still runs returns
     * at once.
     */
    private final java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Null until setPersistence is called. While it is null, configureTrendLogPersistence does
     * nothing, so trend logs get no store.
     */
    private volatile io.raldenia.edge.bacnet.persistence.Persistence persistence;
    /**
     * Created on the first startMonitoring and reused when monitoring is restarted. close shuts it
     * down and clears it.
     */
    private volatile ScheduledExecutorService monitorExecutor;
    /**
     * Handle of the scheduled monitor task, so a restart or stopMonitoring can cancel the earlier
     * schedule.
     */
    private volatile java.util.concurrent.ScheduledFuture<?> monitorTask;
    /**
     * Last interval given to startMonitoring. The no-argument overload reuses it, so stopping and
     * restarting keeps the chosen rate.
     */
    private volatile Duration monitorInterval = DEFAULT_MONITOR_INTERVAL;

    /**
     * Every handler is a method reference into this instance, so all of them share the
     * subscription maps and the device object. The services-supported value is read from the
     * registry only after the last registration. Schedules and enrollments are then wired for the
     * objects that exist now. Objects created later by CreateObject are wired in
     * handleCreateObject instead.
     */
    public BacnetDeviceApplication(final LocalDevice localDevice, final DeviceObject deviceObject) {
        this.localDevice = localDevice;
        this.deviceObject = deviceObject;

        BacnetApplicationServiceRegistry registry = new BacnetApplicationServiceRegistry(localDevice);
        // Unconfirmed handlers return nothing. Each one replies with its own unconfirmed request,
        // changes local state, or only logs.
        registry.registerUnconfirmed(UnconfirmedServiceChoice.I_AM, this::handleIAm);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.I_HAVE, this::handleIHave);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.WHO_IS, this::handleWhoIs);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.WHO_HAS, this::handleWhoHas);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.TIME_SYNCHRONIZATION,
                this::handleTimeSynchronization);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.UTC_TIME_SYNCHRONIZATION,
                this::handleUTCTimeSynchronization);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.UNCONFIRMED_COV_NOTIFICATION,
                this::handleUnconfirmedCovNotification);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.UNCONFIRMED_COV_NOTIFICATION_MULTIPLE,
                this::handleUnconfirmedCovNotificationMultiple);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.UNCONFIRMED_EVENT_NOTIFICATION,
                this::handleUnconfirmedEventNotification);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.UNCONFIRMED_PRIVATE_TRANSFER,
                this::handleUnconfirmedPrivateTransfer);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.UNCONFIRMED_TEXT_MESSAGE,
                this::handleUnconfirmedTextMessage);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.WRITE_GROUP, this::handleWriteGroup);
        registry.registerUnconfirmed(UnconfirmedServiceChoice.UNCONFIRMED_AUDIT_NOTIFICATION,
                this::handleUnconfirmedAuditNotification);
        // Confirmed handlers return an Optional holding an encoded acknowledgement body, or empty
        // when there is no body. They report failure by throwing ServiceException with a BACnet
        // error class and code.
        registry.registerConfirmed(ConfirmedServiceChoice.ACKNOWLEDGE_ALARM, this::handleAcknowledgeAlarm);
        registry.registerConfirmed(ConfirmedServiceChoice.GET_ALARM_SUMMARY, this::handleGetAlarmSummary);
        registry.registerConfirmed(ConfirmedServiceChoice.GET_ENROLLMENT_SUMMARY, this::handleGetEnrollmentSummary);
        registry.registerConfirmed(ConfirmedServiceChoice.GET_EVENT_INFORMATION, this::handleGetEventInformation);
        registry.registerConfirmed(ConfirmedServiceChoice.CONFIRMED_EVENT_NOTIFICATION, this::handleConfirmedEventNotification);
        registry.registerConfirmed(ConfirmedServiceChoice.SUBSCRIBE_COV, this::handleSubscribeCOV);
        registry.registerConfirmed(ConfirmedServiceChoice.SUBSCRIBE_COV_PROPERTY, this::handleSubscribeCOVProperty);
        registry.registerConfirmed(ConfirmedServiceChoice.SUBSCRIBE_COV_PROPERTY_MULTIPLE, this::handleSubscribeCOVPropertyMultiple);
        registry.registerConfirmed(ConfirmedServiceChoice.CONFIRMED_COV_NOTIFICATION_MULTIPLE, this::handleConfirmedCovNotificationMultiple);
        registry.registerConfirmed(ConfirmedServiceChoice.READ_PROPERTY, this::handleReadProperty);
        registry.registerConfirmed(ConfirmedServiceChoice.READ_PROPERTY_MULTIPLE, this::handleReadPropertyMultiple);
        registry.registerConfirmed(ConfirmedServiceChoice.READ_RANGE, this::handleReadRange);
        registry.registerConfirmed(ConfirmedServiceChoice.WRITE_PROPERTY, this::handleWriteProperty);
        registry.registerConfirmed(ConfirmedServiceChoice.WRITE_PROPERTY_MULTIPLE, this::handleWritePropertyMultiple);
        registry.registerConfirmed(ConfirmedServiceChoice.ADD_LIST_ELEMENT, this::handleAddListElement);
        registry.registerConfirmed(ConfirmedServiceChoice.REMOVE_LIST_ELEMENT, this::handleRemoveListElement);
        registry.registerConfirmed(ConfirmedServiceChoice.CREATE_OBJECT, this::handleCreateObject);
        registry.registerConfirmed(ConfirmedServiceChoice.DELETE_OBJECT, this::handleDeleteObject);
        registry.registerConfirmed(ConfirmedServiceChoice.ATOMIC_READ_FILE, this::handleAtomicReadFile);
        registry.registerConfirmed(ConfirmedServiceChoice.ATOMIC_WRITE_FILE, this::handleAtomicWriteFile);
        registry.registerConfirmed(ConfirmedServiceChoice.DEVICE_COMMUNICATION_CONTROL, this::handleDeviceCommunicationControl);
        registry.registerConfirmed(ConfirmedServiceChoice.REINITIALIZE_DEVICE, this::handleReinitializeDevice);
        registry.registerConfirmed(ConfirmedServiceChoice.CONFIRMED_PRIVATE_TRANSFER, this::handleConfirmedPrivateTransfer);
        registry.registerConfirmed(ConfirmedServiceChoice.CONFIRMED_TEXT_MESSAGE, this::handleConfirmedTextMessage);
        registry.registerConfirmed(ConfirmedServiceChoice.VT_OPEN, this::handleVtOpen);
        registry.registerConfirmed(ConfirmedServiceChoice.VT_CLOSE, this::handleVtClose);
        registry.registerConfirmed(ConfirmedServiceChoice.VT_DATA, this::handleVtData);
        registry.registerConfirmed(ConfirmedServiceChoice.LIFE_SAFETY_OPERATION, this::handleLifeSafetyOperation);
        registry.registerConfirmed(ConfirmedServiceChoice.AUTH_REQUEST, this::handleAuthRequest);
        // Read after all registrations above, so the published set covers every handler bound in
        // this constructor.
        deviceObject.setProtocolServicesSupported(registry.servicesSupported());
        // Schedules need calendar lookup and command writing. Every object needs the
        // acknowledgement lookup before the first event evaluation. Both are wired before
        // monitoring can start, since startMonitoring can only be called on a constructed
        // instance.
        attachSchedules();
        attachEventEnrollments();
    }

    public DeviceObject deviceObject() {
        return deviceObject;
    }

    /**
     * Restarts the schedule with the last interval used, which is one second if none was ever
     * given.
     */
    public void startMonitoring() {
        startMonitoring(monitorInterval);
    }

    /**
     * Calling this again while monitoring runs cancels the old task and schedules a new one on the
     * same executor thread. scheduleWithFixedDelay rejects a delay of zero or less with
     * IllegalArgumentException, and toMillis truncates. So Duration.ofNanos(500) becomes 0 ms and
     * throws, while Duration.ofMillis(1) is accepted.
     */
    public void startMonitoring(final Duration interval) {
        this.monitorInterval = interval;
        // Blocks a restart after close, which has already shut the executor down and cleared the
        // field.
        if (closed.get()) {
            throw new IllegalStateException("Application is closed");
        }
        ScheduledExecutorService executor = this.monitorExecutor;
        if (executor == null) {
            // A daemon platform thread named bacnet-monitor, so an application that is never
            // closed does not keep the JVM alive. With one thread, two ticks never run at the same
            // time.
            executor = Executors.newSingleThreadScheduledExecutor(r -> Thread.ofPlatform()
                    .daemon()
                    .name("bacnet-monitor")
                    .unstarted(r));
            this.monitorExecutor = executor;
        }
        if (this.monitorTask != null) {
            // cancel(false) lets a tick that is already running finish, so no object is left
            // half-evaluated when the interval changes.
            this.monitorTask.cancel(false);
        }
        // With a fixed delay, the first tick starts one interval after this call, and each later
        // tick starts one interval after the previous one ends. For example, a 1000 ms interval
        // and a 300 ms tick give a start every 1300 ms.
        this.monitorTask = executor.scheduleWithFixedDelay(this::monitorTick,
                interval.toMillis(),
                interval.toMillis(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Stops ticking but keeps the executor, so startMonitoring can resume on the same thread.
     * Calling it when nothing is scheduled does nothing.
     */
    public void stopMonitoring() {
        java.util.concurrent.ScheduledFuture<?> task = this.monitorTask;
        if (task != null) {
            task.cancel(false);
            this.monitorTask = null;
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call run the shutdown. Later calls return without
        // doing anything.
        if (closed.compareAndSet(false, true)) {
            stopMonitoring();
            ScheduledExecutorService executor = this.monitorExecutor;
            this.monitorExecutor = null;
            if (executor != null) {
                // shutdown does not interrupt a tick that is already running. The cancellation
                // above keeps new ticks from starting.
                executor.shutdown();
            }
        }
    }

    /**
     * One pass over all objects. For each object there are up to four steps: its own event
     * evaluation, enrollment evaluation, COV change detection and trend-log polling. Each step has
     * its own catch, so one failing step is logged and the others, and later objects, still run.
     * An uncaught exception would also end the fixed-delay schedule for good, because the executor
     * suppresses later runs of a task that threw.
     */
    private void monitorTick() {
        if (closed.get()) {
            return;
        }
        // Sampled once per pass from the device clock, which time synchronization can change. All
        // objects in a pass are evaluated against the same instant.
        Instant now = deviceObject.clock().instant();
        for (BacnetObject object : deviceObject.objects()) {
            try {
                object.evaluate(deviceObject.objectIdentifier(), now)
                        .ifPresent(this::sendEventNotification);
            } catch (RuntimeException e) {
                log.warn("Event evaluation failed for {}", object.objectIdentifier(), e);
            }
            // Event Enrollment objects also evaluate through the enrollment type. Any notification
            // either call yields goes through sendEventNotification and the notification-class
            // routing.
            if (object instanceof EventEnrollmentObject enrollment) {
                try {
                    enrollment.evaluate(deviceObject.objectIdentifier(), now)
                            .ifPresent(this::sendEventNotification);
                } catch (RuntimeException e) {
                    log.warn("Enrollment evaluation failed for {}", object.objectIdentifier(), e);
                }
            }
            try {
                checkCovDelta(object, now);
            } catch (RuntimeException e) {
                log.warn("COV evaluation failed for {}", object.objectIdentifier(), e);
            }
            if (object instanceof TrendLogObject trendLog) {
                try {
                    // The trend log gets readMonitoredProperty as its reader, so it can sample any
                    // property of any object on this device without holding object references.
                    trendLog.poll(now, this::readMonitoredProperty);
                } catch (RuntimeException e) {
                    log.warn("Trend log poll failed for {}", object.objectIdentifier(), e);
                }
            }
        }
    }

    /**
     * Resolves the reference only among this device's objects. A missing object or a
     * ServiceException gives an empty result, so the trend log sees "no value" instead of an
     * exception. When the read yields several values, only the first is used.
     */
    private Optional<Encodable> readMonitoredProperty(final DeviceObjectPropertyReference reference) {
        BacnetObject target = deviceObject.findObject(reference.objectIdentifier());
        if (target == null) {
            return Optional.empty();
        }
        try {
            return target.readPropertyValues(reference.propertyIdentifier(), reference.propertyArrayIndex())
                    .stream()
                    .findFirst();
        } catch (ServiceException e) {
            return Optional.empty();
        }
    }

    /**
     * Detects changes between monitor passes, and drops expired subscriptions, for one object. A
     * lifetime is in seconds, and 0 means the subscription never expires. For example, with
     * lifetime 60 and subscribedAtMillis 1_000_000, the subscription is kept at 1_060_000 because
     * 60_000 is not greater than 60_000. It is removed at 1_060_001. Removal uses the iterator, so
     * the list can shrink during the loop.
     */
    private void checkCovDelta(final BacnetObject object, final Instant now) {
        List<CovSubscription> subscriptions = covSubscriptions.get(object.objectIdentifier());
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }
        long nowMillis = now.toEpochMilli();
        var it = subscriptions.iterator();
        while (it.hasNext()) {
            var subscription = it.next();
            // Also checked in sendCovNotification, which clamps the remaining time at zero. Here
            // an expired subscription is removed before any read is done for it.
            if (subscription.lifetime() > 0
                    && (nowMillis - subscription.subscribedAtMillis()) > subscription.lifetime() * 1000L) {
                it.remove();
                log.debug("COV subscription expired for {} {}",
                        object.objectIdentifier(),
                        subscription.monitoredPropertyIdentifier());
                continue;
            }
            byte[] current;
            try {
                // An unreadable property is skipped for this pass only. The subscription stays and
                // is tried again on the next tick.
                current = object.readProperty(subscription.monitoredPropertyIdentifier());
            } catch (ServiceException e) {
                continue;
            }
            // The read value becomes the new baseline whether or not a notification follows. The
            // increment test therefore compares this tick with the previous tick, not with the
            // last value sent.
            byte[] previous = lastCovValues.put(covKey(object.objectIdentifier(), subscription), current);
            // With no baseline, for example when the read at subscription time failed, this tick
            // only records one. Identical encodings mean nothing changed.
            if (previous == null || java.util.Arrays.equals(previous, current)) {
                continue;
            }
            // Bytes that differ but move less than the increment produce no notification. A
            // non-REAL value, or a subscription without an increment, passes on any change.
            if (!exceedsIncrement(previous, current, subscription.covIncrement())) {
                continue;
            }
            try {
                // A failure while encoding or sending is logged, and the loop goes on with the
                // object's other subscribers.
                sendCovNotification(subscription, object, nowMillis, current);
            } catch (RuntimeException e) {
                log.warn("COV notification to {} failed for {} {}",
                        subscription.subscriberAddress(),
                        object.objectIdentifier(),
                        subscription.monitoredPropertyIdentifier(),
                        e);
            }
        }
    }

    /** One last-notified value per subscription: object, property, subscriber and its process. */
    private static String covKey(final ObjectIdentifier objectIdentifier, final CovSubscription subscription) {
        // Because the address and the process identifier are part of the key, two subscribers
        // watching one property keep separate baselines. A renewal from the same subscriber for
        // the same property builds the same key and so reuses the entry.
        return objectIdentifier + "/" + subscription.monitoredPropertyIdentifier()
                + "/" + subscription.subscriberAddress() + "/" + subscription.subscriberProcessIdentifier();
    }

    /**
     * Decides whether a change is large enough to report. With no increment, any change counts.
     * Otherwise both encodings are decoded as REAL and compared. For example, previous 20.0,
     * current 20.4 and increment 0.5 give a delta of 0.4, so false. A current value of 20.5 gives
     * 0.5, which is at least 0.5, so true. If either decode throws, the change is reported.
     */
    private boolean exceedsIncrement(final byte[] previous, final byte[] current,
            final Optional<Float> increment) {
        if (increment.isEmpty()) {
            return true;
        }
        try {
            float delta = Math.abs(
                    Real.decode(DecodeBuffer.wrap(current)).value()
                            - Real.decode(DecodeBuffer.wrap(previous)).value());
            return delta >= increment.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * The notification names this device as the initiator and the subscriber's process identifier.
     * It carries the monitored property, plus Status_Flags when Present_Value is monitored and
     * Status_Flags can be read.
     */
    private void sendCovNotification(final CovSubscription subscription, final BacnetObject object,
            final long nowMillis, final byte[] currentValue) {
        List<PropertyValue> values = new ArrayList<>();
        values.add(new PropertyValue(subscription.monitoredPropertyIdentifier(), currentValue));
        if (PropertyIdentifier.PRESENT_VALUE.equals(subscription.monitoredPropertyIdentifier())) {
            try {
                values.add(new PropertyValue(PropertyIdentifier.STATUS_FLAGS,
                        object.readProperty(PropertyIdentifier.STATUS_FLAGS)));
            } catch (ServiceException ignored) {
                // STATUS_FLAGS optional for presentValue notifications
            }
        }
        // A lifetime of 0 is reported as 0. Otherwise elapsed milliseconds are divided by 1000
        // with truncation. For example, lifetime 300 and 125_500 ms elapsed give 300 − 125 = 175
        // seconds. A negative result is clamped to 0.
        int remainingSeconds = subscription.lifetime() <= 0
                ? 0
                : (int) Math.max(0, subscription.lifetime()
                        - (nowMillis - subscription.subscribedAtMillis()) / 1000);
        CovNotification notification = new CovNotification(
                subscription.subscriberProcessIdentifier(),
                deviceObject.objectIdentifier(),
                object.objectIdentifier(),
                remainingSeconds,
                values);
        // A confirmed send is asynchronous. This method returns before any reply, and a failure or
        // timeout only reaches the whenComplete log; the notification is not sent again.
        if (subscription.confirmed()) {
            localDevice.sendConfirmedRequest(subscription.subscriberAddress(),
                            ConfirmedServiceChoice.CONFIRMED_COV_NOTIFICATION.number(),
                            Encodings.encode(notification))
                    .whenComplete((response, error) -> {
                        if (error != null) {
                            log.warn("Confirmed COV notification to {} failed",
                                    subscription.subscriberAddress(), error);
                        }
                    });
        } else {
            // An unconfirmed notification is sent once, with no reply expected.
            localDevice.sendUnconfirmedRequest(subscription.subscriberAddress(),
                    UnconfirmedServiceChoice.UNCONFIRMED_COV_NOTIFICATION.number(),
                    Encodings.encode(notification));
        }
    }

    /**
     * Applies the store to trend logs that already exist. Trend logs created later get it through
     * handleCreateObject. A null argument is stored, but the loop then leaves already configured
     * logs unchanged because configureTrendLogPersistence returns early.
     */
    public void setPersistence(
            final io.raldenia.edge.bacnet.persistence.Persistence persistence) {
        this.persistence = persistence;
        for (BacnetObject object : deviceObject.objects()) {
            configureTrendLogPersistence(object);
        }
    }

    private void configureTrendLogPersistence(final BacnetObject object) {
        // Reads the volatile field each time, so setPersistence and handleCreateObject both see
        // the latest store.
        if (persistence == null) {
            return;
        }
        if (object instanceof TrendLogObject trendLog) {
            // The key joins a type prefix and the instance number, for example "trendLog.3". Trend
            // Log and Trend Log Multiple objects with the same instance number therefore get
            // separate keys.
            trendLog.setPersistence(persistence,
                    "trendLog." + trendLog.objectIdentifier().instanceNumber());
        } else if (object instanceof TrendLogMultipleObject trendLogMultiple) {
            trendLogMultiple.setPersistence(persistence,
                    "trendLogMultiple." + trendLogMultiple.objectIdentifier().instanceNumber());
        }
    }

    /**
     * Gives every Schedule object present at construction its calendar lookup and command writer.
     */
    private void attachSchedules() {
        for (BacnetObject object : deviceObject.objects()) {
            if (object instanceof ScheduleObject schedule) {
                attachSchedule(schedule);
            }
        }
    }

    /**
     * Both callbacks point back into this application. Calendar state is resolved at evaluation
     * time, and schedule writes go through the same COV notification path as remote writes.
     */
    private void attachSchedule(final ScheduleObject schedule) {
        schedule.setCalendarResolver(this::resolveCalendar);
        schedule.setCommandWriter(this::writeScheduleCommand);
    }

    /**
     * Every object gets the acknowledgement lookup, because any object's event evaluation may need
     * Ack_Required. Only Event Enrollment objects also get the object lookup used to reach the
     * object they monitor.
     */
    private void attachEventEnrollments() {
        for (BacnetObject object : deviceObject.objects()) {
            object.setAckRequiredResolver(this::resolveAckRequired);
            if (object instanceof EventEnrollmentObject enrollment) {
                attachEventEnrollment(enrollment);
            }
        }
    }

    /**
     * Finds the Notification Class whose object instance equals the given number, and returns its
     * Ack_Required transitions. It returns empty when there is no such object or it is not a
     * Notification Class. This lookup goes by object instance, while findNotificationClass scans
     * each object's Notification_Class value.
     */
    private java.util.Optional<EventTransitionBits> resolveAckRequired(final Long notificationClassId) {
        // intValue keeps the low 32 bits of the long. Numbers inside the int range map unchanged.
        BacnetObject object = deviceObject.findObject(new ObjectIdentifier(
                ObjectType.NOTIFICATION_CLASS.number(),
                notificationClassId.intValue()));
        if (object instanceof NotificationClassObject nc) {
            return java.util.Optional.of(nc.ackRequired());
        }
        return java.util.Optional.empty();
    }

    /**
     * The enrollment resolves its monitored object on each evaluation through
     * deviceObject.findObject, so it follows objects that are created or deleted later.
     */
    private void attachEventEnrollment(final EventEnrollmentObject enrollment) {
        enrollment.setObjectResolver(deviceObject::findObject);
    }

    /**
     * Called after a remote write. It re-evaluates only the enrollments whose reference names
     * exactly the written object and property. The reference's array index is not compared, so a
     * write to any element of the property matches.
     */
    private void evaluateEventEnrollments(final BacnetObject changedObject,
            final PropertyIdentifier propertyIdentifier, final Instant now) {
        for (BacnetObject object : deviceObject.objects()) {
            if (object instanceof EventEnrollmentObject enrollment) {
                DeviceObjectPropertyReference reference = enrollment.objectPropertyReference();
                // A null reference means the enrollment monitors nothing, so it is skipped.
                // Property identifiers are compared by identity with ==.
                if (reference != null
                        && reference.objectIdentifier().equals(changedObject.objectIdentifier())
                        && reference.propertyIdentifier() == propertyIdentifier) {
                    enrollment.evaluate(deviceObject.objectIdentifier(), now)
                            .ifPresent(this::sendEventNotification);
                }
            }
        }
    }

    /**
     * Gives a Schedule the Present_Value of the referenced Calendar. A missing object, or one that
     * is not a Calendar, logs a warning and yields false, the same answer an inactive calendar
     * gives.
     */
    private boolean resolveCalendar(final ObjectIdentifier calendarIdentifier) {
        BacnetObject object = deviceObject.findObject(calendarIdentifier);
        if (object instanceof CalendarObject calendar) {
            return calendar.presentValue();
        }
        log.warn("Schedule calendar reference {} does not resolve to a Calendar object",
                calendarIdentifier);
        return false;
    }

    /**
     * Writes a schedule's current value to each referenced property. The value is encoded once,
     * and the same bytes go to every target. A reference with an array index, a missing target or
     * a failed write is logged and skipped, and the remaining targets are still written. A null or
     * empty list writes nothing.
     */
    private void writeScheduleCommand(final List<ObjectPropertyReference> references,
            final ApplicationValue value, final long priority) {
        if (references == null || references.isEmpty()) {
            return;
        }
        byte[] valueBytes = Encodings.encode(value);
        for (ObjectPropertyReference reference : references) {
            if (reference.propertyArrayIndex().isPresent()) {
                log.warn("Schedule command to {} skips unsupported property array index",
                        reference.objectIdentifier());
                continue;
            }
            BacnetObject target = deviceObject.findObject(reference.objectIdentifier());
            if (target == null) {
                log.warn("Schedule command target {} not found", reference.objectIdentifier());
                continue;
            }
            try {
                // Subscribers hear about schedule-driven changes at once. The next monitor pass
                // also compares this value against its stored baseline.
                target.writeProperty(reference.propertyIdentifier(), valueBytes);
                notifyCovSubscribers(target, reference.propertyIdentifier());
            } catch (io.raldenia.edge.bacnet.exception.ServiceException e) {
                log.warn("Schedule command write to {} failed: {}", reference, e.getMessage());
            }
        }
    }

    /**
     * A Who-Is with no range answers unconditionally. With a range, the bounds are inclusive. For
     * example, instance 1234 answers a range of 1000–2000 and stays silent for 3000–4000. A low
     * limit without a high limit makes orElseThrow throw NoSuchElementException.
     */
    private void handleWhoIs(final Address source, final byte[] parameters) {
        WhoIsRequest request = WhoIsRequest.decode(DecodeBuffer.wrap(parameters));
        int instance = deviceObject.objectIdentifier().instanceNumber();
        if (request.deviceInstanceRangeLowLimit().isPresent()
                && (instance < request.deviceInstanceRangeLowLimit().orElseThrow()
                || instance > request.deviceInstanceRangeHighLimit().orElseThrow())) {
            return;
        }
        // The I-Am carries the device's identifier, maximum APDU length, segmentation support and
        // vendor identifier, each read from the device object at reply time.
        IAmRequest announcement = new IAmRequest(
                deviceObject.objectIdentifier(),
                deviceObject.maxApduLengthAccepted(),
                deviceObject.segmentationSupported(),
                deviceObject.vendorIdentifier());
        log.debug("Responding to Who-Is from {} with I-Am {}", source, announcement);
        // The I-Am goes back to the sender's address only.
        localDevice.sendUnconfirmedRequest(source,
                UnconfirmedServiceChoice.I_AM.number(),
                Encodings.encode(announcement));
    }

    /**
     * Applies the same inclusive instance-range test as Who-Is, then looks for the object by
     * identifier or by name. If no object matches, the device stays silent.
     */
    private void handleWhoHas(final Address source, final byte[] parameters) {
        WhoHasRequest request = WhoHasRequest.decode(DecodeBuffer.wrap(parameters));
        int instance = deviceObject.objectIdentifier().instanceNumber();
        if (request.deviceInstanceRangeLowLimit().isPresent()
                && (instance < request.deviceInstanceRangeLowLimit().orElseThrow()
                || instance > request.deviceInstanceRangeHighLimit().orElseThrow())) {
            return;
        }
        // The switch has no default branch, so the compiler requires both WhoHasObject forms to be
        // covered here.
        BacnetObject object = switch (request.object()) {
            case WhoHasRequest.WhoHasObject.ByIdentifier byId -> deviceObject.findObject(byId.identifier());
            case WhoHasRequest.WhoHasObject.ByName byName -> findObjectByName(byName.name().value());
        };
        if (object == null) {
            return;
        }
        io.raldenia.edge.bacnet.service.unconfirmed.IHaveRequest announcement = new io.raldenia.edge.bacnet.service.unconfirmed.IHaveRequest(
                deviceObject.objectIdentifier(),
                object.objectIdentifier(),
                object.objectName());
        log.debug("Responding to Who-Has from {} with I-Have {}", source, announcement);
        // The I-Have is sent to the global broadcast address, not to the sender.
        localDevice.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST,
                UnconfirmedServiceChoice.I_HAVE.number(),
                Encodings.encode(announcement));
    }

    /**
     * Exact, case-sensitive comparison. When several objects share a name, the first in the
     * device's iteration order wins. Returns null when none match.
     */
    private BacnetObject findObjectByName(final String name) {
        for (BacnetObject object : deviceObject.objects()) {
            if (object.objectName().equals(name)) {
                return object;
            }
        }
        return null;
    }

    /**
     * The date and time received are applied as local wall-clock time, with no zone conversion.
     */
    private void handleTimeSynchronization(final Address source, final byte[] parameters) {
        TimeSynchronizationRequest request = TimeSynchronizationRequest
                .decode(DecodeBuffer.wrap(parameters));
        LocalDateTime localDateTime = LocalDateTime.of(
                request.dateTime().date().toLocalDate(),
                request.dateTime().time().toLocalTime());
        deviceObject.synchronizeClock(localDateTime);
        log.debug("Synchronized local clock to {} from {}", localDateTime, source);
    }

    /**
     * The received time is read as UTC and converted to the JVM default zone before the clock is
     * set. For example, 12:00 UTC in a zone at +02:00 at that instant sets 14:00 local.
     */
    private void handleUTCTimeSynchronization(final Address source, final byte[] parameters) {
        UTCTimeSynchronizationRequest request = UTCTimeSynchronizationRequest
                .decode(DecodeBuffer.wrap(parameters));
        LocalDateTime utcDateTime = LocalDateTime.of(
                request.dateTime().date().toLocalDate(),
                request.dateTime().time().toLocalTime());
        LocalDateTime localDateTime = utcDateTime.atZone(ZoneOffset.UTC)
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime();
        deviceObject.synchronizeClock(localDateTime);
        log.debug("Synchronized local clock to {} (UTC {}) from {}", localDateTime, utcDateTime, source);
    }

    /**
     * Hands the enable/disable choice, duration and optional password to the LocalDevice. Any
     * ServiceException it raises propagates as the error reply. With no exception, no
     * acknowledgement body is returned.
     */
    private java.util.Optional<byte[]> handleDeviceCommunicationControl(final Address source,
            final byte[] parameters) throws ServiceException {
        DeviceCommunicationControlRequest request = DeviceCommunicationControlRequest
                .decode(DecodeBuffer.wrap(parameters));
        // Only whether a password is present is logged, so its value never reaches the logs.
        log.debug("DeviceCommunicationControl from {}: enableDisable={}, timeDuration={}, password={}",
                source,
                request.enableDisable(),
                request.timeDuration(),
                request.password().isPresent() ? "<present>" : "<absent>");
        localDevice.setCommunicationControl(request.enableDisable(),
                request.timeDuration(),
                request.password());
        return java.util.Optional.empty();
    }

    /**
     * Applies the reinitialize state to the device, then runs the backup or restore step that
     * belongs to START_BACKUP or START_RESTORE, then sends restart notifications. Because the
     * notifications are built last, they read the device properties after the state change.
     */
    private java.util.Optional<byte[]> handleReinitializeDevice(final Address source,
            final byte[] parameters) throws ServiceException {
        ReinitializeDeviceRequest request = ReinitializeDeviceRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.info("ReinitializeDevice from {}: state={}, password={}",
                source,
                request.reinitializedState(),
                request.password().isPresent() ? "<present>" : "<absent>");
        deviceObject.reinitialize(request.reinitializedState());
        if (request.reinitializedState() == ReinitializedStateOfDevice.START_BACKUP) {
            deviceObject.backup();
        } else if (request.reinitializedState() == ReinitializedStateOfDevice.START_RESTORE) {
            deviceObject.restore();
        }
        sendRestartNotifications();
        return java.util.Optional.empty();
    }

    /**
     * Sends an unconfirmed COV notification to every restart-notification recipient that has an
     * address. The notification reports the device about itself using its {@code DeviceObject}
     * identifier, including the system-status, restart-time and restart-reason properties.
     */
    public void sendRestartNotifications() {
        // With no recipients, the three device properties are not read at all.
        if (deviceObject.restartNotificationRecipients().isEmpty()) {
            return;
        }
        // A property the device cannot read is sent as an empty value, because readDeviceProperty
        // turns the error into zero bytes.
        List<PropertyValue> values = List.of(
                new PropertyValue(PropertyIdentifier.SYSTEM_STATUS,
                        readDeviceProperty(PropertyIdentifier.SYSTEM_STATUS)),
                new PropertyValue(PropertyIdentifier.TIME_OF_DEVICE_RESTART,
                        readDeviceProperty(PropertyIdentifier.TIME_OF_DEVICE_RESTART)),
                new PropertyValue(PropertyIdentifier.LAST_RESTART_REASON,
                        readDeviceProperty(PropertyIdentifier.LAST_RESTART_REASON)));
        // Process identifier 0 and time remaining 0. The device is both the initiating device and
        // the monitored object.
        CovNotification notification = new CovNotification(0,
                deviceObject.objectIdentifier(),
                deviceObject.objectIdentifier(),
                0,
                values);
        for (Destination destination : deviceObject.restartNotificationRecipients()) {
            // Recipients given as a device identifier have no address here, so they are skipped.
            Address recipientAddress = resolveRecipient(destination.recipient());
            if (recipientAddress == null) {
                continue;
            }
            localDevice.sendUnconfirmedRequest(recipientAddress,
                    UnconfirmedServiceChoice.UNCONFIRMED_COV_NOTIFICATION.number(),
                    Encodings.encode(notification));
        }
    }

    /**
     * A read error gives an empty byte array, so one missing property does not stop the whole
     * restart notification.
     */
    private byte[] readDeviceProperty(final PropertyIdentifier propertyIdentifier) {
        try {
            return deviceObject.readProperty(propertyIdentifier);
        } catch (ServiceException e) {
            return new byte[0];
        }
    }

    /**
     * Subscribes to Present_Value with no increment. If confirmed is missing, false is used. If
     * lifetime is missing, 0 is used, which means no expiry. The request is a cancellation only
     * when both fields are absent. For example, a request with only lifetime 600 creates an
     * unconfirmed subscription for 600 s. One with only confirmed true never expires.
     */
    private java.util.Optional<byte[]> handleSubscribeCOV(final Address source,
            final byte[] parameters) throws ServiceException {
        SubscribeCOVRequest request = SubscribeCOVRequest.decode(DecodeBuffer.wrap(parameters));
        addCovSubscription(source,
                request.monitoredObjectIdentifier(),
                PropertyIdentifier.PRESENT_VALUE,
                java.util.Optional.empty(),
                request.issueConfirmedNotifications().orElse(false),
                request.lifetime().orElse(0),
                request.subscriberProcessIdentifier(),
                request.issueConfirmedNotifications().isEmpty() && request.lifetime().isEmpty());
        return java.util.Optional.empty();
    }

    /**
     * Works like handleSubscribeCOV, but the property and the optional COV increment come from the
     * request.
     */
    private java.util.Optional<byte[]> handleSubscribeCOVProperty(final Address source,
            final byte[] parameters) throws ServiceException {
        SubscribeCOVPropertyRequest request = SubscribeCOVPropertyRequest
                .decode(DecodeBuffer.wrap(parameters));
        addCovSubscription(source,
                request.monitoredObjectIdentifier(),
                request.monitoredPropertyIdentifier(),
                request.covIncrement(),
                request.issueConfirmedNotifications().orElse(false),
                request.lifetime().orElse(0),
                request.subscriberProcessIdentifier(),
                request.issueConfirmedNotifications().isEmpty() && request.lifetime().isEmpty());
        return java.util.Optional.empty();
    }

    /**
     * All references share the request's confirmed flag, lifetime, process identifier and
     * cancellation status. Each object/property pair becomes its own subscription without an
     * increment, so any change is reported.
     */
    private java.util.Optional<byte[]> handleSubscribeCOVPropertyMultiple(final Address source,
            final byte[] parameters) throws ServiceException {
        SubscribeCOVPropertyMultipleRequest request = SubscribeCOVPropertyMultipleRequest
                .decode(DecodeBuffer.wrap(parameters));
        boolean confirmed = request.issueConfirmedNotifications().map(BacnetBoolean::value).orElse(false);
        // The lifetime and process identifier are unsigned values narrowed with an int cast.
        int lifetime = request.lifetime().map(u -> (int) u.value()).orElse(0);
        int processId = (int) request.subscriberProcessIdentifier().value();
        boolean cancellation = request.issueConfirmedNotifications().isEmpty() && request.lifetime().isEmpty();
        // Subscriptions are added one by one. An unknown object in a later specification throws
        // after earlier ones have already been added.
        for (CovSubscriptionSpecification spec : request.listOfCovSubscriptionSpecifications()) {
            for (PropertyReference ref : spec.listOfCovReferences()) {
                addCovSubscription(source, spec.monitoredObject(), ref.propertyIdentifier(),
                        java.util.Optional.empty(), confirmed, lifetime, processId, cancellation);
            }
        }
        return java.util.Optional.empty();
    }

    /**
     * Fails with UNKNOWN_OBJECT before anything changes if the object does not exist. A
     * subscription is identified by subscriber address, process identifier and property. An
     * existing match is removed first, so a renewal restarts its lifetime clock from now.
     * Cancelling a subscription that does not exist returns quietly.
     */
    private void addCovSubscription(final Address source, final ObjectIdentifier objectIdentifier,
            final PropertyIdentifier propertyIdentifier, final java.util.Optional<Float> covIncrement,
            final boolean confirmed, final int lifetime,
            final int subscriberProcessIdentifier, final boolean cancellation) throws ServiceException {
        BacnetObject object = deviceObject.findObject(objectIdentifier);
        if (object == null) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.OBJECT,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.UNKNOWN_OBJECT,
                    "Unknown object: " + objectIdentifier);
        }
        List<CovSubscription> subscriptions = covSubscriptions.computeIfAbsent(objectIdentifier, k -> new ArrayList<>());
        // A renewal replaces the subscriber's earlier subscription; a cancellation only removes it.
        subscriptions.removeIf(s -> s.subscriberAddress().equals(source)
                && s.subscriberProcessIdentifier() == subscriberProcessIdentifier
                && s.monitoredPropertyIdentifier().equals(propertyIdentifier));
        if (cancellation) {
            return;
        }
        // subscribedAtMillis comes from the same device clock the monitor passes use, so expiry
        // and remaining-time arithmetic share one time base.
        CovSubscription subscription = new CovSubscription(source, subscriberProcessIdentifier, confirmed, lifetime,
                        propertyIdentifier, covIncrement, deviceObject.clock().millis());
        subscriptions.add(subscription);
        // The value at subscription is what the first change is measured against.
        try {
            lastCovValues.put(covKey(objectIdentifier, subscription), object.readProperty(propertyIdentifier));
        } catch (ServiceException e) {
            // Not readable: nothing to measure against.
        }
        log.debug("Added COV subscription for {} {} from {} (confirmed={}, lifetime={})",
                objectIdentifier, propertyIdentifier, source, confirmed, lifetime);
    }

    /**
     * Gathers the event summary of every object that has one. It keeps only those matching the
     * notification class when the request names one. All matches go into a single acknowledgement
     * whose more-events flag is false.
     */
    private java.util.Optional<byte[]> handleGetEventInformation(final Address source,
            final byte[] parameters) {
        GetEventInformationRequest request = GetEventInformationRequest
                .decode(DecodeBuffer.wrap(parameters));
        List<EventSummary> summaries = new ArrayList<>();
        for (BacnetObject object : deviceObject.objects()) {
            java.util.Optional<EventSummary> summary = object.eventSummary();
            if (summary.isEmpty()) {
                continue;
            }
            // With no notification class in the request, every object with a summary is included.
            if (request.notificationClass().isPresent()
                    && summary.get().notificationClass() != request.notificationClass().orElseThrow()) {
                continue;
            }
            summaries.add(summary.get());
        }
        GetEventInformationAck ack = new GetEventInformationAck(summaries, false);
        return java.util.Optional.of(Encodings.encode(ack));
    }

    /**
     * Lists objects that either have an event summary or are not in NORMAL state. Type, class and
     * priority come from the summary when there is one, otherwise from the object. For example, an
     * object in HIGH_LIMIT with no summary reports its own eventType, notificationClass and
     * eventPriority. The state always comes from the object.
     */
    private java.util.Optional<byte[]> handleGetAlarmSummary(final Address source,
            final byte[] parameters) {
        List<AlarmSummary> alarms = new ArrayList<>();
        for (BacnetObject object : deviceObject.objects()) {
            // An object in NORMAL with no summary is left out. An object in NORMAL that has a
            // summary is still listed.
            if (object.eventSummary().isEmpty() && object.eventState() == EventState.NORMAL) {
                continue;
            }
            EventState alarmState = object.eventState();
            EventType eventType = object.eventSummary().map(EventSummary::eventType)
                    .orElseGet(object::eventType);
            long notificationClass = object.eventSummary().map(EventSummary::notificationClass)
                    .orElseGet(object::notificationClass);
            long priority = object.eventSummary().map(EventSummary::priority)
                    .orElseGet(object::eventPriority);
            alarms.add(new AlarmSummary(object.objectIdentifier(), alarmState,
                    notificationClass, priority, eventType));
        }
        GetAlarmSummaryAck ack = new GetAlarmSummaryAck(alarms);
        return java.util.Optional.of(Encodings.encode(ack));
    }

    /**
     * Uses the same selection and field sources as handleGetAlarmSummary, then applies each filter
     * the request carries. An object must pass every filter present to be listed. The result goes
     * in one acknowledgement with more-events false.
     */
    private java.util.Optional<byte[]> handleGetEnrollmentSummary(final Address source,
            final byte[] parameters) {
        GetEnrollmentSummaryRequest request = GetEnrollmentSummaryRequest
                .decode(DecodeBuffer.wrap(parameters));
        List<EnrollmentSummary> enrollments = new ArrayList<>();
        for (BacnetObject object : deviceObject.objects()) {
            if (object.eventSummary().isEmpty() && object.eventState() == EventState.NORMAL) {
                continue;
            }
            EventState eventState = object.eventState();
            EventType eventType = object.eventSummary().map(EventSummary::eventType)
                    .orElseGet(object::eventType);
            long notificationClass = object.eventSummary().map(EventSummary::notificationClass)
                    .orElseGet(object::notificationClass);
            long priority = object.eventSummary().map(EventSummary::priority)
                    .orElseGet(object::eventPriority);
            if (request.eventStateFilter().isPresent()
                    && request.eventStateFilter().orElseThrow() != eventState) {
                continue;
            }
            if (request.eventTypeFilter().isPresent()
                    && request.eventTypeFilter().orElseThrow() != eventType) {
                continue;
            }
            if (request.notificationClassFilter().isPresent()
                    && request.notificationClassFilter().orElseThrow() != notificationClass) {
                continue;
            }
            // The priority bounds are inclusive. For example, a range of 1–100 keeps priority 100
            // and drops 101.
            if (request.priorityFilter().isPresent()) {
                PriorityFilter range = request.priorityFilter().orElseThrow();
                if (priority < range.min() || priority > range.max()) {
                    continue;
                }
            }
            enrollments.add(new EnrollmentSummary(object.objectIdentifier(), eventType, eventState,
                    priority, notificationClass));
        }
        GetEnrollmentSummaryAck ack = new GetEnrollmentSummaryAck(enrollments, false);
        return java.util.Optional.of(Encodings.encode(ack));
    }

    /**
     * Fails with UNKNOWN_OBJECT when the object is absent. No notification is sent here. The
     * object itself records the acknowledgement.
     */
    private java.util.Optional<byte[]> handleAcknowledgeAlarm(final Address source,
            final byte[] parameters) throws ServiceException {
        AcknowledgeAlarmRequest request = AcknowledgeAlarmRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("AcknowledgeAlarm from {}: object={} state={} source='{}'",
                source,
                request.eventObjectIdentifier(),
                request.eventStateAcknowledged(),
                request.acknowledgmentSource());
        BacnetObject object = deviceObject.findObject(request.eventObjectIdentifier());
        if (object == null) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.OBJECT,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.UNKNOWN_OBJECT,
                    "No such object: " + request.eventObjectIdentifier());
        }
        // Event Enrollment objects receive only the acknowledged state. Other objects also receive
        // the request's timestamp.
        if (object instanceof EventEnrollmentObject enrollment) {
            enrollment.acknowledge(request.eventStateAcknowledged());
        } else {
            object.acknowledgeAlarm(request.eventStateAcknowledged(), request.timestamp());
        }
        return java.util.Optional.empty();
    }

    /**
     * An event notification from another device is logged and acknowledged with no body. Nothing
     * is stored or forwarded.
     */
    private java.util.Optional<byte[]> handleConfirmedEventNotification(final Address source,
            final byte[] parameters) {
        EventNotification notification = EventNotification
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("ConfirmedEventNotification from {}: object={} eventType={} toState={}",
                source,
                notification.eventObjectIdentifier(),
                notification.eventType(),
                notification.toState());
        return java.util.Optional.empty();
    }

    /**
     * After logging, the notification is passed to every Notification Forwarder object, together
     * with the sender's address and network number.
     */
    private void handleUnconfirmedEventNotification(final Address source, final byte[] parameters) {
        EventNotification notification = EventNotification
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("UnconfirmedEventNotification from {}: object={} eventType={} toState={}",
                source,
                notification.eventObjectIdentifier(),
                notification.eventType(),
                notification.toState());
        for (BacnetObject object : deviceObject.objects()) {
            if (object instanceof NotificationForwarderObject forwarder) {
                forwarder.forward(localDevice, source, source.networkNumber(), false, notification);
            }
        }
    }

    /**
     * Checks run in order. A missing object gives UNKNOWN_OBJECT. Then the object must be a File,
     * record access is rejected, and a negative start is rejected. Only stream access is served.
     */
    private java.util.Optional<byte[]> handleAtomicReadFile(final Address source,
            final byte[] parameters) throws ServiceException {
        AtomicReadFileRequest request = AtomicReadFileRequest
                .decode(DecodeBuffer.wrap(parameters));
        BacnetObject object = requireObject(request.fileIdentifier());
        if (!(object instanceof FileObject file)) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OTHER,
                    "Object is not a File object: " + request.fileIdentifier());
        }
        if (file.fileAccessMethod() == FileAccessMethod.RECORD_ACCESS) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OTHER,
                    "Record access not supported for file: " + request.fileIdentifier());
        }
        if (request.fileStartPosition() < 0) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OTHER,
                    "Negative file start position not allowed for read: " + request.fileStartPosition());
        }
        // The requested count is clamped to Integer.MAX_VALUE before the cast, so a larger count
        // cannot wrap into a negative int.
        byte[] data = file.read(request.fileStartPosition(),
                (int) Math.min(request.requestedOctetCount(), Integer.MAX_VALUE));
        // End of file is decided from the bytes actually returned, not the count requested. For
        // example, with size 100 and start 80, 20 returned bytes give 100 >= 100, so true. 10
        // returned bytes give 90, so false.
        boolean endOfFile = request.fileStartPosition() + data.length >= file.size();
        AtomicReadFileAck ack = new AtomicReadFileAck(endOfFile, request.fileStartPosition(), data);
        return java.util.Optional.of(Encodings.encode(ack));
    }

    /**
     * Runs the same object, type and access-method checks as the read handler, plus a read-only
     * check. The start position goes unchanged to FileObject.write. The acknowledgement carries
     * the position that write returns.
     */
    private java.util.Optional<byte[]> handleAtomicWriteFile(final Address source,
            final byte[] parameters) throws ServiceException {
        AtomicWriteFileRequest request = AtomicWriteFileRequest
                .decode(DecodeBuffer.wrap(parameters));
        BacnetObject object = requireObject(request.fileIdentifier());
        if (!(object instanceof FileObject file)) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OTHER,
                    "Object is not a File object: " + request.fileIdentifier());
        }
        if (file.fileAccessMethod() == FileAccessMethod.RECORD_ACCESS) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OTHER,
                    "Record access not supported for file: " + request.fileIdentifier());
        }
        if (file.readOnly()) {
            throw new ServiceException(ErrorClass.SERVICES, ErrorCode.FILE_ACCESS_DENIED,
                    "File is read-only: " + request.fileIdentifier());
        }
        long nextPosition = file.write(request.fileStartPosition(), request.fileData());
        return java.util.Optional.of(Encodings.encode(new AtomicWriteFileAck(nextPosition)));
    }

    /**
     * Uses the identifier the request gives. Otherwise it takes the device's next instance number
     * for the type. Creation fails if that identifier is already taken, or if the factory does not
     * support the type.
     */
    private java.util.Optional<byte[]> handleCreateObject(final Address source,
            final byte[] parameters) throws ServiceException {
        CreateObjectRequest request = CreateObjectRequest.decode(DecodeBuffer.wrap(parameters));
        io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier requestedId = request.objectIdentifier()
                .orElseGet(() -> new io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier(
                        request.objectType().number(),
                        deviceObject.nextInstanceNumber(request.objectType())));
        if (deviceObject.findObject(requestedId) != null) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.OBJECT,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OTHER,
                    "Object identifier already exists: " + requestedId);
        }
        BacnetObject object;
        try {
            object = io.raldenia.edge.bacnet.obj.ObjectFactory.create(
                    request.objectType(),
                    requestedId.instanceNumber(),
                    null);
        } catch (UnsupportedOperationException e) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OTHER,
                    "Object type not supported for creation: " + request.objectType());
        }
        // Initial properties are written in request order, before the object is added to the
        // device. The first failing write aborts creation, so a partly initialised object never
        // becomes visible. The error class and code are kept, and the message names the property.
        for (PropertyValue propertyValue : request.listOfInitialPropertyValues()) {
            try {
                object.writeProperty(propertyValue.propertyIdentifier(), propertyValue.value());
            } catch (io.raldenia.edge.bacnet.exception.ServiceException e) {
                throw new io.raldenia.edge.bacnet.exception.ServiceException(
                        e.errorClass(),
                        e.errorCode(),
                        "Cannot set property " + propertyValue.propertyIdentifier() + " during create");
            }
        }
        // Once added, the object gets the same wiring objects present at construction get:
        // acknowledgement lookup, trend-log persistence, schedule callbacks and enrollment lookup.
        deviceObject.addObject(object);
        object.setAckRequiredResolver(this::resolveAckRequired);
        configureTrendLogPersistence(object);
        if (object instanceof ScheduleObject schedule) {
            attachSchedule(schedule);
        }
        if (object instanceof EventEnrollmentObject enrollment) {
            attachEventEnrollment(enrollment);
        }
        log.info("Created object {} from {}", object.objectIdentifier(), source);
        // The acknowledgement carries the identifier actually used, which matters when the
        // instance number was chosen here.
        return java.util.Optional.of(Encodings.encode(new CreateObjectAck(object.objectIdentifier())));
    }

    /**
     * A missing object gives UNKNOWN_OBJECT. If the device refuses the removal, the reply is
     * OTHER.
     */
    private java.util.Optional<byte[]> handleDeleteObject(final Address source,
            final byte[] parameters) throws ServiceException {
        DeleteObjectRequest request = DeleteObjectRequest.decode(DecodeBuffer.wrap(parameters));
        BacnetObject object = deviceObject.findObject(request.objectIdentifier());
        if (object == null) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.OBJECT,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.UNKNOWN_OBJECT,
                    "Unknown object: " + request.objectIdentifier());
        }
        if (!deviceObject.removeObject(object)) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.OBJECT,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OTHER,
                    "Cannot delete object: " + request.objectIdentifier());
        }
        log.info("Deleted object {} from {}", object.objectIdentifier(), source);
        return java.util.Optional.empty();
    }

    /**
     * The acknowledgement echoes the requested identifier, property and array index around the
     * encoded value. Read errors propagate as the service error.
     */
    private java.util.Optional<byte[]> handleReadProperty(final Address source,
            final byte[] parameters) throws ServiceException {
        ReadPropertyRequest request = ReadPropertyRequest.decode(DecodeBuffer.wrap(parameters));
        BacnetObject object = requireObject(request.objectIdentifier());
        byte[] valueBytes = object.readProperty(request.propertyIdentifier(),
                request.propertyArrayIndex());
        ReadPropertyAck ack = new ReadPropertyAck(
                request.objectIdentifier(),
                request.propertyIdentifier(),
                request.propertyArrayIndex(),
                valueBytes);
        return java.util.Optional.of(Encodings.encode(ack));
    }

    /**
     * With no range in the request, null is passed and readRange decides what to return. The
     * result items are encoded as a sequence into their own buffer, and the acknowledgement
     * carries those bytes with the result flags, item count and first sequence number.
     */
    private java.util.Optional<byte[]> handleReadRange(final Address source,
            final byte[] parameters) throws ServiceException {
        ReadRangeRequest request = ReadRangeRequest.decode(DecodeBuffer.wrap(parameters));
        BacnetObject object = requireObject(request.objectIdentifier());
        ReadRangeResult result = object.readRange(request.propertyIdentifier(), request.range().orElse(null));
        io.raldenia.edge.bacnet.type.EncodeBuffer itemBuffer = new io.raldenia.edge.bacnet.type.EncodeBuffer();
        io.raldenia.edge.bacnet.type.constructed.SequenceOf.encode(itemBuffer, result.items());
        ReadRangeAck ack = new ReadRangeAck(
                request.objectIdentifier(),
                request.propertyIdentifier(),
                request.propertyArrayIndex(),
                result.resultFlags(),
                result.itemCount(),
                itemBuffer.toByteArray(),
                result.firstSequenceNumber());
        return java.util.Optional.of(Encodings.encode(ack));
    }

    /**
     * Builds the whole response directly in one buffer, with an access result per specification. A
     * failure for one object or property becomes an error entry in place, and the rest of the
     * request is still answered.
     */
    private java.util.Optional<byte[]> handleReadPropertyMultiple(final Address source,
            final byte[] parameters) {
        ReadPropertyMultipleRequest request = ReadPropertyMultipleRequest
                .decode(DecodeBuffer.wrap(parameters));
        // Only the starting capacity, for example 48 bytes for three specifications.
        int estimate = request.listOfReadAccessSpecs().size() * 16;
        EncodeBuffer out = new EncodeBuffer(estimate);
        for (var spec : request.listOfReadAccessSpecs()) {
            BacnetObject object = deviceObject.findObject(spec.objectIdentifier());
            io.raldenia.edge.bacnet.service.confirmed.ReadAccessResult.encodeHeader(out, spec.objectIdentifier());
            // An unknown object still gets its access-result header and footer. Inside, a single
            // UNKNOWN_OBJECT error is recorded against Object_Identifier, and the object's
            // property references are skipped.
            if (object == null) {
                io.raldenia.edge.bacnet.service.confirmed.ReadResult.encodePrefix(out,
                        PropertyIdentifier.OBJECT_IDENTIFIER, java.util.Optional.empty());
                io.raldenia.edge.bacnet.service.confirmed.ReadResult.encodeError(out,
                        new BacnetError(ErrorClass.OBJECT, ErrorCode.UNKNOWN_OBJECT));
                io.raldenia.edge.bacnet.service.confirmed.ReadAccessResult.encodeFooter(out);
                continue;
            }
            for (io.raldenia.edge.bacnet.service.confirmed.PropertyReference ref : spec.listOfPropertyReferences()) {
                // Marks the buffer before the prefix so the ALL case can take its own prefix back
                // out.
                int prefixMark = out.size();
                io.raldenia.edge.bacnet.service.confirmed.ReadResult.encodePrefix(out,
                        ref.propertyIdentifier(), ref.propertyArrayIndex());
                if (ref.propertyIdentifier() == PropertyIdentifier.ALL) {
                    // ALL combined with an array index is answered with INVALID_ARRAY_INDEX under
                    // the prefix already written.
                    if (ref.propertyArrayIndex().isPresent()) {
                        io.raldenia.edge.bacnet.service.confirmed.ReadResult.encodeError(out,
                                new BacnetError(ErrorClass.PROPERTY, ErrorCode.INVALID_ARRAY_INDEX));
                        continue;
                    }
                    // ALL is answered by the entries of every property, without an entry of its own.
                    out.truncate(prefixMark);
                    for (java.util.Map.Entry<PropertyIdentifier, byte[]> entry :
                            object.readAllProperties().entrySet()) {
                        io.raldenia.edge.bacnet.service.confirmed.ReadResult.encodePrefix(out,
                                entry.getKey(), java.util.Optional.empty());
                        io.raldenia.edge.bacnet.service.confirmed.ReadResult.writeValueOpeningTag(out);
                        out.writeBytes(entry.getValue());
                        io.raldenia.edge.bacnet.service.confirmed.ReadResult.writeValueClosingTag(out);
                    }
                    continue;
                }
                // Marks the buffer after the prefix. If the read fails part way, truncating to
                // here removes the opening tag and any partial value but keeps the prefix, so the
                // error entry sits under the right property.
                int mark = out.size();
                try {
                    io.raldenia.edge.bacnet.service.confirmed.ReadResult.writeValueOpeningTag(out);
                    object.writePropertyValue(ref.propertyIdentifier(), ref.propertyArrayIndex(), out);
                    io.raldenia.edge.bacnet.service.confirmed.ReadResult.writeValueClosingTag(out);
                } catch (ServiceException e) {
                    out.truncate(mark);
                    io.raldenia.edge.bacnet.service.confirmed.ReadResult.encodeError(out,
                            new BacnetError(e.errorClass(), e.errorCode()));
                }
            }
            io.raldenia.edge.bacnet.service.confirmed.ReadAccessResult.encodeFooter(out);
        }
        return java.util.Optional.of(out.toByteArray());
    }

    /**
     * Order matters. The write comes first, and if it fails, the exception stops everything before
     * any notification. Then come COV subscribers of the property, the object's own event
     * evaluation, and enrollments that monitor this property. A successful write returns no body.
     */
    private java.util.Optional<byte[]> handleWriteProperty(final Address source,
            final byte[] parameters) throws ServiceException {
        WritePropertyRequest request = WritePropertyRequest.decode(DecodeBuffer.wrap(parameters));
        BacnetObject object = requireObject(request.objectIdentifier());
        object.writeProperty(request.propertyIdentifier(),
                request.propertyArrayIndex(),
                request.priority(),
                request.propertyValue());
        notifyCovSubscribers(object, request.propertyIdentifier());
        Instant now = deviceObject.clock().instant();
        object.evaluate(deviceObject.objectIdentifier(), now)
                .ifPresent(this::sendEventNotification);
        evaluateEventEnrollments(object, request.propertyIdentifier(), now);
        return java.util.Optional.empty();
    }

    /**
     * Each property write is followed at once by its COV and event steps. The first missing object
     * or failed write throws, and earlier writes in the request stay applied and notified.
     */
    private java.util.Optional<byte[]> handleWritePropertyMultiple(final Address source,
            final byte[] parameters) throws ServiceException {
        WritePropertyMultipleRequest request = WritePropertyMultipleRequest
                .decode(DecodeBuffer.wrap(parameters));
        for (WriteAccessSpecification accessSpec : request.listOfWriteAccessSpecs()) {
            BacnetObject object = requireObject(accessSpec.objectIdentifier());
            for (WritePropertySpecification writeSpec : accessSpec.listOfPropertyWriteSpecs()) {
                object.writeProperty(writeSpec.propertyIdentifier(),
                        writeSpec.propertyArrayIndex(),
                        writeSpec.priority(),
                        writeSpec.propertyValue());
                notifyCovSubscribers(object, writeSpec.propertyIdentifier());
                // Sampled again for each property, so later writes in a long request are evaluated
                // at their own time.
                Instant now = deviceObject.clock().instant();
                object.evaluate(deviceObject.objectIdentifier(), now)
                        .ifPresent(this::sendEventNotification);
                evaluateEventEnrollments(object, writeSpec.propertyIdentifier(), now);
            }
        }
        return java.util.Optional.empty();
    }

    /**
     * Resolves the identifier or fails with UNKNOWN_OBJECT, the error shared by most single-object
     * handlers.
     */
    private BacnetObject requireObject(final ObjectIdentifier objectIdentifier)
            throws ServiceException {
        BacnetObject object = deviceObject.findObject(objectIdentifier);
        if (object == null) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.OBJECT,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.UNKNOWN_OBJECT,
                    "No such object: " + objectIdentifier);
        }
        return object;
    }

    /**
     * Notifies the subscribers of one written property. The property is read once and the same
     * value goes to every matching subscriber. There is no byte comparison here, so a subscriber
     * without an increment is notified even when the write left the value unchanged. An unreadable
     * property sends nothing.
     */
    private void notifyCovSubscribers(final BacnetObject object,
            final PropertyIdentifier propertyIdentifier) {
        List<CovSubscription> subscriptions = covSubscriptions.get(object.objectIdentifier());
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }
        long nowMillis = deviceObject.clock().millis();
        byte[] currentValue;
        try {
            currentValue = object.readProperty(propertyIdentifier);
        } catch (io.raldenia.edge.bacnet.exception.ServiceException e) {
            return;
        }
        for (CovSubscription subscription : subscriptions) {
            if (!subscription.monitoredPropertyIdentifier().equals(propertyIdentifier)) {
                continue;
            }
            String key = covKey(object.objectIdentifier(), subscription);
            byte[] previous = lastCovValues.get(key);
            // The baseline moves only when a notification is sent, so the increment is measured
            // from the last value reported. For example, with baseline 20.0 and increment 1.0, a
            // write of 20.6 is skipped and leaves 20.0 stored. A later 21.1 differs by 1.1, so it
            // is sent.
            if (previous != null && !exceedsIncrement(previous, currentValue, subscription.covIncrement())) {
                continue;
            }
            lastCovValues.put(key, currentValue);
            try {
                sendCovNotification(subscription, object, nowMillis, currentValue);
            } catch (RuntimeException e) {
                log.warn("COV notification to {} failed for {} {}",
                        subscription.subscriberAddress(),
                        object.objectIdentifier(),
                        propertyIdentifier,
                        e);
            }
        }
    }

    /**
     * Routes an event through the Notification Class whose Notification_Class value matches the
     * event's. If none matches, the event is logged and dropped. Each destination that accepts
     * this kind of transition and has an address gets its own copy.
     */
    private void sendEventNotification(final EventNotification event) {
        NotificationClassObject nc = findNotificationClass(event.notificationClass().value());
        if (nc == null) {
            log.warn("No notification class {} for event from {}",
                    event.notificationClass(),
                    event.eventObjectIdentifier());
            return;
        }
        for (Destination destination : nc.recipientList()) {
            if (!isValidTransition(destination, event.toState())) {
                continue;
            }
            Address recipientAddress = resolveRecipient(destination.recipient());
            if (recipientAddress == null) {
                continue;
            }
            // The per-recipient copy carries the destination's process identifier, the class
            // priority chosen by target state, and the class's Ack_Required setting for that
            // transition. The other fields are copied from the evaluated event.
            EventNotification per = new EventNotification(
                    new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(destination.processIdentifier()),
                    event.initiatingDeviceIdentifier(),
                    event.eventObjectIdentifier(),
                    event.timeStamp(),
                    event.notificationClass(),
                    new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(nc.priority()[priorityIndex(event.toState())]),
                    event.eventType(),
                    event.messageText(),
                    event.notifyType(),
                    java.util.Optional.of(new BacnetBoolean(isAckRequired(nc, event.toState()))),
                    event.fromState(),
                    event.toState(),
                    event.notificationParameters());
            // A confirmed send is asynchronous, and its outcome is only logged; it is not sent
            // again on failure.
            if (destination.issueConfirmedNotifications()) {
                localDevice.sendConfirmedRequest(recipientAddress,
                        ConfirmedServiceChoice.CONFIRMED_EVENT_NOTIFICATION.number(),
                        Encodings.encode(per))
                        .whenComplete((response, error) -> {
                            if (error != null) {
                                log.warn("Confirmed event notification to {} failed",
                                        recipientAddress, error);
                            } else {
                                log.debug("Confirmed event notification to {} acked",
                                        recipientAddress);
                            }
                        });
            } else {
                localDevice.sendUnconfirmedRequest(recipientAddress,
                        UnconfirmedServiceChoice.UNCONFIRMED_EVENT_NOTIFICATION.number(),
                        Encodings.encode(per));
            }
        }
    }

    /**
     * Linear scan that returns the first Notification Class with that number, or null.
     */
    private NotificationClassObject findNotificationClass(final long notificationClassNumber) {
        for (BacnetObject object : deviceObject.objects()) {
            if (object instanceof NotificationClassObject nc
                    && nc.notificationClass() == notificationClassNumber) {
                return nc;
            }
        }
        return null;
    }

    /**
     * Only recipients given as an address resolve. Any other recipient form gives null, and
     * callers skip it.
     */
    private static Address resolveRecipient(final Recipient recipient) {
        if (recipient instanceof Recipient.AddressRecipient addressRecipient) {
            return addressRecipient.address();
        }
        return null;
    }

    /**
     * NORMAL and FAULT map to their own flags. Every other state, such as HIGH_LIMIT or OFFNORMAL,
     * counts as to-offnormal.
     */
    private static boolean isValidTransition(final Destination destination, final EventState toState) {
        if (toState == EventState.NORMAL) {
            return destination.transitions().toNormal();
        } else if (toState == EventState.FAULT) {
            return destination.transitions().toFault();
        } else {
            return destination.transitions().toOffNormal();
        }
    }

    /**
     * Uses the same three-way grouping of states as isValidTransition, applied to the class's
     * Ack_Required bits.
     */
    private static boolean isAckRequired(final NotificationClassObject nc, final EventState toState) {
        if (toState == EventState.NORMAL) {
            return nc.ackRequired().toNormal();
        } else if (toState == EventState.FAULT) {
            return nc.ackRequired().toFault();
        } else {
            return nc.ackRequired().toOffNormal();
        }
    }

    /**
     * Index into the Notification Class priority array: 0 for off-normal, 1 for fault, 2 for
     * normal. For example, an event going to FAULT takes priority()[1].
     */
    private static int priorityIndex(final EventState toState) {
        if (toState == EventState.NORMAL) {
            return 2;
        } else if (toState == EventState.FAULT) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * The request is decoded and logged first, so a malformed request fails in decoding. A
     * well-formed one is always refused with OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED.
     */
    private java.util.Optional<byte[]> handleAddListElement(final Address source,
            final byte[] parameters) throws ServiceException {
        AddListElementRequest request = AddListElementRequest.decode(DecodeBuffer.wrap(parameters));
        log.debug("AddListElement from {} for {} property {} (index={})",
                source,
                request.objectIdentifier(),
                request.propertyIdentifier(),
                request.propertyArrayIndex());
        throw new io.raldenia.edge.bacnet.exception.ServiceException(
                io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                "AddListElement not supported");
    }

    /**
     * Decodes and logs, then always refuses with OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED, as
     * AddListElement does.
     */
    private java.util.Optional<byte[]> handleRemoveListElement(final Address source,
            final byte[] parameters) throws ServiceException {
        RemoveListElementRequest request = RemoveListElementRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("RemoveListElement from {} for {} property {} (index={})",
                source,
                request.objectIdentifier(),
                request.propertyIdentifier(),
                request.propertyArrayIndex());
        throw new io.raldenia.edge.bacnet.exception.ServiceException(
                io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                "RemoveListElement not supported");
    }

    /**
     * The vendor and service numbers are logged, then the request is refused with
     * OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED.
     */
    private java.util.Optional<byte[]> handleConfirmedPrivateTransfer(final Address source,
            final byte[] parameters) throws ServiceException {
        ConfirmedPrivateTransferRequest request = ConfirmedPrivateTransferRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("ConfirmedPrivateTransfer from {} vendorId={} serviceNumber={}",
                source,
                request.vendorId().value(),
                request.serviceNumber().value());
        throw new io.raldenia.edge.bacnet.exception.ServiceException(
                io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                "ConfirmedPrivateTransfer not supported");
    }

    /**
     * The message is logged and acknowledged with no body. Nothing else changes.
     */
    private java.util.Optional<byte[]> handleConfirmedTextMessage(final Address source,
            final byte[] parameters) {
        ConfirmedTextMessageRequest request = ConfirmedTextMessageRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("ConfirmedTextMessage from {} sourceDevice={} priority={} message='{}'",
                source,
                request.textMessageSourceDevice(),
                request.messagePriority(),
                request.message().value());
        return java.util.Optional.empty();
    }

    /**
     * Each of the three virtual-terminal handlers decodes, logs and refuses with the same error.
     */
    private java.util.Optional<byte[]> handleVtOpen(final Address source, final byte[] parameters)
            throws ServiceException {
        VtOpenRequest request = VtOpenRequest.decode(DecodeBuffer.wrap(parameters));
        log.debug("VtOpen from {} class={} session={}",
                source,
                request.vtClass(),
                request.localVTSessionIdentifier());
        throw new io.raldenia.edge.bacnet.exception.ServiceException(
                io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                "Virtual terminal services not supported");
    }

    private java.util.Optional<byte[]> handleVtClose(final Address source, final byte[] parameters)
            throws ServiceException {
        VtCloseRequest request = VtCloseRequest.decode(DecodeBuffer.wrap(parameters));
        log.debug("VtClose from {} sessions={}",
                source,
                request.listOfRemoteVTSessionIdentifiers().size());
        throw new io.raldenia.edge.bacnet.exception.ServiceException(
                io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                "Virtual terminal services not supported");
    }

    private java.util.Optional<byte[]> handleVtData(final Address source, final byte[] parameters)
            throws ServiceException {
        VtDataRequest request = VtDataRequest.decode(DecodeBuffer.wrap(parameters));
        log.debug("VtData from {} session={} flag={}",
                source,
                request.vtSessionIdentifier().value(),
                request.vtDataFlag().value());
        throw new io.raldenia.edge.bacnet.exception.ServiceException(
                io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SERVICES,
                io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                "Virtual terminal services not supported");
    }

    /**
     * With an object identifier, only that object is operated on, and it must be a life-safety
     * point or zone. Otherwise UNKNOWN_OBJECT or OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED is returned.
     * Without one, the operation goes to every point and zone on the device, and other objects are
     * skipped quietly.
     */
    private java.util.Optional<byte[]> handleLifeSafetyOperation(final Address source,
            final byte[] parameters) throws ServiceException {
        LifeSafetyOperationRequest request = LifeSafetyOperationRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("LifeSafetyOperation from {} operation={} object={}",
                source,
                request.request(),
                request.objectIdentifier());
        if (request.objectIdentifier().isPresent()) {
            BacnetObject object = requireObject(request.objectIdentifier().orElseThrow());
            applyLifeSafetyOperation(object, request.request(), true);
        } else {
            for (BacnetObject object : deviceObject.objects()) {
                applyLifeSafetyOperation(object, request.request(), false);
            }
        }
        return java.util.Optional.empty();
    }

    /**
     * throwOnBadType separates a request aimed at one object, where a wrong type is an error, from
     * a device-wide request, where other types are expected and ignored.
     */
    private static void applyLifeSafetyOperation(final BacnetObject object,
            final io.raldenia.edge.bacnet.type.enumerated.LifeSafetyOperation operation,
            final boolean throwOnBadType) throws ServiceException {
        if (object instanceof LifeSafetyPointObject point) {
            point.handleLifeSafetyOperation(operation);
        } else if (object instanceof LifeSafetyZoneObject zone) {
            zone.handleLifeSafetyOperation(operation);
        } else if (throwOnBadType) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.OBJECT,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                    "Object does not support life-safety operations: " + object.objectIdentifier());
        }
    }

    /**
     * Always rejected with SECURITY / AUTHENTICATION_FAILED after the sub-service is logged.
     */
    private java.util.Optional<byte[]> handleAuthRequest(final Address source,
            final byte[] parameters) throws ServiceException {
        AuthRequestRequest request = AuthRequestRequest.decode(DecodeBuffer.wrap(parameters));
        log.debug("AuthRequest from {} subService={}", source, request.subService());
        throw new io.raldenia.edge.bacnet.exception.ServiceException(
                io.raldenia.edge.bacnet.type.enumerated.ErrorClass.SECURITY,
                io.raldenia.edge.bacnet.type.enumerated.ErrorCode.AUTHENTICATION_FAILED,
                "Authentication services not supported");
    }

    /**
     * Incoming notifications are logged per object and acknowledged with no body. No local state
     * changes.
     */
    private java.util.Optional<byte[]> handleConfirmedCovNotificationMultiple(final Address source,
            final byte[] parameters) {
        ConfirmedCovNotificationMultipleRequest request = ConfirmedCovNotificationMultipleRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("ConfirmedCOVNotificationMultiple from {} for {} object(s)", source,
                request.listOfCovNotifications().size());
        for (ConfirmedCovNotificationMultipleRequest.CovNotification notification : request.listOfCovNotifications()) {
            log.debug("  object={} values={}", notification.monitoredObjectIdentifier(),
                    notification.listOfValues().size());
        }
        return java.util.Optional.empty();
    }

    /**
     * An I-Am from another device is only logged. No table of discovered devices is kept here.
     */
    private void handleIAm(final Address source, final byte[] parameters) {
        IAmRequest request = IAmRequest.decode(DecodeBuffer.wrap(parameters));
        log.debug("I-Am from {} device={} maxApdu={}",
                source,
                request.deviceIdentifier(),
                request.maxApduLengthAccepted());
    }

    private void handleIHave(final Address source, final byte[] parameters) {
        IHaveRequest request = IHaveRequest.decode(DecodeBuffer.wrap(parameters));
        log.debug("I-Have from {} object={} name='{}'",
                source,
                request.objectIdentifier(),
                request.objectName());
    }

    /**
     * Incoming COV notifications from other devices are only logged.
     */
    private void handleUnconfirmedCovNotification(final Address source, final byte[] parameters) {
        UnconfirmedCovNotificationRequest request = UnconfirmedCovNotificationRequest
                .decode(DecodeBuffer.wrap(parameters));
        CovNotification notification = request.notification();
        log.debug("UnconfirmedCOVNotification from {} object={} values={}",
                source,
                notification.monitoredObjectIdentifier(),
                notification.listOfValues().size());
    }

    private void handleUnconfirmedCovNotificationMultiple(final Address source,
            final byte[] parameters) {
        UnconfirmedCovNotificationMultipleRequest request = UnconfirmedCovNotificationMultipleRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("UnconfirmedCOVNotificationMultiple from {} for {} object(s)", source,
                request.listOfCovNotifications().size());
        // The unconfirmed form reuses the nested notification type of the confirmed request.
        for (ConfirmedCovNotificationMultipleRequest.CovNotification notification : request.listOfCovNotifications()) {
            log.debug("  object={} values={}", notification.monitoredObjectIdentifier(),
                    notification.listOfValues().size());
        }
    }

    private void handleUnconfirmedPrivateTransfer(final Address source, final byte[] parameters) {
        UnconfirmedPrivateTransferRequest request = UnconfirmedPrivateTransferRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("UnconfirmedPrivateTransfer from {} vendorId={} serviceNumber={}",
                source,
                request.vendorId().value(),
                request.serviceNumber().value());
    }

    private void handleUnconfirmedTextMessage(final Address source, final byte[] parameters) {
        UnconfirmedTextMessageRequest request = UnconfirmedTextMessageRequest
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("UnconfirmedTextMessage from {} sourceDevice={} priority={} message='{}'",
                source,
                request.textMessageSourceDevice(),
                request.messagePriority(),
                request.message().value());
    }

    /**
     * The group number, priority and change-list size are logged. No channel values are written.
     */
    private void handleWriteGroup(final Address source, final byte[] parameters) {
        WriteGroupRequest request = WriteGroupRequest.decode(DecodeBuffer.wrap(parameters));
        log.debug("WriteGroup from {} group={} priority={} channels={}",
                source,
                request.groupNumber().value(),
                request.writePriority().value(),
                request.changeList().size());
    }

    private void handleUnconfirmedAuditNotification(final Address source, final byte[] parameters) {
        UnconfirmedAuditNotification request = UnconfirmedAuditNotification
                .decode(DecodeBuffer.wrap(parameters));
        log.debug("UnconfirmedAuditNotification from {} records={}",
                source,
                request.notifications().size());
    }

    /**
     * One subscription. lifetime is in seconds, and 0 means it never expires. covIncrement is
     * empty when any change should be reported. subscribedAtMillis is device-clock time, used for
     * expiry and for the time remaining sent in each notification.
     */
    private record CovSubscription(
            Address subscriberAddress,
            int subscriberProcessIdentifier,
            boolean confirmed,
            int lifetime,
            PropertyIdentifier monitoredPropertyIdentifier,
            Optional<Float> covIncrement,
            long subscribedAtMillis) {
    }
}
