/*
 * Implements an event-enrollment object that watches one property of another object, sorts the
 * value it reads into an event state using the algorithm picked by the event type and its matching
 * parameters, and reports state changes as notifications. The constructor registers a read
 * supplier and a write decoder for each exposed property, so remote reads see live field values
 * and writes replace fields directly. Evaluate does nothing until a resolver is set. Each call
 * then resolves the target, reads its property, computes a target state and times the condition
 * across calls using pendingTarget and conditionStart. When the time delay is met it commits
 * Event_State, time stamps and acked bits, and may build a notification from the same bytes used
 * for detection.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.client.BacnetValueReader;
import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.PropertyState;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.FaultType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDouble;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * An {@code EVENT_ENROLLMENT} object: it monitors a property of another object
 * and runs the detection algorithm selected by {@code Event_Type} on it.
 *
 * <p>{@link #evaluate} is the outgoing side: the edge initiates an
 * {@link EventNotification} when it detects a transition on the monitored object.
 */
public final class EventEnrollmentObject extends BacnetObject {
    /**
     * Status_Flags has four bits; this length sizes the all-false fallback used when the target's
     * flags cannot be read.
     */
    private static final int STATUS_FLAGS_LENGTH = 4;
    /**
     * Event_Time_Stamps holds exactly three slots, one per transition kind, filled in the
     * constructor and only ever overwritten in place.
     */
    private static final int EVENT_TIME_STAMP_COUNT = 3;

    // Configuration and current event state
    private String description = "";
    /**
     * NONE makes evaluate return empty at once, so detection is off until a type is written.
     */
    private EventType eventType = EventType.NONE;
    private NotifyType notifyType = NotifyType.EVENT;
    /**
     * Only takes effect when its variant matches eventType. The None variant matches no algorithm,
     * so the computed state stays Normal and the time delay is 0.
     */
    private EventParameter eventParameters = new EventParameter.None();
    /**
     * Set in the constructor and replaced only by a decoded write.
     */
    private DeviceObjectPropertyReference objectPropertyReference;
    private EventState eventState = EventState.NORMAL;
    /**
     * All false by default: transitions still commit and stamp times, but evaluate emits nothing
     * and marks the transition acknowledged.
     */
    private EventTransitionBits eventEnable = new EventTransitionBits(false, false, false);
    /**
     * Starts fully acknowledged; evaluate clears a bit when it emits a notification for that
     * transition, and acknowledge sets it again.
     */
    private EventTransitionBits ackedTransitions = new EventTransitionBits(true, true, true);
    /**
     * Zero until written; copied into every notification this object builds.
     */
    private long notificationClass;
    private boolean eventDetectionEnable = true;
    /**
     * In seconds. Zero means a return to Normal uses the selected algorithm's own time delay.
     */
    private long timeDelayNormal;
    private FaultParameter faultParameters = new FaultParameter.Null();
    private FaultType faultType = FaultType.NONE;

    // Read-only
    private final List<TimeStamp> eventTimeStamps = new ArrayList<>(EVENT_TIME_STAMP_COUNT);
    /**
     * Final with no registered writer, so reads always report NO_FAULT_DETECTED.
     */
    private final Reliability reliability = Reliability.NO_FAULT_DETECTED;

    // Runtime detection state
    private Function<ObjectIdentifier, BacnetObject> objectResolver;
    /**
     * The state the monitored value has been pointing at without yet holding long enough; null
     * when nothing is pending.
     */
    private EventState pendingTarget;
    /**
     * When the pending condition was first seen; reset together with pendingTarget whenever the
     * computed target changes or a transition commits.
     */
    private Instant conditionStart;

    /**
     * Create an Event Enrollment object. {@code Event_Type} and
     * {@code Event_Parameters} select which detection algorithm applies.
     *
     * @param instanceNumber the object instance number.
     * @param objectName the object name.
     */
    public EventEnrollmentObject(final int instanceNumber, final String objectName) {
        // The identifier combines the EVENT_ENROLLMENT type number with the given instance.
        super(new ObjectIdentifier(ObjectType.EVENT_ENROLLMENT.number(), instanceNumber), objectName);
        // Default monitored object: AV:0, present-value.
        this.objectPropertyReference = new DeviceObjectPropertyReference(
                new ObjectIdentifier(ObjectType.ANALOG_VALUE.number(), 0), PropertyIdentifier.PRESENT_VALUE);
        // Pre-fills all three slots with sequence-number-zero stamps, so a read of
        // Event_Time_Stamps returns three entries before any transition has happened.
        for (int i = 0; i < EVENT_TIME_STAMP_COUNT; i++) {
            this.eventTimeStamps.add(new TimeStamp.TimeStampSequence(new UnsignedInteger(0L)));
        }

        // Every supplier reads its field when the property is read, so reads after a write or a
        // committed transition see the new value.
        registerProperty(PropertyIdentifier.DESCRIPTION, () -> new CharacterString(this.description));
        registerProperty(PropertyIdentifier.EVENT_TYPE, this::eventType);
        registerProperty(PropertyIdentifier.NOTIFY_TYPE, this::notifyType);
        registerProperty(PropertyIdentifier.EVENT_PARAMETERS, () -> this.eventParameters);
        registerProperty(PropertyIdentifier.OBJECT_PROPERTY_REFERENCE, () -> this.objectPropertyReference);
        registerProperty(PropertyIdentifier.EVENT_STATE, this::eventState);
        registerProperty(PropertyIdentifier.EVENT_ENABLE, () -> this.eventEnable);
        registerProperty(PropertyIdentifier.ACKED_TRANSITIONS, () -> this.ackedTransitions);
        registerProperty(PropertyIdentifier.NOTIFICATION_CLASS, () -> new UnsignedInteger(this.notificationClass));
        registerProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE, () -> new BacnetBoolean(this.eventDetectionEnable));
        registerProperty(PropertyIdentifier.TIME_DELAY_NORMAL, () -> new UnsignedInteger(this.timeDelayNormal));
        registerProperty(PropertyIdentifier.FAULT_PARAMETERS, () -> this.faultParameters);
        registerProperty(PropertyIdentifier.FAULT_TYPE, () -> this.faultType);
        // Derived from eventState on each read rather than stored.
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.RELIABILITY, () -> this.reliability);
        // The supplier hands out an unmodifiable copy, so readers cannot change the stored stamps.
        registerListProperty(PropertyIdentifier.EVENT_TIME_STAMPS, this::eventTimeStampsList);

        // Each writer decodes the raw value bytes and then assigns the field; if decoding throws,
        // the assignment never runs and the old value stays.
        registerWritableProperty(PropertyIdentifier.DESCRIPTION,
                valueBytes -> this.description = CharacterString.decode(
                        DecodeBuffer.wrap(valueBytes)).value());
        // Changing the type or parameters leaves Event_State, the pending condition and the time
        // stamps as they are; the next evaluate works from that state.
        registerWritableProperty(PropertyIdentifier.EVENT_TYPE,
                valueBytes -> this.eventType = decodeSingleValue(valueBytes, EventType::decode));
        registerWritableProperty(PropertyIdentifier.NOTIFY_TYPE,
                valueBytes -> this.notifyType = decodeSingleValue(valueBytes, NotifyType::decode));
        registerWritableProperty(PropertyIdentifier.EVENT_PARAMETERS,
                valueBytes -> this.eventParameters = decodeSingleValue(valueBytes,
                        EventParameter::decode));
        // Takes effect on the next evaluate. pendingTarget and conditionStart carry over, so a
        // pending condition with the same target state keeps its start time.
        registerWritableProperty(PropertyIdentifier.OBJECT_PROPERTY_REFERENCE,
                valueBytes -> this.objectPropertyReference = decodeSingleValue(valueBytes,
                        DeviceObjectPropertyReference::decode));
        registerWritableProperty(PropertyIdentifier.EVENT_ENABLE,
                valueBytes -> this.eventEnable = decodeSingleValue(valueBytes,
                        EventTransitionBits::decode));
        // A write replaces all three acked bits at once.
        registerWritableProperty(PropertyIdentifier.ACKED_TRANSITIONS,
                valueBytes -> this.ackedTransitions = decodeSingleValue(valueBytes,
                        EventTransitionBits::decode));
        registerWritableProperty(PropertyIdentifier.NOTIFICATION_CLASS,
                valueBytes -> this.notificationClass = decodeSingleValue(valueBytes,
                        UnsignedInteger::decode).value());
        // Writing false makes evaluate return empty without touching Event_State or the pending
        // condition.
        registerWritableProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE,
                valueBytes -> this.eventDetectionEnable = decodeSingleValue(valueBytes,
                        BacnetBoolean::decode).value());
        registerWritableProperty(PropertyIdentifier.TIME_DELAY_NORMAL,
                valueBytes -> this.timeDelayNormal = decodeSingleValue(valueBytes,
                        UnsignedInteger::decode).value());
        registerWritableProperty(PropertyIdentifier.FAULT_PARAMETERS,
                valueBytes -> this.faultParameters = decodeSingleValue(valueBytes,
                        FaultParameter::decode));
        registerWritableProperty(PropertyIdentifier.FAULT_TYPE,
                valueBytes -> this.faultType = decodeSingleValue(valueBytes,
                        FaultType::decode));
    }

    /**
     * Get the monitored {@code (device, object, property)} reference.
     *
     * @return the objectPropertyReference.
     */
    public DeviceObjectPropertyReference objectPropertyReference() {
        return this.objectPropertyReference;
    }

    /**
     * Get the notify type.
     *
     * @return the notifyType.
     */
    public NotifyType notifyType() {
        return this.notifyType;
    }

    /**
     * Set the resolver the enrollment uses to look up its monitored object by
     * identifier.
     *
     * @param objectResolver the object resolver.
     */
    public void setObjectResolver(final Function<ObjectIdentifier, BacnetObject> objectResolver) {
        // Until this is set, evaluate returns empty; a resolver that returns null for the
        // identifier has the same effect.
        this.objectResolver = objectResolver;
    }

    /**
     * Get the current event state.
     *
     * @return the event state.
     */
    @Override
    public EventState eventState() {
        return this.eventState;
    }

    /**
     * Get the {@code Notification_Class} number recipients are selected by.
     *
     * @return the notification class.
     */
    @Override
    public long notificationClass() {
        return this.notificationClass;
    }

    /**
     * Get the configured event type.
     *
     * @return the event type.
     */
    @Override
    public EventType eventType() {
        return this.eventType;
    }

    /**
     * Record a local acknowledgement of a transition, setting its acked bit.
     *
     * @param eventStateAcknowledged the state being acknowledged.
     */
    public void acknowledge(final EventState eventStateAcknowledged) {
        // Only the bit is changed; Event_State is not checked. Any state other than Normal or
        // Fault sets the To-OffNormal bit.
        this.ackedTransitions = setAcked(eventStateAcknowledged, true);
    }

    /**
     * Evaluate the monitored object against the enrollment's algorithm.
     *
     * <p>Returns {@link Optional#empty()} unless a <em>notifiable</em> transition
     * has just held for at least {@code Time_Delay} seconds. A suppressed
     * transition still advances {@code Event_State}, sets the acked bit for the
     * transitioned state, and stamps the time — but emits no notification.
     *
     * @param initiatingDeviceIdentifier the device the notification is sent from.
     * @param now the current time.
     * @return a notification to send, or empty.
     */
    @Override
    public Optional<EventNotification> evaluate(
            final ObjectIdentifier initiatingDeviceIdentifier, final Instant now) {
        // These early returns leave pendingTarget and conditionStart untouched, so a pending
        // condition resumes its timing once detection runs again.
        if (!this.eventDetectionEnable || this.eventType == EventType.NONE
                || this.objectResolver == null) {
            return Optional.empty();
        }
        // A Device_Identifier other than this device's refers to a remote device,
        // which is not monitored.
        if (this.objectPropertyReference.deviceIdentifier().isPresent()
                && !this.objectPropertyReference.deviceIdentifier()
                .get().equals(initiatingDeviceIdentifier)) {
            return Optional.empty();
        }
        // Only the object identifier is used for lookup; the device part was checked above.
        final BacnetObject target = this.objectResolver
                .apply(this.objectPropertyReference.objectIdentifier());
        if (target == null) {
            return Optional.empty();
        }

        final byte[] valueBytes;
        try {
            // Reads through the target's own property table, with the optional array index. A
            // ServiceException from the read skips this evaluation and keeps any pending
            // condition.
            valueBytes = target.readProperty(
                    this.objectPropertyReference.propertyIdentifier(),
                    this.objectPropertyReference.propertyArrayIndex());
        } catch (final ServiceException e) {
            return Optional.empty();
        }

        // The algorithm helpers throw for values they cannot interpret, such as a non-numeric
        // value under out-of-range; the exception leaves evaluate before any field changes.
        final EventState targetState = computeTargetState(valueBytes, target);
        // The condition matches the current state, so any pending transition is dropped; a brief
        // excursion that returns before its delay leaves no trace.
        if (targetState == this.eventState) {
            this.pendingTarget = null;
            this.conditionStart = null;
            return Optional.empty();
        }

        // Time delay: track how long the condition has held.
        if (this.pendingTarget != targetState || this.conditionStart == null) {
            // A new or changed target restarts the clock. For example, HighLimit pending since
            // t=10 and then LowLimit seen at t=15 restarts the count at t=15.
            this.pendingTarget = targetState;
            this.conditionStart = now;
        }
        // getSeconds truncates, so 4.9 seconds held counts as 4.
        final long elapsedSeconds = Duration.between(this.conditionStart, now).getSeconds();
        // With timeDelayNormal 30 and an algorithm delay of 10, a return to Normal needs 30 s and
        // a move to HighLimit needs 10 s. With timeDelayNormal 0, both need 10 s. With a delay of
        // 0 the change commits on the first call that sees it, since 0 >= 0.
        final long delaySeconds = targetState == EventState.NORMAL && this.timeDelayNormal != 0
                ? this.timeDelayNormal : timeDelaySeconds();
        if (elapsedSeconds < delaySeconds) {
            return Optional.empty();
        }

        // Commit the transition.
        final EventState fromState = this.eventState;
        this.eventState = targetState;
        this.pendingTarget = null;
        this.conditionStart = null;
        // Stamps are written for every committed transition, whether or not it is notified.
        updateEventTimeStamps(targetState, now);

        // An enabled transition clears its acked bit, so it waits for acknowledge; the
        // notification reuses the bytes already read, not a second read.
        if (isEventEnabled(targetState)) {
            this.ackedTransitions = setAcked(targetState, false);
            return Optional.of(buildNotification(
                    initiatingDeviceIdentifier, now, fromState, targetState, valueBytes, target));
        } else {
            // Suppressed: set the acked bit, emit nothing.
            this.ackedTransitions = setAcked(targetState, true);
            return Optional.empty();
        }
    }

    /**
     * Dispatch on {@code Event_Type} to the matching algorithm.
     */
    private EventState computeTargetState(final byte[] valueBytes, final BacnetObject target) {
        // Each branch runs only when Event_Parameters holds the variant that matches Event_Type.
        // While the two disagree, for example between the writes of each, the state is Normal.
        final int number = this.eventType.number();
        if (number == EventType.OUT_OF_RANGE.number()
                && this.eventParameters instanceof EventParameter.OutOfRange p) {
            return outOfRangeState(valueBytes, p);
        } else if (number == EventType.UNSIGNED_RANGE.number()
                && this.eventParameters instanceof EventParameter.UnsignedRange p) {
            // The boolean differs between the two unsigned calls, but unsignedRangeState takes the
            // deadband from the parameter variant itself, not from this flag.
            return unsignedRangeState(valueBytes, p, false);
        } else if (number == EventType.UNSIGNED_OUT_OF_RANGE.number()
                && this.eventParameters instanceof EventParameter.UnsignedOutOfRange p) {
            return unsignedRangeState(valueBytes, p, true);
        } else if (number == EventType.CHANGE_OF_STATE.number()
                && this.eventParameters instanceof EventParameter.ChangeOfState p) {
            return changeOfState(valueBytes, p);
        } else if (number == EventType.CHANGE_OF_BITSTRING.number()
                && this.eventParameters instanceof EventParameter.ChangeOfBitstring p) {
            return changeOfBitstring(valueBytes, p);
        } else if (number == EventType.CHANGE_OF_CHARACTERSTRING.number()
                && this.eventParameters instanceof EventParameter.ChangeOfCharacterString p) {
            return changeOfCharacterString(valueBytes, p);
        }
        // The unimplemented algorithms (buffer-ready, change-of-life-safety,
        // extended, floating-limit, ...) are treated as Normal.
        return EventState.NORMAL;
    }

    /** Widen any numeric {@link Encodable} to a {@code double}. */
    private static double toDouble(final Encodable value) {
        // Enumerated values count as numbers here. A null value makes the switch throw
        // NullPointerException, since no null case is given.
        return switch (value) {
            case Real real -> real.value();
            case BacnetDouble d -> d.value();
            case UnsignedInteger u -> u.value();
            case SignedInteger s -> s.value();
            case Enumerated e -> e.value();
            default -> throw new IllegalArgumentException(
                    "Cannot interpret " + value.getClass().getSimpleName() + " as a number");
        };
    }

    private EventState outOfRangeState(final byte[] valueBytes,
                                       final EventParameter.OutOfRange params) {
        // Example with high 80, low 20 and deadband 5: 85 gives HighLimit. While in HighLimit, 78
        // stays HighLimit (78 > 75) and 74 returns Normal. From Normal, 78 is Normal. A value
        // equal to a limit does not exceed it.
        final double value = toDouble(BacnetValueReader.decode(valueBytes));
        final double high = params.highLimit().value();
        final double low = params.lowLimit().value();
        final double deadband = params.deadband().value();
        // The limit checks come before the deadband checks, so a value below low while in
        // HighLimit moves straight to LowLimit.
        if (value > high) {
            return EventState.HIGH_LIMIT;
        } else if (value < low) {
            return EventState.LOW_LIMIT;
        } else if (this.eventState == EventState.HIGH_LIMIT) {
            return value > high - deadband ? EventState.HIGH_LIMIT : EventState.NORMAL;
        } else if (this.eventState == EventState.LOW_LIMIT) {
            return value < low + deadband ? EventState.LOW_LIMIT : EventState.NORMAL;
        }
        return EventState.NORMAL;
    }

    private EventState unsignedRangeState(final byte[] valueBytes,
                                          final EventParameter eventParameter,
                                          final boolean hasDeadband) {
        final long value = toUnsignedLong(BacnetValueReader.decode(valueBytes));
        long low;
        long high;
        // Stays 0 for UnsignedRange, so that variant returns to Normal as soon as the value is
        // back within [low, high].
        long deadband = 0;
        if (eventParameter instanceof EventParameter.UnsignedRange range) {
            low = range.lowLimit().value();
            high = range.highLimit().value();
        } else if (eventParameter instanceof EventParameter.UnsignedOutOfRange range) {
            low = range.lowLimit().value();
            high = range.highLimit().value();
            deadband = range.deadband().value();
        } else {
            return EventState.NORMAL;
        }
        // Example with low 10, high 100 and deadband 5 while in OffNormal: 12 stays OffNormal
        // (below 15), 15 returns Normal, 96 stays OffNormal (above 95).
        if (value > high || value < low) {
            return EventState.OFFNORMAL;
        } else if (this.eventState == EventState.OFFNORMAL) {
            return (value >= low + deadband && value <= high - deadband)
                    ? EventState.NORMAL : EventState.OFFNORMAL;
        }
        return EventState.NORMAL;
    }

    /** Convert any numeric {@link Encodable} to a {@code long}, truncating reals. */
    private static long toUnsignedLong(final Encodable value) {
        return switch (value) {
            case UnsignedInteger u -> u.value();
            case SignedInteger s -> s.value();
            case Enumerated e -> e.value();
            // The cast truncates toward zero: 7.9 becomes 7, -1.5 becomes -1, and NaN becomes 0.
            case Real real -> (long) real.value();
            case BacnetDouble d -> (long) d.value();
            default -> throw new IllegalArgumentException(
                    "Cannot interpret " + value.getClass().getSimpleName()
                            + " as an unsigned integer");
        };
    }

    private EventState changeOfState(final byte[] valueBytes,
                                     final EventParameter.ChangeOfState params) {
        final Encodable monitored = BacnetValueReader.decode(valueBytes);
        // The first matching alarm value wins. An empty list always gives Normal, and there is no
        // hysteresis: the state is Normal as soon as nothing matches.
        for (final PropertyState alarm : params.alarmValues()) {
            if (matches(monitored, alarm)) {
                return EventState.OFFNORMAL;
            }
        }
        return EventState.NORMAL;
    }

    private static boolean matches(final Encodable monitored, final PropertyState alarm) {
        // Booleans only match BooleanState. Enumerated values only match the kinds listed below,
        // so a BooleanState alarm never matches an enumerated value, and other monitored types
        // never match at all.
        if (alarm instanceof PropertyState.BooleanState booleanState
                && monitored instanceof BacnetBoolean boolValue) {
            return boolValue.value() == booleanState.value().value();
        } else if (monitored instanceof Enumerated enumerated) {
            if (alarm instanceof PropertyState.BinaryPvState binaryPv) {
                // Matching is by numeric code only, so an alarm of any listed kind matches any
                // enumerated value with the same number.
                return enumerated.value() == binaryPv.value().number();
            } else if (alarm instanceof PropertyState.EventTypeState eventType) {
                return enumerated.value() == eventType.value().number();
            } else if (alarm instanceof PropertyState.PolarityState polarity) {
                return enumerated.value() == polarity.value().number();
            } else if (alarm instanceof PropertyState.ProgramChangeState programChange) {
                return enumerated.value() == programChange.value().number();
            } else if (alarm instanceof PropertyState.ProgramStateState programState) {
                return enumerated.value() == programState.value().number();
            } else if (alarm instanceof PropertyState.ProgramErrorState programError) {
                return enumerated.value() == programError.value().number();
            } else if (alarm instanceof PropertyState.ReliabilityState reliability) {
                return enumerated.value() == reliability.value().number();
            } else if (alarm instanceof PropertyState.LifeSafetyModeState mode) {
                return enumerated.value() == mode.value().number();
            } else if (alarm instanceof PropertyState.LifeSafetyStateState state) {
                return enumerated.value() == state.value().number();
            } else if (alarm instanceof PropertyState.AccessEventState access) {
                return enumerated.value() == access.value().number();
            } else if (alarm instanceof PropertyState.AccessZoneOccupancyStateState occupancy) {
                return enumerated.value() == occupancy.value().number();
            }
        }
        return false;
    }

    private EventState changeOfBitstring(final byte[] valueBytes,
                                         final EventParameter.ChangeOfBitstring params) {
        // The cast throws ClassCastException when the monitored property is not a bit string.
        final BitString value = (BitString) BacnetValueReader.decode(valueBytes);
        final BitString mask = params.bitmask();
        for (final BitString alarm : params.alarmValues()) {
            if (bitstringMatches(value, mask, alarm)) {
                return EventState.OFFNORMAL;
            }
        }
        return EventState.NORMAL;
    }

    private static boolean bitstringMatches(final BitString value, final BitString mask,
                                            final BitString alarm) {
        // Only the common prefix is compared, and a clear mask bit means that position is ignored.
        // For value 1010, mask 1100 and alarm 1011, bits 0 and 1 agree, so it matches. With an
        // empty mask or alarm the loop does not run, so every value matches.
        final int length = Math.min(value.size(), Math.min(mask.size(), alarm.size()));
        for (int i = 0; i < length; i++) {
            if (mask.get(i) && value.get(i) != alarm.get(i)) {
                return false;
            }
        }
        return true;
    }

    private EventState changeOfCharacterString(
            final byte[] valueBytes,
            final EventParameter.ChangeOfCharacterString params) {
        final CharacterString value = (CharacterString) BacnetValueReader.decode(valueBytes);
        for (final CharacterString alarm : params.alarmValues()) {
            // Exact, case-sensitive string equality.
            if (value.value().equals(alarm.value())) {
                return EventState.OFFNORMAL;
            }
        }
        return EventState.NORMAL;
    }

    /** The {@code Time_Delay} (seconds) of whichever algorithm is selected. */
    private long timeDelaySeconds() {
        // None and every other variant give 0, so their transitions commit on the first call that
        // sees them.
        return switch (this.eventParameters) {
            case EventParameter.OutOfRange p -> p.timeDelay().value();
            case EventParameter.UnsignedRange p -> p.timeDelay().value();
            case EventParameter.UnsignedOutOfRange p -> p.timeDelay().value();
            case EventParameter.ChangeOfState p -> p.timeDelay().value();
            case EventParameter.ChangeOfBitstring p -> p.timeDelay().value();
            case EventParameter.ChangeOfCharacterString p -> p.timeDelay().value();
            case EventParameter.None n -> 0;
            default -> 0;
        };
    }

    private void updateEventTimeStamps(final EventState newState, final Instant now) {
        final int index = transitionIndex(newState);
        // States with no slot (index -1) leave the stamps unchanged.
        if (index < 0 || index >= EVENT_TIME_STAMP_COUNT) {
            return;
        }
        // Converted to time of day in the JVM default zone; the date is dropped, so stamps record
        // only the time.
        final LocalTime local = now.atZone(ZoneId.systemDefault()).toLocalTime();
        this.eventTimeStamps.set(index, new TimeStamp.TimeStampTime(BacnetTime.of(local)));
    }

    private List<Encodable> eventTimeStampsList() {
        return List.copyOf(this.eventTimeStamps);
    }

    /** 0 = To-OffNormal, 1 = To-Fault, 2 = To-Normal. */
    private static int transitionIndex(final EventState state) {
        // LIFE_SAFETY_ALARM is mapped, although none of the algorithms here produce it.
        final int number = state.number();
        if (number == EventState.OFFNORMAL.number()
                || number == EventState.HIGH_LIMIT.number()
                || number == EventState.LOW_LIMIT.number()
                || number == EventState.LIFE_SAFETY_ALARM.number()) {
            return 0;
        } else if (number == EventState.FAULT.number()) {
            return 1;
        } else if (number == EventState.NORMAL.number()) {
            return 2;
        }
        return -1;
    }

    private boolean isEventEnabled(final EventState state) {
        final int number = state.number();
        // Every state other than Normal and Fault uses the to-offnormal bit, which covers
        // HighLimit, LowLimit and OffNormal.
        if (number == EventState.NORMAL.number()) {
            return this.eventEnable.toNormal();
        } else if (number == EventState.FAULT.number()) {
            return this.eventEnable.toFault();
        }
        return this.eventEnable.toOffNormal();
    }

    /** Return a copy of Acked_Transitions with {@code state}'s bit set to {@code acked}. */
    private EventTransitionBits setAcked(final EventState state, final boolean acked) {
        // Builds a new value in the (toOffNormal, toFault, toNormal) argument order and leaves the
        // current field alone; callers assign the result.
        final int number = state.number();
        if (number == EventState.NORMAL.number()) {
            return new EventTransitionBits(this.ackedTransitions.toOffNormal(),
                    this.ackedTransitions.toFault(), acked);
        } else if (number == EventState.FAULT.number()) {
            return new EventTransitionBits(this.ackedTransitions.toOffNormal(), acked,
                    this.ackedTransitions.toNormal());
        }
        return new EventTransitionBits(acked, this.ackedTransitions.toFault(),
                this.ackedTransitions.toNormal());
    }

    private BitString statusFlags() {
        // Only the first bit is derived, and any non-Normal state sets it; the other three are
        // always false.
        final boolean inAlarm = this.eventState != EventState.NORMAL;
        return new BitString(new boolean[]{inAlarm, false, false, false});
    }

    /** Build the notification for a committed transition. */
    private EventNotification buildNotification(
            final ObjectIdentifier initiatingDeviceIdentifier,
            final Instant now,
            final EventState fromState,
            final EventState toState,
            final byte[] valueBytes,
            final BacnetObject target) {
        // Same default-zone time of day as the stored time stamps.
        final LocalTime local = now.atZone(ZoneId.systemDefault()).toLocalTime();
        final BacnetTime localTime = BacnetTime.of(local);
        // These are the monitored object's flags, not this object's.
        final BitString statusFlags = readStatusFlags(target);

        final NotificationParameters parameters = notificationParameters(
                valueBytes, toState, statusFlags);
        // The notification class, event type and notify type come from this object's current
        // fields. Two unsigned fields are passed as 0, two optionals are empty, and the from-state
        // is always present.
        return new EventNotification(
                new UnsignedInteger(0L),
                initiatingDeviceIdentifier,
                objectIdentifier(),
                new TimeStamp.TimeStampTime(localTime),
                new UnsignedInteger(this.notificationClass),
                new UnsignedInteger(0L),
                this.eventType,
                Optional.empty(),
                this.notifyType,
                Optional.empty(),
                Optional.of(fromState),
                toState,
                Optional.ofNullable(parameters));
    }

    private BitString readStatusFlags(final BacnetObject target) {
        try {
            // If the target has no Status_Flags or its bytes fail to parse, four false bits are
            // used so the notification is still built.
            return BitString.decode(
                    DecodeBuffer.wrap(target.readProperty(
                            PropertyIdentifier.STATUS_FLAGS, Optional.empty())));
        } catch (final BacnetParseException | ServiceException e) {
            return new BitString(new boolean[STATUS_FLAGS_LENGTH]);
        }
    }

    private NotificationParameters notificationParameters(
            final byte[] valueBytes,
            final EventState toState,
            final BitString statusFlags) {
        // Chooses by parameter variant, not by event type; each helper decodes the same value
        // bytes used for detection again. None and the unimplemented variants give None.
        return switch (this.eventParameters) {
            case EventParameter.OutOfRange oor ->
                    outOfRangeParameters(valueBytes, toState, oor, statusFlags);
            case EventParameter.UnsignedRange range ->
                    unsignedRangeParameters(valueBytes, toState, range, statusFlags);
            case EventParameter.UnsignedOutOfRange range ->
                    unsignedOutOfRangeParameters(valueBytes, toState, range, statusFlags);
            case EventParameter.ChangeOfState cos ->
                    changeOfStateParameters(valueBytes, cos, statusFlags);
            // The cast throws ClassCastException for a non-bit-string value, as in detection.
            case EventParameter.ChangeOfBitstring cob ->
                    new NotificationParameters.ChangeOfBitstring(
                            (BitString) BacnetValueReader.decode(valueBytes), statusFlags);
            case EventParameter.ChangeOfCharacterString cos ->
                    changeOfCharacterStringParameters(valueBytes, cos, statusFlags);
            default -> new NotificationParameters.None();
        };
    }

    private static NotificationParameters outOfRangeParameters(
            final byte[] valueBytes, final EventState toState,
            final EventParameter.OutOfRange params, final BitString statusFlags) {
        final double value = toDouble(BacnetValueReader.decode(valueBytes));
        // Only a LowLimit target reports the low limit; every other target, including a return to
        // Normal, reports the high limit.
        final Real exceededLimit = toState == EventState.LOW_LIMIT
                ? params.lowLimit() : params.highLimit();
        // The double value is narrowed to float for the notification.
        return new NotificationParameters.OutOfRange(new Real((float) value), statusFlags,
                params.deadband(), exceededLimit);
    }

    private static NotificationParameters unsignedRangeParameters(
            final byte[] valueBytes, final EventState toState,
            final EventParameter.UnsignedRange params, final BitString statusFlags) {
        final long value = toUnsignedLong(BacnetValueReader.decode(valueBytes));
        // With low 10 and high 100, an OffNormal value of 5 reports the low limit and 150 reports
        // the high limit; a return to Normal reports the high limit.
        final UnsignedInteger exceededLimit = toState == EventState.OFFNORMAL
                && value < params.lowLimit().value() ? params.lowLimit() : params.highLimit();
        return new NotificationParameters.UnsignedRange(new UnsignedInteger(value), statusFlags,
                exceededLimit);
    }

    private static NotificationParameters unsignedOutOfRangeParameters(
            final byte[] valueBytes, final EventState toState,
            final EventParameter.UnsignedOutOfRange params, final BitString statusFlags) {
        final long value = toUnsignedLong(BacnetValueReader.decode(valueBytes));
        final UnsignedInteger exceededLimit = toState == EventState.OFFNORMAL
                && value < params.lowLimit().value() ? params.lowLimit() : params.highLimit();
        return new NotificationParameters.UnsignedOutOfRange(new UnsignedInteger(value), statusFlags,
                params.deadband(), exceededLimit);
    }

    private static NotificationParameters changeOfStateParameters(
            final byte[] valueBytes, final EventParameter.ChangeOfState params,
            final BitString statusFlags) {
        final Encodable monitored = BacnetValueReader.decode(valueBytes);
        final PropertyState newState = toPropertyState(monitored, params.alarmValues());
        return new NotificationParameters.ChangeOfState(newState, statusFlags);
    }

    private static PropertyState toPropertyState(
            final Encodable monitored, final List<PropertyState> alarmValues) {
        // A boolean monitored value is reported as it is, whatever the alarm list holds.
        if (monitored instanceof BacnetBoolean boolValue) {
            return new PropertyState.BooleanState(boolValue);
        } else if (monitored instanceof Enumerated enumerated) {
            // Scans alarm values in order and uses the first BinaryPv or Boolean kind that
            // applies; a BinaryPv entry only applies when the code is 0 or 1, otherwise the scan
            // goes on.
            for (final PropertyState alarm : alarmValues) {
                if (alarm instanceof PropertyState.BinaryPvState
                        && (enumerated.value() == 0 || enumerated.value() == 1)) {
                    return new PropertyState.BinaryPvState(
                            BinaryPv.valueOf((int) enumerated.value()));
                } else if (alarm instanceof PropertyState.BooleanState) {
                    return new PropertyState.BooleanState(
                            new BacnetBoolean(enumerated.value() != 0));
                }
            }
        }
        // Falls back to the first configured alarm value, or Boolean false when there is none. For
        // example, enumerated 3 with alarms [BinaryPv] reports that BinaryPv alarm value.
        return alarmValues.isEmpty()
                ? new PropertyState.BooleanState(new BacnetBoolean(false))
                : alarmValues.get(0);
    }

    private static NotificationParameters changeOfCharacterStringParameters(
            final byte[] valueBytes, final EventParameter.ChangeOfCharacterString params,
            final BitString statusFlags) {
        final CharacterString value = (CharacterString) BacnetValueReader.decode(valueBytes);
        // Defaults to the monitored value itself when no alarm value matches, as on a return to
        // Normal.
        CharacterString alarmValue = value;
        for (final CharacterString alarm : params.alarmValues()) {
            if (value.value().equals(alarm.value())) {
                alarmValue = alarm;
                // Stops at the first equal alarm value.
                break;
            }
        }
        return new NotificationParameters.ChangeOfCharacterString(value, statusFlags, alarmValue);
    }
}
