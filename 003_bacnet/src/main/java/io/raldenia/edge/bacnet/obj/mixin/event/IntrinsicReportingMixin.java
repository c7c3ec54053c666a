/*
 * Drives intrinsic event and fault reporting for one object's own monitored property. evaluate
 * first checks the enable gates, then runs the optional fault algorithm. A reliability change can
 * move the object into FAULT, or from FAULT back to NORMAL, and that produces a
 * CHANGE_OF_RELIABILITY notification. Only when no fault notification results and reliability is
 * NO_FAULT_DETECTED does the event algorithm run, through the base class's delay-tracking
 * evaluateWithAlgorithm. Event state, timestamps and reliability live in the base class. This
 * class adds lastMonitoredValue and the fault configuration, which setFaultReporting can replace
 * at any time.
 */
package io.raldenia.edge.bacnet.obj.mixin.event;

import io.raldenia.edge.bacnet.obj.BacnetObject;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultContext;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.EventTimeStamps;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.LimitEnable;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Mixin for intrinsic event reporting configuration and processing.
 */
public final class IntrinsicReportingMixin extends EventReportingMixin {
    /**
     * Besides being evaluated, this algorithm's event type gates evaluation: isEnabled rejects
     * objects whose configured event type differs.
     */
    private final EventAlgorithm eventAlgorithm;

    /**
     * Wrapped with Optional.of in both contexts, so it must be non-null or the context accessors
     * throw NullPointerException.
     */
    private final ObjectPropertyReference monitoredReference;
    /**
     * Each supplier is called whenever a context method is invoked, so algorithms see live
     * property values rather than a snapshot taken at construction.
     */
    private final Supplier<Encodable> monitoredValueSupplier;
    private final Supplier<EventParameter> eventParametersSupplier;
    private final Supplier<StatusFlags> statusFlagsSupplier;
    private final BooleanSupplier outOfServiceSupplier;
    private final BooleanSupplier eventDetectionEnableSupplier;
    private final Supplier<Map<ObjectPropertyReference, Encodable>> additionalValuesSupplier;
    private final Supplier<java.util.Optional<LimitEnable>> limitEnableSupplier;
    private final Supplier<java.util.Optional<UnsignedInteger>> timeDelayNormalSupplier;

    /**
     * These three are written together by setFaultReporting but read individually; volatile makes
     * a new configuration visible to the thread that runs evaluate.
     */
    private volatile FaultAlgorithm faultAlgorithm;
    private volatile Supplier<FaultParameter> faultParametersSupplier;
    private volatile BooleanSupplier reliabilityEvaluationInhibit;
    /**
     * Holds the value seen by the previous fault evaluation. It is null until the first one, which
     * gives an empty oldMonitoredValue, and it is not updated while fault evaluation is skipped.
     */
    private volatile Encodable lastMonitoredValue;

    /**
     * Creates a mixin for intrinsic reporting with a configured algorithm.
     *
     * @param eventAlgorithm event algorithm implementation
     * @param monitoredReference monitored property reference
     * @param monitoredValueSupplier supplier for current monitored value
     * @param eventParametersSupplier supplier for event parameters
     * @param statusFlagsSupplier supplier for object status flags
     * @param outOfServiceSupplier supplier for Out_Of_Service state
     * @param eventDetectionEnableSupplier supplier for event detection enable state
     * @param additionalValuesSupplier supplier for additional parameters exposed in notifications
     * @param limitEnableSupplier supplier for out-of-range optional enable settings
     * @param timeDelayNormalSupplier supplier for optional TimeDelayNormal
     * @param notifyType notification delivery type
     * @param eventEnable event enable configuration
     * @param eventTimeStamps initial event timestamps
     */
    public IntrinsicReportingMixin(final EventAlgorithm eventAlgorithm,
                                final ObjectPropertyReference monitoredReference,
                                final Supplier<Encodable> monitoredValueSupplier,
                                final Supplier<EventParameter> eventParametersSupplier,
                                final Supplier<StatusFlags> statusFlagsSupplier,
                                final BooleanSupplier outOfServiceSupplier,
                                final BooleanSupplier eventDetectionEnableSupplier,
                                final Supplier<Map<ObjectPropertyReference, Encodable>> additionalValuesSupplier,
                                final Supplier<java.util.Optional<LimitEnable>> limitEnableSupplier,
                                final Supplier<java.util.Optional<UnsignedInteger>> timeDelayNormalSupplier,
                                final NotifyType notifyType,
                                final EventTransitionBits eventEnable,
                                final EventTimeStamps eventTimeStamps) {
        // The base class keeps the notify type, enable bits and timestamps.
        super(notifyType, eventEnable, eventTimeStamps);
        this.eventAlgorithm = eventAlgorithm;
        this.monitoredReference = monitoredReference;
        this.monitoredValueSupplier = monitoredValueSupplier;
        this.eventParametersSupplier = eventParametersSupplier;
        this.statusFlagsSupplier = statusFlagsSupplier;
        this.outOfServiceSupplier = outOfServiceSupplier;
        this.eventDetectionEnableSupplier = eventDetectionEnableSupplier;
        this.additionalValuesSupplier = additionalValuesSupplier;
        this.limitEnableSupplier = limitEnableSupplier;
        this.timeDelayNormalSupplier = timeDelayNormalSupplier;
    }

    /**
     * Configures fault reporting for an intrinsic-reporting object.
     *
     * <p>If {@code faultAlgorithm} is null, fault evaluation is disabled for this object.
     */
    public void setFaultReporting(final FaultAlgorithm faultAlgorithm,
                                final Supplier<FaultParameter> faultParametersSupplier,
                                final BooleanSupplier reliabilityEvaluationInhibit) {
        // A null inhibit supplier also disables fault evaluation, as the check in evaluateFault
        // shows.
        this.faultAlgorithm = faultAlgorithm;
        this.faultParametersSupplier = faultParametersSupplier;
        this.reliabilityEvaluationInhibit = reliabilityEvaluationInhibit;
    }

    /**
     * Evaluates the configured event algorithm and applies any state transition.
     *
     * @param object the BACnet object with intrinsic reporting configuration
     * @param initiatingDeviceIdentifier device identifier for notification sender
     * @param now the evaluation time
     * @return optional event notification if a transition occurred
     */
    @Override
    public Optional<EventNotification> evaluate(final BacnetObject object,
                                              final ObjectIdentifier initiatingDeviceIdentifier,
                                              final Instant now) {
        // When disabled, nothing is touched: event state, reliability and any pending delayed
        // transition all keep their values until a later enabled call.
        if (!isEnabled(object)) {
            return Optional.empty();
        }

        // Building the context reads no suppliers; its methods fetch values only when the
        // algorithm calls them.
        final var context = buildContext();

        // Fault handling takes priority, so a cycle that yields a fault notification never runs
        // the event algorithm.
        final var faultNotification = evaluateFault(object, initiatingDeviceIdentifier, now);
        if (faultNotification.isPresent()) {
            return faultNotification;
        }

        // While any fault reliability is in effect, offnormal or normal evaluation is suppressed
        // so it cannot pull the object out of FAULT.
        if (reliability() != Reliability.NO_FAULT_DETECTED) {
            return Optional.empty();
        }

        // Time delays, pending-transition tracking, timestamps and acknowledgment bits are all
        // handled by the base method.
        return evaluateWithAlgorithm(object, initiatingDeviceIdentifier, now, eventAlgorithm, context);
    }

    private Optional<EventNotification> evaluateFault(final BacnetObject object,
                                                   final ObjectIdentifier initiatingDeviceIdentifier,
                                                   final Instant now) {
        // Each volatile field is read once into a local, so a concurrent setFaultReporting cannot
        // null a field between this check and its use inside the context.
        final var inhibit = reliabilityEvaluationInhibit;
        final var parameters = faultParametersSupplier;
        final var algorithm = faultAlgorithm;
        if (algorithm == null || inhibit == null || inhibit.getAsBoolean()) {
            return Optional.empty();
        }

        final var newValue = monitoredValueSupplier.get();
        final var oldValue = lastMonitoredValue;
        // Stored before evaluation so the next call sees this value as the old one, even if the
        // algorithm reports no change.
        lastMonitoredValue = newValue;

        final var newReliability = algorithm.evaluate(new FaultContext() {
            @Override
            public Optional<Encodable> oldMonitoredValue() {
                return Optional.ofNullable(oldValue);
            }

            @Override
            public Encodable newMonitoredValue() {
                return newValue;
            }

            @Override
            public Reliability currentReliability() {
                // This is the reliability from before this evaluation, because setReliability runs
                // only after evaluate returns.
                return IntrinsicReportingMixin.this.reliability();
            }

            @Override
            public FaultParameter faultParameters() {
                return parameters.get();
            }

            @Override
            public Map<ObjectPropertyReference, Encodable> additionalValues() {
                return additionalValuesSupplier.get();
            }

            @Override
            public Optional<ObjectPropertyReference> monitoredObjectReference() {
                return Optional.of(monitoredReference);
            }
        });

        // Either no opinion or the same reliability as now means no state change; for example
        // NO_FAULT_DETECTED returned while already NO_FAULT_DETECTED yields nothing.
        if (newReliability.isEmpty() || newReliability.get() == reliability()) {
            return Optional.empty();
        }

        final var next = newReliability.get();
        // Reliability is stored even when no notification follows, such as a change from one fault
        // value to another while already in FAULT.
        setReliability(next);

        // Example: the state is OFFNORMAL and the algorithm reports a fault reliability, so the
        // transition is OFFNORMAL to FAULT and the notification carries the new reliability.
        if (next != Reliability.NO_FAULT_DETECTED && eventState() != EventState.FAULT) {
            return faultNotification(object, initiatingDeviceIdentifier, now, eventState(), EventState.FAULT, next);
        }
        if (next == Reliability.NO_FAULT_DETECTED && eventState() == EventState.FAULT) {
            // Clearing a fault always lands in NORMAL. The next evaluate call, now with
            // NO_FAULT_DETECTED, lets the event algorithm decide whether an offnormal condition
            // still holds.
            return faultNotification(object, initiatingDeviceIdentifier, now, EventState.FAULT, EventState.NORMAL, next);
        }

        return Optional.empty();
    }

    private Optional<EventNotification> faultNotification(final BacnetObject object,
                                                       final ObjectIdentifier initiatingDeviceIdentifier,
                                                       final Instant now,
                                                       final EventState fromState,
                                                       final EventState toState,
                                                       final Reliability reliability) {
        // The base method updates state, timestamps and acknowledgment bits before checking the
        // enable bits, so a disabled TO-FAULT transition still changes state.
        return doStateTransition(
                object,
                initiatingDeviceIdentifier,
                now,
                fromState,
                toState,
                EventType.CHANGE_OF_RELIABILITY,
                () -> {
                    // Status flags are read only inside the factory, which the base calls only
                    // when the target transition is enabled.
                    final var flags = statusFlagsSupplier.get();
                    // The four flag bits are packed in the order in-alarm, fault, overridden,
                    // out-of-service.
                    return new NotificationParameters.ChangeOfReliability(
                            reliability,
                            new BitString(new boolean[]{
                                    flags.inAlarm(),
                                    flags.fault(),
                                    flags.overridden(),
                                    flags.outOfService()
                            })
                    );
                }
        );
    }

    @Override
    protected boolean updateAckedTransitions() {
        // Returning true makes every transition record its acknowledged bit from the notification
        // class's ack-required settings.
        return true;
    }

    private boolean isEnabled(final BacnetObject object) {
        // A notification class of 0 disables reporting. The equality test means that the event
        // type chosen later in evaluateWithAlgorithm is always the algorithm's own.
        return !outOfServiceSupplier.getAsBoolean()
                && eventDetectionEnableSupplier.getAsBoolean()
                && object.notificationClass() != 0
                && object.eventType() == eventAlgorithm.eventType();
    }

    private EventContext buildContext() {
        // Unlike evaluateFault's context, this one is built on every evaluate call, even when the
        // fault path returns first.
        return new EventContext() {
            @Override
            public Optional<ObjectPropertyReference> monitoredObject() {
                return Optional.of(monitoredReference);
            }

            @Override
            public EventState currentEventState() {
                // Reads the base class's live state, so it reflects any fault transition applied
                // earlier in the same call.
                return eventState();
            }

            @Override
            public Encodable monitoredValue() {
                return monitoredValueSupplier.get();
            }

            @Override
            public EventParameter eventParameters() {
                return eventParametersSupplier.get();
            }

            @Override
            public StatusFlags statusFlags() {
                return statusFlagsSupplier.get();
            }

            @Override
            public Map<ObjectPropertyReference, Encodable> additionalValues() {
                return additionalValuesSupplier.get();
            }

            @Override
            public Optional<LimitEnable> limitEnable() {
                return limitEnableSupplier.get();
            }

            @Override
            public Optional<UnsignedInteger> timeDelayNormal() {
                return timeDelayNormalSupplier.get();
            }
        };
    }
}
