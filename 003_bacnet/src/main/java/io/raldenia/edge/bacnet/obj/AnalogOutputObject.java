package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.OutOfRangeAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultOutOfRangeAlgo;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.PriorityArray;
import io.raldenia.edge.bacnet.type.constructed.PriorityValue;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * BACnet Analog Output — commandable, out-of-range intrinsic event reporting.
 *
 * <p>Commanded writes of {@code PRESENT_VALUE} go into a 16-slot priority array; the present
 * value is the highest-priority non-NULL entry, falling back to {@code Relinquish_Default} when
 * every slot is NULL. The command state can optionally be persisted via
 * {@link #setPersistence(Persistence, String)}.
 */
public final class AnalogOutputObject extends BacnetObject {

    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;
    /**
     * BACnet priorities 1..16 map to list indices 0..15; index 0 is priority 1, the highest.
     */
    private static final int PRIORITY_COUNT = 16;

    private volatile float presentValue;
    private volatile float relinquishDefault;
    private final List<PriorityValue> priorityValues;
    private final CommandablePersistence commandablePersistence;
    private final EngineeringUnits units;
    private volatile boolean outOfService;
    private volatile float interfaceValue;
    private final IntrinsicEventPropsMixin eventProps;
    private final FaultEventPropsMixin faultProps;
    private final AnalogLimitsMixin limits;

    /**
     * Create an Analog Output object.
     *
     * @param instanceNumber the device-unique instance number; 22 bits
     * @param objectName the BACnet object name; must be unique within the device.
     *                   See {@link BacnetObject#BacnetObject(ObjectIdentifier, String)} for the precondition.
     * @param initialValue the {@code Present_Value} at construction time
     * @param relinquishDefault the value used when every priority slot is NULL
     * @param units the engineering-unit code for {@code Units}. Immutable for the
     *              lifetime of the object.
     */
    public AnalogOutputObject(
            final int instanceNumber,
            final String objectName,
            final float initialValue,
            final float relinquishDefault,
            final EngineeringUnits units) {
        super(new ObjectIdentifier(ObjectType.ANALOG_OUTPUT.number(), instanceNumber), objectName);
        // This value holds only until the first recompute. With every slot NULL, that recompute
        // yields relinquishDefault, not initialValue.
        this.presentValue = initialValue;
        this.relinquishDefault = relinquishDefault;
        this.units = units;

        // All 16 slots start as NULL. The synchronized list guards single calls only, so iteration
        // and update-then-recompute sequences lock on the list explicitly.
        this.priorityValues = Collections.synchronizedList(new ArrayList<>(Collections.nCopies(PRIORITY_COUNT, new PriorityValue.NullPriority())));
        // Persistence receives the slot list, a getter and a raw-bytes setter for
        // relinquishDefault, and the recompute callback. The setter itself does not recompute.
        this.commandablePersistence = newCommandablePersistence(priorityValues, () -> new Real(this.relinquishDefault),
                bytes -> this.relinquishDefault = Real.decode(DecodeBuffer.wrap(bytes)).value(), this::recomputePresentValue);

        this.eventProps =
                new IntrinsicEventPropsMixin(
                        this,
                        new EventParameter.OutOfRange(
                                new UnsignedInteger(0L),
                                new Real(0.0f),
                                new Real(100.0f),
                                new Real(0.0f)));
        this.faultProps =
                new FaultEventPropsMixin(
                        this,
                        new FaultParameter.FaultOutOfRange(
                                new FaultParameter.FaultNormalValue(new Real(0.0f)),
                                new FaultParameter.FaultNormalValue(new Real(100.0f))));
        // False means this object exposes no fault-limit properties.
        this.limits = new AnalogLimitsMixin(this, /*faultLimits=*/ false);

        // Evaluation reads the field, so it follows whichever value was set last, whether
        // commanded or direct.
        IntrinsicReportingMixin reporting =
                newIntrinsicReporting(
                        new OutOfRangeAlgo(),
                        () -> new Real(presentValue),
                        eventProps::eventParameters,
                        () -> outOfService,
                        () -> Optional.of(limits.limitEnable()),
                        NotifyType.ALARM);
        reporting.setFaultReporting(
                new FaultOutOfRangeAlgo(),
                faultProps::faultParameters,
                faultProps::reliabilityEvaluationInhibit);

        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> new Real(presentValue));
        registerProperty(
                PropertyIdentifier.RELINQUISH_DEFAULT, () -> new Real(relinquishDefault));
        registerProperty(PropertyIdentifier.UNITS, () -> units);
        registerProperty(
                PropertyIdentifier.PRIORITY_ARRAY,
                () -> {
                    // The copy is taken under the lock so that the array reflects one moment,
                    // never half of a concurrent command.
                    synchronized (priorityValues) {
                        return new PriorityArray(List.copyOf(priorityValues));
                    }
                });
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.INTERFACE_VALUE, () -> new Real(interfaceValue));
        registerEventReporting(reporting);
        // PRESENT_VALUE gets both a commandable and a plain handler. The plain one only sets the
        // field and leaves the priority array untouched.
        registerCommandableProperty(PropertyIdentifier.PRESENT_VALUE, this::writePresentValue);
        registerWritableProperty(
                PropertyIdentifier.PRESENT_VALUE,
                valueBytes -> setPresentValue(Real.decode(DecodeBuffer.wrap(valueBytes)).value()));
        registerWritableProperty(
                PropertyIdentifier.RELINQUISH_DEFAULT,
                valueBytes -> setRelinquishDefault(Real.decode(DecodeBuffer.wrap(valueBytes)).value()));
        registerWritableProperty(
                PropertyIdentifier.INTERFACE_VALUE,
                valueBytes -> interfaceValue = decodeSingleValue(valueBytes, Real::decode).value());
        registerWritableProperty(
                PropertyIdentifier.OUT_OF_SERVICE,
                valueBytes -> outOfService = decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
    }

    @Override
    public EventType eventType() {
        return eventProps.eventType();
    }

    /**
     * Commandable write of {@code PRESENT_VALUE} at a 1-based priority. A BACnet NULL releases
     * the slot at that priority. The present value is recomputed and the persistence is notified.
     */
    private void writePresentValue(final byte[] valueBytes, final int priority) {
        // The slot update and the recompute share one lock, so concurrent commands cannot
        // interleave between them.
        synchronized (priorityValues) {
            PriorityValue newValue;
            if (isBacnetNull(valueBytes)) {
                newValue = new PriorityValue.NullPriority();
            } else {
                newValue = new PriorityValue.RealPriority(new Real(Real.decode(DecodeBuffer.wrap(valueBytes)).value()));
            }
            // For example, priority 8 goes to index 7. A priority outside 1..16 makes set throw
            // IndexOutOfBoundsException before anything changes.
            priorityValues.set(priority - 1, newValue);
            recomputePresentValue();
        }
        // This runs after the lock is released, so persistence work never holds up other writers.
        commandablePersistence.onStateChanged();
    }

    /** Enable crash-restart persistence; see {@link CommandablePersistence}. */
    public void setPersistence(final Persistence persistence, final String key) {
        commandablePersistence.setPersistence(persistence, key);
    }

    /** Current present value. */
    public float presentValue() {
        return presentValue;
    }

    /** Current relinquish-default value. */
    public float relinquishDefault() {
        return relinquishDefault;
    }

    /**
     * Set the present value directly, bypassing the priority array; the next recompute
     * overwrites it.
     */
    public void setPresentValue(final float value) {
        // This is not persisted and changes no slot. The next command or relinquish-default write
        // recomputes and discards it.
        this.presentValue = value;
    }

    /**
     * Set the relinquish-default and immediately recompute present value (in case no higher
     * priority is active).
     */
    public void setRelinquishDefault(final float value) {
        // The field is written outside the list lock, and the recompute then takes the lock to
        // choose the winner.
        this.relinquishDefault = value;
        recomputePresentValue();
        commandablePersistence.onStateChanged();
    }

    /**
     * Present value is the highest-priority non-NULL entry, or relinquish-default when every
     * slot is NULL.
     */
    private void recomputePresentValue() {
        synchronized (priorityValues) {
            // Scanning from index 0 means the first real value found is the highest priority. For
            // example, slot 8 = 20.0 and slot 16 = 5.0 gives 20.0; releasing slot 8 gives 5.0;
            // releasing both gives relinquishDefault.
            for (PriorityValue priorityValue : priorityValues) {
                if (priorityValue instanceof PriorityValue.RealPriority realValue) {
                    this.presentValue = realValue.value().value();
                    return;
                }
            }
            this.presentValue = relinquishDefault;
        }
    }

    private BitString statusFlags() {
        boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[OUT_OF_SERVICE_FLAG_INDEX] = outOfService;
        return new BitString(flags);
    }

}
