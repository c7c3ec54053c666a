package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.ActiveTimeMixin;
import io.raldenia.edge.bacnet.obj.mixin.StateChangeMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.ChangeOfStateAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultStateAlgo;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.PropertyState;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.util.List;
import java.util.Optional;

/**
 * BACnet Binary Value object ({@code BINARY_VALUE}).
 *
 * <p>A binary value that can be read or written. There is no priority array or Relinquish_Default;
 * the {@code presentValue} is stored directly.
 *
 * <h3>Intrinsic event reporting</h3>
 *
 * <p>This object opts into {@code CHANGE_OF_STATE} event reporting ({@link ChangeOfStateAlgo}) on its
 * {@code presentValue}, with the default event parameters listing {@code BinaryPv.ACTIVE} as the alarm
 * state, plus {@code FAULT_STATE} fault reporting ({@link FaultStateAlgo}).
 *
 * <h3>Informational change/timing counters</h3>
 *
 * <p>Every call to {@link #setPresentValue} records the change with the state-change counters
 * ({@code CHANGE_OF_STATE_TIME}, {@code CHANGE_OF_STATE_COUNT}, {@code TIME_OF_STATE_COUNT_RESET}) and
 * the active-time counters ({@code ELAPSED_ACTIVE_TIME}, {@code TIME_OF_ACTIVE_TIME_RESET}).
 */
public final class BinaryValueObject extends BacnetObject {

    /**
     * Volatile because the property suppliers and the event-reporting lambdas registered in the
     * constructor read it, possibly outside the thread that calls setPresentValue.
     */
    private volatile BinaryPv presentValue;
    /** Out_Of_Service — reflected in STATUS_FLAGS bit 3. */
    private volatile boolean outOfService;
    /** Backing value for the writable {@code NOTIFICATION_CLASS} property. */
    private long notificationClass;
    /** Backing value for the writable {@code ALARM_VALUE} property; defaults to {@link BinaryPv#ACTIVE}. */
    private BinaryPv alarmValue = BinaryPv.ACTIVE;
    /** Backing value for {@code ACTIVE_TEXT} — defaults to an empty {@link CharacterString}. */
    private CharacterString activeText = new CharacterString("");
    /** Backing value for {@code INACTIVE_TEXT} — defaults to an empty {@link CharacterString}. */
    private CharacterString inactiveText = new CharacterString("");
    /** Backing counters and timestamps for {@code CHANGE_OF_STATE_TIME/COUNT/TIME_OF_STATE_COUNT_RESET}. */
    private final StateChangeMixin stateChange;
    /** Backing counters and timestamps for {@code ELAPSED_ACTIVE_TIME/TIME_OF_ACTIVE_TIME_RESET}. */
    private final ActiveTimeMixin activeTime;
    /** The shared intrinsic-reporting properties. */
    private final IntrinsicEventPropsMixin eventProps;
    /**
     * The shared fault-algorithm properties ({@code FAULT_PARAMETERS}/{@code
     * RELIABILITY_EVALUATION_INHIBIT}).
     */
    private final FaultEventPropsMixin faultProps;

    /**
     * Creates a new {@code BINARY_VALUE} object.
     *
     * @param instanceNumber the object instance number
     * @param objectName     the object name
     * @param initialValue   the initial present value
     */
    public BinaryValueObject(final int instanceNumber, final String objectName, final BinaryPv initialValue) {
        // Uses the UTC system clock, so the change-of-state and active-time timestamps come from
        // wall-clock time.
        this(instanceNumber, objectName, initialValue, Clock.systemUTC());
    }

    /**
     * Creates a new {@code BINARY_VALUE} object with the given clock.
     *
     * @param instanceNumber the object instance number
     * @param objectName     the object name
     * @param initialValue   the initial present value
     * @param clock          the clock used to timestamp present value transitions
     */
    public BinaryValueObject(
            final int instanceNumber, final String objectName, final BinaryPv initialValue, final Clock clock) {
        super(new ObjectIdentifier(ObjectType.BINARY_VALUE.number(), instanceNumber), objectName);
        this.presentValue = initialValue;
        this.stateChange = new StateChangeMixin(clock);
        this.activeTime = new ActiveTimeMixin(clock);
        // Seeds the active-time counter with the starting state, so it knows whether the object is
        // ACTIVE before the first setPresentValue call.
        this.activeTime.recordMonitoredValue(initialValue);

        // Default CHANGE_OF_STATE parameters: no time delay, ACTIVE is the alarm state.
        this.eventProps = new IntrinsicEventPropsMixin(
                this,
                new EventParameter.ChangeOfState(
                        new UnsignedInteger(0L), List.of(new PropertyState.BinaryPvState(BinaryPv.ACTIVE))));

        // FAULT_PARAMETERS defaults to an empty FAULT_STATE list and RELIABILITY_EVALUATION_INHIBIT to
        // FALSE; both are overridable by a writeProperty.
        this.faultProps = new FaultEventPropsMixin(this, new FaultParameter.FaultState(List.of()));

        // Opt into CHANGE_OF_STATE event reporting plus FAULT_STATE fault reporting.
        IntrinsicReportingMixin reporting = newIntrinsicReporting(
                new ChangeOfStateAlgo(),
                () -> presentValue,
                eventProps::eventParameters,
                () -> outOfService,
                Optional::empty,
                NotifyType.EVENT);
        // The fault algorithm reads FAULT_PARAMETERS and RELIABILITY_EVALUATION_INHIBIT through
        // method references, so later writes to either take effect without re-wiring.
        reporting.setFaultReporting(new FaultStateAlgo(), faultProps::faultParameters, faultProps::reliabilityEvaluationInhibit);

        // PRESENT_VALUE is registered as both readable and writable; writes are not gated by
        // OUT_OF_SERVICE here.
        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> this.presentValue);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(this.outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.NOTIFICATION_CLASS, () -> new UnsignedInteger(this.notificationClass));
        registerProperty(PropertyIdentifier.ALARM_VALUE, () -> this.alarmValue);
        registerProperty(PropertyIdentifier.ACTIVE_TEXT, () -> this.activeText);
        registerProperty(PropertyIdentifier.INACTIVE_TEXT, () -> this.inactiveText);
        registerProperty(PropertyIdentifier.CHANGE_OF_STATE_TIME, () -> this.stateChange.changeOfStateTime());
        registerProperty(PropertyIdentifier.CHANGE_OF_STATE_COUNT, () -> this.stateChange.changeOfStateCount());
        registerProperty(
                PropertyIdentifier.TIME_OF_STATE_COUNT_RESET, () -> this.stateChange.timeOfStateCountReset());
        registerProperty(PropertyIdentifier.ELAPSED_ACTIVE_TIME, () -> this.activeTime.elapsedActiveTime());
        registerProperty(
                PropertyIdentifier.TIME_OF_ACTIVE_TIME_RESET, () -> this.activeTime.timeOfActiveTimeReset());

        // The shared event-reporting property wiring.
        registerEventReporting(reporting);

        // setPresentValue records the change with the state-change and active-time counters itself.
        registerWritableProperty(
                PropertyIdentifier.PRESENT_VALUE,
                v -> setPresentValue(decodeSingleValue(v, BinaryPv::decode)));

        // This flips the value the event algorithm reads as out-of-service and also STATUS_FLAGS
        // bit 3.
        registerWritableProperty(
                PropertyIdentifier.OUT_OF_SERVICE,
                v -> setOutOfService(
                        decodeSingleValue(v, BacnetBoolean::decode).value()));
        // Stored as decoded, with no range check; notificationClass() returns this value and it is
        // 0 until written.
        registerWritableProperty(
                PropertyIdentifier.NOTIFICATION_CLASS,
                v -> this.notificationClass =
                        decodeSingleValue(v, UnsignedInteger::decode).value());

        // ALARM_VALUE is just stored.
        registerWritableProperty(
                PropertyIdentifier.ALARM_VALUE,
                v -> this.alarmValue = decodeSingleValue(v, BinaryPv::decode));

        // ACTIVE_TEXT / INACTIVE_TEXT are simple CHARACTER_STRING descriptors; assignment is
        // direct with no decode-time validation.
        registerWritableProperty(
                PropertyIdentifier.ACTIVE_TEXT,
                v -> this.activeText = decodeSingleValue(v, CharacterString::decode));
        registerWritableProperty(
                PropertyIdentifier.INACTIVE_TEXT,
                v -> this.inactiveText = decodeSingleValue(v, CharacterString::decode));
        // The count is set through the state-change mixin rather than a field here, so the mixin
        // keeps its own bookkeeping.
        registerWritableProperty(
                PropertyIdentifier.CHANGE_OF_STATE_COUNT,
                v -> this.stateChange.setChangeOfStateCount(
                        decodeSingleValue(v, UnsignedInteger::decode).value()));
        // A write of ELAPSED_ACTIVE_TIME is handed to the active-time mixin as the new elapsed
        // value.
        registerWritableProperty(
                PropertyIdentifier.ELAPSED_ACTIVE_TIME,
                v -> this.activeTime.resetElapsedActiveTime(
                        decodeSingleValue(v, Unsigned32::decode).value()));
    }

    @Override
    public long notificationClass() {
        return notificationClass;
    }

    @Override
    public EventType eventType() {
        // Follows the current EVENT_PARAMETERS held by eventProps, so it can change after a write.
        return eventProps.eventType();
    }

    /**
     * Returns the current present value.
     *
     * @return the present value
     */
    public BinaryPv presentValue() {
        return presentValue;
    }

    /**
     * Sets the present value.
     *
     * @param value the new present value
     */
    public void setPresentValue(final BinaryPv value) {
        // Capture the old value before overwriting so the state-change mixin can compare the two;
        // every call reaches both mixins, even when the value is unchanged.
        final BinaryPv oldValue = presentValue;
        presentValue = value;
        stateChange.recordPresentValueChange(oldValue, value);
        activeTime.recordMonitoredValue(value);
    }

    private void setOutOfService(final boolean value) {
        this.outOfService = value;
    }

    /**
     * Bit order is IN_ALARM, FAULT, OVERRIDDEN, OUT_OF_SERVICE; IN_ALARM is set whenever the event
     * state is not NORMAL, and FAULT and OVERRIDDEN are always false.
     */
    private BitString statusFlags() {
        return new BitString(new boolean[] {
            eventState() != EventState.NORMAL,
            false,
            false,
            outOfService,
        });
    }
}
