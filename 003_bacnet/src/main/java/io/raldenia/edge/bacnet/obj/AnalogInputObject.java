package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.OutOfRangeAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultOutOfRangeAlgo;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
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

import java.util.Optional;
import java.util.function.Supplier;

/**
 * BACnet Analog Input — out-of-range intrinsic event reporting.
 *
 * <p>{@code LimitEnable} defaults to {@code <TRUE, TRUE>} and is passed to the event evaluation.
 * {@code Limit_Enable} and the fault-limit properties are present and writable.
 */
public final class AnalogInputObject extends BacnetObject {

    /**
     * Status_Flags is a four-bit string, and only index 3 (out-of-service) is ever set here. The
     * other three bits always read false.
     */
    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    /**
     * This supplier is called again on every Present_Value read and every event evaluation, and
     * the result is never cached, so get() should be cheap.
     */
    private final Supplier<Float> valueSupplier;
    private final IntrinsicEventPropsMixin eventProps;
    private final FaultEventPropsMixin faultProps;
    private final AnalogLimitsMixin limits;
    /**
     * These fields are volatile so that a write handled on one thread is seen by the read and
     * reporting lambdas on another thread.
     */
    private volatile boolean outOfService;
    private volatile float interfaceValue;

    /**
     * Create an Analog Input object.
     *
     * @param instanceNumber the device-unique instance number; 22 bits
     * @param objectName the BACnet object name; must be unique within the device.
     *                   See {@link BacnetObject#BacnetObject(ObjectIdentifier, String)} for the precondition.
     * @param valueSupplier supplier for {@code Present_Value}; invoked on every property read and
     *                      event evaluation.
     * @param units the engineering-unit code for {@code Units}. Immutable for the
     *              lifetime of the object.
     */
    public AnalogInputObject(
            final int instanceNumber,
            final String objectName,
            final Supplier<Float> valueSupplier,
            final EngineeringUnits units) {
        super(new ObjectIdentifier(ObjectType.ANALOG_INPUT.number(), instanceNumber), objectName);
        this.valueSupplier = valueSupplier;
        // These out-of-range defaults (low 0, high 100, the other two values 0) match the initial
        // limits held by AnalogLimitsMixin.
        this.eventProps =
                new IntrinsicEventPropsMixin(
                        this,
                        new EventParameter.OutOfRange(
                                new UnsignedInteger(0L),
                                new Real(0.0f), // lowLimit
                                new Real(100.0f), // highLimit
                                new Real(0.0f)));
        this.faultProps =
                new FaultEventPropsMixin(
                        this,
                        new FaultParameter.FaultOutOfRange(
                                new FaultParameter.FaultNormalValue(new Real(0.0f)),
                                new FaultParameter.FaultNormalValue(new Real(100.0f))));
        // Passing true also registers Fault_High_Limit and Fault_Low_Limit, which read as NaN
        // until they are written.
        this.limits = new AnalogLimitsMixin(this, /*faultLimits=*/ true);

        // The value, out-of-service state and Limit_Enable are all passed as lambdas and read
        // afresh on each evaluation. A later write therefore takes effect without rebuilding the
        // reporting mixin.
        IntrinsicReportingMixin reporting =
                newIntrinsicReporting(
                        new OutOfRangeAlgo(),
                        () -> new Real(valueSupplier.get()),
                        eventProps::eventParameters,
                        () -> outOfService,
                        () -> Optional.of(limits.limitEnable()),
                        NotifyType.ALARM);
        // Fault evaluation runs on the same input value, with its limits taken from faultProps.
        reporting.setFaultReporting(
                new FaultOutOfRangeAlgo(),
                faultProps::faultParameters,
                faultProps::reliabilityEvaluationInhibit);

        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> new Real(valueSupplier.get()));
        registerProperty(PropertyIdentifier.UNITS, () -> units);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.INTERFACE_VALUE, () -> new Real(interfaceValue));
        registerEventReporting(reporting);
        // A write replaces the flag only once the decode succeeds. A decode that throws leaves the
        // previous value in place.
        registerWritableProperty(
                PropertyIdentifier.OUT_OF_SERVICE,
                valueBytes ->
                        outOfService = decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
        registerWritableProperty(
                PropertyIdentifier.INTERFACE_VALUE,
                valueBytes -> interfaceValue = decodeSingleValue(valueBytes, Real::decode).value());
    }

    /**
     * Update the present value. No-op unless the backing {@link Supplier} also implements
     * {@link WritableFloatSupplier}.
     */
    public void setPresentValue(final float value) {
        // For any other supplier this call does nothing, and Present_Value keeps tracking the
        // supplier.
        if (valueSupplier instanceof WritableFloatSupplier ws) {
            ws.setValue(value);
        }
    }

    /**
     * A {@link Supplier} whose backing value can also be updated from outside the object.
     */
    public interface WritableFloatSupplier extends Supplier<Float> {
        /** Update the value backing this supplier. */
        void setValue(float value);
    }

    @Override
    public EventType eventType() {
        return eventProps.eventType();
    }

    /**
     * Index 3 holds out-of-service, so a new boolean[4] with only that bit set reads e.g.
     * <false,false,false,true>.
     */
    private BitString statusFlags() {
        boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[OUT_OF_SERVICE_FLAG_INDEX] = outOfService;
        return new BitString(flags);
    }
}
