/*
 * Models a BACnet pulse converter: the host pushes a pulse count, and the object scales it into a
 * floating-point present value that network clients read and partly write. The constructor
 * registers property suppliers and write decoders, and each supplier reads the current field when
 * it is requested. setCount is the normal input path: it stamps times from the injected clock and
 * recomputes the present value. Calling supportIntrinsicReporting turns on limit checking.
 * Periodic calls to evaluate then compare the present value against the limits, wait out a time
 * delay, and may return an out-of-range notification.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.LimitEnable;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

public final class PulseConverterObject extends BacnetObject {
    /**
     * Status_Flags has four bits: index 0 is in-alarm and index 3 is out-of-service. The fault and
     * overridden bits are left false here.
     */
    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    private final Clock clock;
    /**
     * Raw pulse count. It changes only through setCount and is reported as an UnsignedInteger.
     */
    private volatile long count;
    private volatile float scaleFactor;
    private volatile float adjustValue;
    private volatile long countBeforeChange;
    private volatile DateTime countChangeTime;
    private volatile DateTime updateTime;
    private volatile boolean outOfService;
    private volatile Reliability reliability;
    private final EngineeringUnits units;
    private volatile float presentValue;

    private volatile boolean intrinsicReporting;
    private volatile float highLimit;
    private volatile float lowLimit;
    private volatile float deadband;
    private volatile long timeDelay;
    private volatile long timeDelayNormal;
    private volatile long notificationClass;
    private volatile LimitEnable limitEnable;
    private volatile EventTransitionBits eventEnable;
    private volatile NotifyType notifyType;

    private volatile EventState currentEventState = EventState.NORMAL;
    /**
     * pendingTarget and conditionStart track a transition whose delay is still running. evaluate
     * sets both to null whenever no transition is pending.
     */
    private volatile EventState pendingTarget;
    private volatile Instant conditionStart;
    private volatile ObjectPropertyReference inputReference;

    public PulseConverterObject(
            final int instanceNumber,
            final String objectName,
            final EngineeringUnits units,
            final float scaleFactor,
            final boolean outOfService,
            final Clock clock) {
        // presentValue stays 0 until the first setCount or out-of-service write. The two
        // timestamps stay wildcard until setCount first runs.
        super(
            new ObjectIdentifier(ObjectType.PULSE_CONVERTER.number(), instanceNumber),
            objectName);
        this.units = units;
        this.scaleFactor = scaleFactor;
        this.outOfService = outOfService;
        this.clock = clock;
        this.reliability = Reliability.NO_FAULT_DETECTED;
        this.countChangeTime = wildcardDateTime();
        this.updateTime = wildcardDateTime();

        // Each supplier is a lambda over a field, so every read reflects the value at the time of
        // the request rather than at registration.
        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> new Real(this.presentValue));
        registerProperty(PropertyIdentifier.COUNT, () -> new UnsignedInteger(this.count));
        registerProperty(PropertyIdentifier.SCALE_FACTOR, () -> new Real(this.scaleFactor));
        registerProperty(PropertyIdentifier.ADJUST_VALUE, () -> new Real(this.adjustValue));
        registerProperty(PropertyIdentifier.COUNT_BEFORE_CHANGE, () -> new UnsignedInteger(this.countBeforeChange));
        registerProperty(PropertyIdentifier.COUNT_CHANGE_TIME, () -> this.countChangeTime);
        registerProperty(PropertyIdentifier.UPDATE_TIME, () -> this.updateTime);
        registerProperty(PropertyIdentifier.UNITS, () -> this.units);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(this.outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.RELIABILITY, () -> this.reliability);
        registerProperty(PropertyIdentifier.EVENT_STATE, this::eventState);
        registerProperty(PropertyIdentifier.INPUT_REFERENCE, () -> this.inputReference);

        // Each handler decodes exactly one value from the request bytes. Decode and validation
        // failures propagate out of the handler, and the field is then left unchanged.
        registerWritableProperty(PropertyIdentifier.INPUT_REFERENCE, valueBytes -> {
            this.inputReference = decodeSingleValue(valueBytes, ObjectPropertyReference::decode);
        });
        // Present_Value and Reliability writes go through helpers that reject the write unless the
        // object is out of service.
        registerWritableProperty(PropertyIdentifier.PRESENT_VALUE, valueBytes -> {
            this.writePresentValue(decodeSingleValue(valueBytes, Real::decode).value());
        });
        registerWritableProperty(PropertyIdentifier.RELIABILITY, valueBytes -> {
            this.writeReliability(decodeSingleValue(valueBytes, Reliability::decode));
        });
        registerWritableProperty(PropertyIdentifier.OUT_OF_SERVICE, valueBytes -> {
            // While this is true, evaluate returns nothing and Present_Value and Reliability
            // become writable.
            this.outOfService = decodeSingleValue(valueBytes, BacnetBoolean::decode).value();
        });
        registerWritableProperty(PropertyIdentifier.ADJUST_VALUE, valueBytes -> {
            this.adjustValue = decodeSingleValue(valueBytes, Real::decode).value();
        });
        // A new scale factor or adjust value does not change presentValue immediately. It applies
        // at the next setCount.
        registerWritableProperty(PropertyIdentifier.SCALE_FACTOR, valueBytes -> {
            this.scaleFactor = decodeSingleValue(valueBytes, Real::decode).value();
        });
    }

    /**
     * Fluent setup that returns this for chaining. Until it runs, intrinsicReporting stays false,
     * evaluate never reports, and the limit and event properties below are not registered.
     */
    public PulseConverterObject supportIntrinsicReporting(
            final float highLimit,
            final float lowLimit,
            final float deadband,
            final long timeDelay,
            final long timeDelayNormal,
            final long notificationClass,
            final LimitEnable limitEnable,
            final EventTransitionBits eventEnable,
            final NotifyType notifyType) {
        this.highLimit = highLimit;
        this.lowLimit = lowLimit;
        this.deadband = deadband;
        this.timeDelay = timeDelay;
        this.timeDelayNormal = timeDelayNormal;
        this.notificationClass = notificationClass;
        this.limitEnable = limitEnable;
        this.eventEnable = eventEnable;
        this.notifyType = notifyType;
        this.intrinsicReporting = true;

        registerProperty(PropertyIdentifier.TIME_DELAY, () -> new UnsignedInteger(this.timeDelay));
        registerProperty(
            PropertyIdentifier.TIME_DELAY_NORMAL,
            () -> new UnsignedInteger(this.timeDelayNormal)
        );
        registerProperty(
            PropertyIdentifier.NOTIFICATION_CLASS,
            () -> new UnsignedInteger(this.notificationClass)
        );
        registerProperty(PropertyIdentifier.HIGH_LIMIT, () -> new Real(this.highLimit));
        registerProperty(PropertyIdentifier.LOW_LIMIT, () -> new Real(this.lowLimit));
        registerProperty(PropertyIdentifier.DEADBAND, () -> new Real(this.deadband));
        registerProperty(PropertyIdentifier.LIMIT_ENABLE, () -> this.limitEnable);
        registerProperty(PropertyIdentifier.EVENT_ENABLE, () -> this.eventEnable);
        registerProperty(PropertyIdentifier.NOTIFY_TYPE, () -> this.notifyType);
        // Event_Detection_Enable and Acked_Transitions are reported as fixed all-true values, not
        // tracked state. Event_Message_Texts is three empty strings.
        registerProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE, () -> new BacnetBoolean(true));
        registerProperty(
            PropertyIdentifier.ACKED_TRANSITIONS,
            () -> new EventTransitionBits(true, true, true)
        );
        registerListProperty(PropertyIdentifier.EVENT_MESSAGE_TEXTS, () -> List.of(
            new CharacterString(""),
            new CharacterString(""),
            new CharacterString("")));

        return this;
    }

    public long count() {
        return this.count;
    }

    public float presentValue() {
        return this.presentValue;
    }

    /**
     * Example: with count 10, scaleFactor 0.5 and adjustValue 2, setCount(25) stores
     * countBeforeChange 10 and presentValue 25 × 0.5 + 2 = 14.5.
     */
    public void setCount(final long newCount) {
        this.countBeforeChange = this.count;
        this.count = newCount;
        this.countChangeTime = currentDateTime();
        // Update_Time and Count_Change_Time share one DateTime instance, taken from a single clock
        // reading.
        this.updateTime = this.countChangeTime;
        // This runs even while out of service, so it replaces any Present_Value written over the
        // network.
        this.presentValue = newCount * this.scaleFactor + this.adjustValue;
    }

    @Override
    public EventState eventState() {
        return this.currentEventState;
    }

    @Override
    public long notificationClass() {
        return this.notificationClass;
    }

    @Override
    public EventType eventType() {
        // Reports OUT_OF_RANGE only once supportIntrinsicReporting has run.
        return this.intrinsicReporting ? EventType.OUT_OF_RANGE : EventType.NONE;
    }

    @Override
    public Optional<EventNotification> evaluate(final ObjectIdentifier initiatingDeviceIdentifier, final Instant now) {
        if (!this.intrinsicReporting || this.outOfService) {
            return Optional.empty();
        }

        EventState target = targetState();
        // If the value goes back to the current state before the delay elapses, the pending
        // transition is dropped and its timer discarded.
        if (target == this.currentEventState) {
            this.pendingTarget = null;
            this.conditionStart = null;
            return Optional.empty();
        }
        // A new candidate state restarts the timer. For example, if a pending HIGH_LIMIT is
        // replaced by LOW_LIMIT, timing starts again at now.
        if (this.pendingTarget != target || this.conditionStart == null) {
            this.pendingTarget = target;
            this.conditionStart = now;
        }

        // Delays are whole seconds. For example, with timeDelay 5 and conditionStart at t=100s, a
        // call at t=104s returns empty and a call at t=105s transitions.
        long delay = target == EventState.NORMAL ? this.timeDelayNormal : this.timeDelay;
        if (Duration.between(this.conditionStart, now).getSeconds() < delay) {
            return Optional.empty();
        }

        // The old state is captured before it is overwritten, because the notification reports
        // both the from state and the to state.
        EventState fromState = this.currentEventState;
        this.currentEventState = target;
        this.pendingTarget = null;
        this.conditionStart = null;
        // Event_Enable decides which transitions are notified; the state changes either way.
        if (!(target == EventState.NORMAL ? this.eventEnable.toNormal() : this.eventEnable.toOffNormal())) {
            return Optional.empty();
        }

        // The timestamp is time-only, and it uses the JVM default zone rather than the zone of
        // this.clock.
        var local = now.atZone(ZoneId.systemDefault()).toLocalTime();
        // These flags mirror statusFlags but are computed after the state change, so in-alarm is
        // set when leaving NORMAL.
        var flags = new BitString(new boolean[] {
            this.currentEventState != EventState.NORMAL,
            false,
            false,
            this.outOfService
        });
        // The setpoint reported is the limit that was crossed. A return to NORMAL reports 0.
        float setpoint = this.currentEventState == EventState.HIGH_LIMIT
            ? this.highLimit
            : this.currentEventState == EventState.LOW_LIMIT ? this.lowLimit : 0.0f;
        NotificationParameters parameters = new NotificationParameters.OutOfRange(
            new Real(this.presentValue),
            flags,
            new Real(this.deadband),
            new Real(setpoint));

        // The notification identifies this object as the event source. It carries the notification
        // class, notify type, both event states and the out-of-range parameters built above.
        return Optional.of(new EventNotification(
            new UnsignedInteger(0L),
            initiatingDeviceIdentifier,
            this.objectIdentifier(),
            new TimeStamp.TimeStampTime(BacnetTime.of(local)),
            new UnsignedInteger(this.notificationClass),
            new UnsignedInteger(0L),
            EventType.OUT_OF_RANGE,
            Optional.empty(),
            this.notifyType,
            Optional.empty(),
            Optional.of(fromState),
            this.currentEventState,
            Optional.of(parameters)));
    }

    /**
     * Worked example with highLimit 100, lowLimit 0 and deadband 5, both limits enabled. From
     * NORMAL, 100.1 gives HIGH_LIMIT but 100 stays NORMAL. Once in HIGH_LIMIT, a value of 95 or
     * more keeps it there, and 94.9 returns NORMAL. A null limitEnable always yields NORMAL.
     */
    private EventState targetState() {
        // The high limit is checked first, so it wins if both entry conditions hold at once.
        if (this.limitEnable != null && this.limitEnable.highLimitEnable() && this.presentValue > this.highLimit) {
            return EventState.HIGH_LIMIT;
        }
        // Entry comparisons are strict, so a value exactly equal to a limit does not enter a limit state.
        if (this.limitEnable != null && this.limitEnable.lowLimitEnable() && this.presentValue < this.lowLimit) {
            return EventState.LOW_LIMIT;
        }
        // Leaving a limit state requires the value to pass the limit by more than the deadband.
        if (this.currentEventState == EventState.HIGH_LIMIT && this.limitEnable != null
                && this.limitEnable.highLimitEnable() && this.presentValue >= this.highLimit - this.deadband) {
            return EventState.HIGH_LIMIT;
        }
        if (this.currentEventState == EventState.LOW_LIMIT && this.limitEnable != null
                && this.limitEnable.lowLimitEnable() && this.presentValue <= this.lowLimit + this.deadband) {
            return EventState.LOW_LIMIT;
        }
        return EventState.NORMAL;
    }

    /**
     * Throws WRITE_ACCESS_DENIED unless out of service. The stored value lasts only until the next
     * setCount.
     */
    private void writePresentValue(final float value) throws ServiceException {
        if (!this.outOfService) {
            throw new ServiceException(
                ErrorClass.PROPERTY,
                ErrorCode.WRITE_ACCESS_DENIED,
                "Present_Value is not writable while Out_Of_Service is false");
        }
        this.presentValue = value;
    }

    /**
     * This write path is the only place that changes reliability after construction.
     */
    private void writeReliability(final Reliability value) throws ServiceException {
        if (!this.outOfService) {
            throw new ServiceException(
                ErrorClass.PROPERTY,
                ErrorCode.WRITE_ACCESS_DENIED,
                "Reliability is not writable while Out_Of_Service is false");
        }
        this.reliability = value;
    }

    /**
     * A fresh array each call. The unset indexes default to false.
     */
    private BitString statusFlags() {
        boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[0] = this.currentEventState != EventState.NORMAL;
        flags[OUT_OF_SERVICE_FLAG_INDEX] = this.outOfService;
        return new BitString(flags);
    }

    private DateTime currentDateTime() {
        // Uses the injected clock and its zone, so tests can control Count_Change_Time and
        // Update_Time.
        var local = this.clock.instant().atZone(this.clock.getZone()).toLocalDateTime();
        return new DateTime(BacnetDate.of(local.toLocalDate()), BacnetTime.of(local.toLocalTime()));
    }

    // All fields set to 255, the BACnet "unspecified" value.
    private static DateTime wildcardDateTime() {
        return new DateTime(new BacnetDate(255, 255, 255, 255), new BacnetTime(255, 255, 255, 255));
    }
}
