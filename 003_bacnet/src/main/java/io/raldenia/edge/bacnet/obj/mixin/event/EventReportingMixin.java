package io.raldenia.edge.bacnet.obj.mixin.event;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.BacnetObject;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.constructed.EventTimeStamps;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Shared base for event-reporting mixins that track event state, timestamps and notification dispatch.
 *
 * <p>Subclasses supply the evaluation entry point and may use {@link #evaluateWithAlgorithm} to run an
 * {@link EventAlgorithm}, including time-delay handling for pending transitions.
 */
public abstract class EventReportingMixin {
    /**
     * Four bits, one per status flag, matching the four flags packed into the
     * change-of-reliability bit string in IntrinsicReportingMixin.
     */
    private static final int STATUS_FLAGS_BIT_COUNT = 4;

    private NotifyType notifyType;
    private EventTransitionBits eventEnable;
    private EventTimeStamps eventTimeStamps;
    /**
     * All transitions start as acknowledged, so nothing awaits acknowledgment before the first
     * transition.
     */
    private EventTransitionBits ackedTransitions = new EventTransitionBits(true, true, true);
    private EventState currentEventState = EventState.NORMAL;
    private long notificationClass;
    private Reliability reliability = Reliability.NO_FAULT_DETECTED;
    private long timeDelay;
    private long timeDelayNormal;
    private boolean eventDetectionEnable = true;
    /**
     * One text per transition slot, each empty until set.
     */
    private List<CharacterString> eventMessageTexts = List.of(
            new CharacterString(""),
            new CharacterString(""),
            new CharacterString("")
    );
    private StateTransition pendingTransition;
    /**
     * Non-null exactly when pendingTransition is non-null, because both are always set and cleared
     * together.
     */
    private Instant conditionStart;

    protected EventReportingMixin(final NotifyType notifyType,
                               final EventTransitionBits eventEnable,
                               final EventTimeStamps eventTimeStamps) {
        this.notifyType = notifyType;
        this.eventEnable = eventEnable;
        this.eventTimeStamps = eventTimeStamps;
    }

    public abstract Optional<EventNotification> evaluate(
            BacnetObject object, ObjectIdentifier initiatingDeviceIdentifier, Instant now);

    /**
     * Determines whether this mixin updates acknowledgment state during event processing.
     * Subclasses return false to leave acknowledgment state untouched.
     */
    protected abstract boolean updateAckedTransitions();

    /**
     * Returns the current event state of this mixin.
     */
    public final EventState eventState() {
        return currentEventState;
    }

    /**
     * Returns the current event timestamps.
     */
    public final EventTimeStamps eventTimeStamps() {
        return eventTimeStamps;
    }

    /**
     * Returns the current acknowledged transitions.
     */
    public final EventTransitionBits ackedTransitions() {
        return ackedTransitions;
    }

    /**
     * Returns the configured event enable bits.
     */
    public final EventTransitionBits eventEnable() {
        return eventEnable;
    }

    /**
     * Returns the configured notify type.
     */
    public final NotifyType notifyType() {
        return notifyType;
    }

    /**
     * Sets the event enable bits.
     *
     * @param eventEnable the new event enable bits
     */
    public final void setEventEnable(final EventTransitionBits eventEnable) {
        this.eventEnable = eventEnable;
    }

    /**
     * Sets the acknowledged transitions.
     *
     * @param ackedTransitions the new acknowledged transitions
     */
    public final void setAckedTransitions(final EventTransitionBits ackedTransitions) {
        this.ackedTransitions = ackedTransitions;
    }

    /**
     * Acknowledges a state transition.
     *
     * @param eventStateAcknowledged the event state being acknowledged
     * @param timeStamp              the timestamp of the acknowledged state
     * @return true if this call acknowledged the transition, false if already acknowledged
     */
    public final boolean acknowledge(final EventState eventStateAcknowledged, final TimeStamp timeStamp)
            throws ServiceException {
        // FAULT and NORMAL have their own slots. Every other state, such as a limit state, is
        // matched against the to-offnormal timestamp.
        var expected = eventStateAcknowledged == EventState.NORMAL
                ? eventTimeStamps.toNormal()
                : eventStateAcknowledged == EventState.FAULT
                ? eventTimeStamps.toFault()
                : eventTimeStamps.toOffNormal();
        // The timestamp is checked before the acked bit, so a mismatched timestamp throws even for
        // a transition that is already acknowledged.
        if (!timeStamp.equals(expected)) {
            throw new ServiceException(ErrorClass.SERVICES, ErrorCode.INVALID_TIME_STAMP,
                    "Acknowledge timestamp does not match event timestamp for " + eventStateAcknowledged);
        }
        if (isAcked(ackedTransitions, eventStateAcknowledged)) {
            return false;
        }
        // A new bits instance replaces the old one. Only the slot for the acknowledged state flips
        // to true.
        ackedTransitions = setTransition(ackedTransitions, eventStateAcknowledged, true);
        return true;
    }

    /**
     * Checks whether a transition has been acknowledged.
     */
    private static boolean isAcked(final EventTransitionBits bits, final EventState state) {
        if (state == EventState.NORMAL) {
            return bits.toNormal();
        }
        if (state == EventState.FAULT) {
            return bits.toFault();
        }
        return bits.toOffNormal();
    }

    /**
     * Updates the configured notify type.
     *
     * @param notifyType the new notify type
     */
    public final void setNotifyType(final NotifyType notifyType) {
        this.notifyType = notifyType;
    }

    /**
     * Returns the notification class identifier.
     */
    public final long notificationClass() {
        return notificationClass;
    }

    /**
     * Sets the notification class identifier.
     *
     * @param notificationClass the new notification class identifier
     */
    public final void setNotificationClass(final long notificationClass) {
        this.notificationClass = notificationClass;
    }

    /**
     * Returns the object reliability status.
     */
    public final Reliability reliability() {
        return reliability;
    }

    /**
     * Sets the reliability to the provided value.
     *
     * @param reliability the new reliability
     */
    public final void setReliability(final Reliability reliability) {
        this.reliability = reliability;
    }

    /**
     * Returns the TO-OFFNORMAL/TO-FAULT TimeDelay.
     */
    public final long timeDelay() {
        return timeDelay;
    }

    /**
     * Sets the TO-OFFNORMAL/TO-FAULT TimeDelay.
     *
     * @param timeDelay the new time delay for TO-OFFNORMAL/TO-FAULT transitions
     */
    public final void setTimeDelay(final long timeDelay) {
        this.timeDelay = timeDelay;
    }

    /**
     * Returns the TO-NORMAL TimeDelay.
     */
    public final long timeDelayNormal() {
        return timeDelayNormal;
    }

    /**
     * Sets the TO-NORMAL TimeDelay.
     *
     * @param timeDelayNormal the new time delay for TO-NORMAL transitions
     */
    public final void setTimeDelayNormal(final long timeDelayNormal) {
        this.timeDelayNormal = timeDelayNormal;
    }

    /**
     * Returns whether event detection is enabled.
     */
    public final boolean eventDetectionEnable() {
        return eventDetectionEnable;
    }

    /**
     * Sets whether event detection is enabled.
     *
     * @param eventDetectionEnable true to enable event detection, false to disable
     */
    public final void setEventDetectionEnable(final boolean eventDetectionEnable) {
        this.eventDetectionEnable = eventDetectionEnable;
    }

    /**
     * Returns the event message texts.
     */
    public final List<CharacterString> eventMessageTexts() {
        return eventMessageTexts;
    }

    /**
     * Sets the event message texts.
     *
     * @param eventMessageTexts the new event message texts
     */
    public final void setEventMessageTexts(final List<CharacterString> eventMessageTexts) {
        // List.copyOf gives an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not leak in.
        this.eventMessageTexts = List.copyOf(eventMessageTexts);
    }

    /**
     * Evaluates the event algorithm with the given context.
     *
     * <p>It centralizes the common event evaluation pattern:
     * <ol>
     *   <li>Call algorithm.evaluate(context) to check for a state transition</li>
     *   <li>If transition found, record pendingTransition and conditionStart</li>
     *   <li>Apply time delay if configured</li>
     *   <li>On delay expiry, perform state transition via doStateTransition</li>
     *   <li>Clear pending transition state</li>
     * </ol>
     *
     * @param object                    the BACnet object containing properties and configuration
     * @param initiatingDeviceIdentifier the device identifier for notification sender
     * @param now                       the current instant
     * @param algorithm                 the event algorithm to evaluate
     * @param context                   the event context containing current property values
     * @return optional event notification if a transition occurred
     */
    protected final Optional<EventNotification> evaluateWithAlgorithm(
            final BacnetObject object,
            final ObjectIdentifier initiatingDeviceIdentifier,
            final Instant now,
            final EventAlgorithm algorithm,
            final EventContext context) {
        final var transition = algorithm.evaluate(context);
        // Losing the condition discards any progress toward the delay, so the next occurrence
        // starts timing from zero.
        if (transition.isEmpty()) {
            // Condition not met - clear pending transition and condition start.
            pendingTransition = null;
            conditionStart = null;
            return Optional.empty();
        }

        final var pendingCandidate = transition.get();
        // Track new pending transition (or restart if transition direction changed).
        if (pendingTransition == null || !pendingTransition.equals(pendingCandidate)) {
            pendingTransition = pendingCandidate;
            conditionStart = now;
        }

        // Check time delay before applying state transition.
        final var delay = pendingCandidate.delay();
        if (delay != null) {
            // getSeconds drops the fractional part, so 4.9 s elapsed counts as 4 and a delay of 5
            // still waits. A null delay fires at once, and so does 0, because elapsed is never
            // below 0 when conditionStart equals now.
            final var elapsedSeconds = Duration.between(conditionStart, now).getSeconds();
            if (elapsedSeconds < delay.value()) {
                return Optional.empty();
            }
        }

        // Perform the state transition.
        final var fromState = pendingCandidate.fromState();
        final var toState = pendingCandidate.toState();
        // The object's configured event type takes precedence. The algorithm's type is used only
        // when the object reports NONE.
        final var eventType = object.eventType() != EventType.NONE ? object.eventType() : algorithm.eventType();
        final var notification = doStateTransition(
                object,
                initiatingDeviceIdentifier,
                now,
                fromState,
                toState,
                eventType,
                () -> algorithm.notificationParameters(context, fromState, toState)
        );

        // Notify algorithm of state change and clear pending transition.
        algorithm.stateChanged(context, pendingCandidate);
        pendingTransition = null;
        conditionStart = null;

        return notification;
    }

    /**
     * Performs the common event state transition and notification shaping.
     */
    protected final Optional<EventNotification> doStateTransition(
            final BacnetObject object,
            final ObjectIdentifier initiatingDeviceIdentifier,
            final Instant now,
            final EventState fromState,
            final EventState toState,
            final EventType eventType,
            final NotificationParameters notificationParameters) {
        return doStateTransition(object, initiatingDeviceIdentifier, now, fromState, toState,
                eventType, () -> notificationParameters);
    }

    /**
     * Performs the common event state transition and notification shaping.
     */
    protected final Optional<EventNotification> doStateTransition(
            final BacnetObject object,
            final ObjectIdentifier initiatingDeviceIdentifier,
            final Instant now,
            final EventState fromState,
            final EventState toState,
            final EventType eventType,
            final Supplier<NotificationParameters> notificationParametersFactory
    ) {
        // A same-state transition keeps the current state but still refreshes the timestamp and
        // the acked bit, and it can still produce a notification.
        if (fromState != toState) {
            currentEventState = toState;
        }
        // The timestamp and acked bits are updated before the enable check, so a transition with
        // notifications disabled is still recorded.
        updateEventTimeStamps(toState, now);

        // A transition counts as acknowledged unless the notification class requires an acknowledgment.
        if (updateAckedTransitions()) {
            final boolean ackRequired = resolveAckRequired(object, toState);
            // The stored bit is the inverse of ack-required: true means nothing is outstanding for
            // that transition.
            ackedTransitions = setTransition(ackedTransitions, toState, !ackRequired);
        }

        if (!isEventEnabled(eventEnable, toState)) {
            return Optional.empty();
        }

        // The parameters are built only once the transition is known to be enabled. A disabled
        // transition never calls the factory.
        final var notificationParameters = notificationParametersFactory.get();
        // Only the UTC time of day is stamped, with no date. It is derived from the same instant
        // as the stored timestamp, so both describe the same moment.
        final var stamp = new TimeStamp.TimeStampTime(BacnetTime.of(now.atZone(ZoneOffset.UTC).toLocalTime()));

        return Optional.of(new EventNotification(
                new UnsignedInteger(0L),
                initiatingDeviceIdentifier,
                object.objectIdentifier(),
                stamp,
                new UnsignedInteger(object.notificationClass()),
                new UnsignedInteger(0L),
                eventType,
                Optional.empty(),
                notifyType,
                Optional.empty(),
                Optional.of(fromState),
                toState,
                Optional.of(notificationParameters)
        ));
    }

    /**
     * Only the slot for the target state gets the new stamp. Any state other than NORMAL or FAULT
     * writes the to-offnormal slot.
     */
    private void updateEventTimeStamps(final EventState toState, final Instant now) {
        final var stamp = new TimeStamp.TimeStampTime(BacnetTime.of(now.atZone(ZoneOffset.UTC).toLocalTime()));
        if (toState == EventState.NORMAL) {
            eventTimeStamps = new EventTimeStamps(
                    eventTimeStamps.toOffNormal(),
                    eventTimeStamps.toFault(),
                    stamp
            );
            return;
        }
        if (toState == EventState.FAULT) {
            eventTimeStamps = new EventTimeStamps(
                    eventTimeStamps.toOffNormal(),
                    stamp,
                    eventTimeStamps.toNormal()
            );
            return;
        }
        eventTimeStamps = new EventTimeStamps(
                stamp,
                eventTimeStamps.toFault(),
                eventTimeStamps.toNormal()
        );
    }

    // Defaults to no required acknowledgments for any notification class.
    private Function<Long, Optional<EventTransitionBits>> ackRequiredResolver =
            notificationClass -> Optional.empty();

    /**
     * Sets a resolver used to determine acknowledge-required bits per notification class.
     *
     * @param resolver the resolver function
     */
    public final void setAckRequiredResolver(
            final Function<Long, Optional<EventTransitionBits>> resolver) {
        this.ackRequiredResolver = resolver;
    }

    private boolean resolveAckRequired(final BacnetObject object, final EventState toState) {
        // The resolver is keyed by object.notificationClass(), which objects that hold their own
        // Notification_Class override. With no entry, the transition counts as already
        // acknowledged.
        return ackRequiredResolver.apply(object.notificationClass())
                .map(bits -> {
                    if (toState == EventState.NORMAL) {
                        return bits.toNormal();
                    }
                    if (toState == EventState.FAULT) {
                        return bits.toFault();
                    }
                    return bits.toOffNormal();
                })
                .orElse(false);
    }

    private static boolean isEventEnabled(final EventTransitionBits eventEnable, final EventState state) {
        if (state == EventState.NORMAL) {
            return eventEnable.toNormal();
        }
        if (state == EventState.FAULT) {
            return eventEnable.toFault();
        }
        return eventEnable.toOffNormal();
    }

    /**
     * Returns a new instance with one slot replaced. The constructor order is toOffNormal,
     * toFault, toNormal.
     */
    private static EventTransitionBits setTransition(final EventTransitionBits bits,
                                                     final EventState state,
                                                     final boolean value) {
        if (state == EventState.NORMAL) {
            return new EventTransitionBits(bits.toOffNormal(), bits.toFault(), value);
        }
        if (state == EventState.FAULT) {
            return new EventTransitionBits(bits.toOffNormal(), value, bits.toNormal());
        }
        return new EventTransitionBits(value, bits.toFault(), bits.toNormal());
    }

    static int statusFlagsBitCount() {
        return STATUS_FLAGS_BIT_COUNT;
    }
}
