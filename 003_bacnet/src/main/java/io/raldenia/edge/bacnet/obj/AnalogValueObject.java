/*
 * Models an analog value point whose present value is set directly, either by a property write or
 * by setPresentValue. It is checked by an out-of-range event algorithm and a fault out-of-range
 * algorithm. The constructor first builds the event, limit and fault mixins, which register their
 * own properties on this object. It then wires an intrinsic-reporting mixin whose suppliers read
 * the present value, the out-of-service flag, the event parameters and limit-enable each time it
 * evaluates. This object's own properties are registered after that, and each write decodes a
 * single value into the volatile field that those suppliers read.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.OutOfRangeAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultOutOfRangeAlgo;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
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

/**
 * BACnet Analog Value (2) — out-of-range intrinsic event reporting, with limit and fault-limit
 * properties provided by {@link AnalogLimitsMixin}.
 */
public final class AnalogValueObject extends BacnetObject {

  private volatile float presentValue;
  private volatile boolean outOfService;
  private final IntrinsicEventPropsMixin eventProps;
  private final AnalogLimitsMixin limits;
  private final FaultEventPropsMixin faultProps;
  /**
   * Starts at 0 until a NOTIFICATION_CLASS write sets it; both the property supplier and
   * notificationClass() read this field.
   */
  private long notificationClass;

  /**
   * Create an Analog Value object.
   *
   * @param instanceNumber the device-unique instance number; 22 bits
   * @param objectName the BACnet object name; must be unique within the device. See {@link
   *     BacnetObject#BacnetObject(ObjectIdentifier, String)} for the precondition.
   * @param initialValue the {@code Present_Value} at construction time
   * @param units the engineering-unit code for {@code Units}. Immutable for the lifetime of
   *     the object.
   */
  public AnalogValueObject(
          final int instanceNumber,
          final String objectName,
          final float initialValue,
          final EngineeringUnits units) {
    super(new ObjectIdentifier(ObjectType.ANALOG_VALUE.number(), instanceNumber), objectName);
    this.presentValue = initialValue;
    this.eventProps =
            new IntrinsicEventPropsMixin(
                    this,
                    new EventParameter.OutOfRange(
                  new UnsignedInteger(0L),
                  new Real(0.0f),
                  new Real(100.0f),
                  new Real(0.0f)));
    // Fault limits are included, so FAULT_HIGH_LIMIT and FAULT_LOW_LIMIT can be read and written
    // on this object.
    this.limits = new AnalogLimitsMixin(this, /*faultLimits=*/ true);
    this.faultProps =
            new FaultEventPropsMixin(
                    this,
                    new FaultParameter.FaultOutOfRange(
                  new FaultParameter.FaultNormalValue(new Real(0.0f)),
                  new FaultParameter.FaultNormalValue(new Real(100.0f))));

    // The suppliers are lambdas over fields, so each evaluation sees the current present value,
    // out-of-service flag and limit-enable, not values captured at construction.
    IntrinsicReportingMixin reporting =
  newIntrinsicReporting(
    new OutOfRangeAlgo(),
    () -> new Real(presentValue),
    eventProps::eventParameters,
    () -> outOfService,
    () -> Optional.of(limits.limitEnable()),
    NotifyType.ALARM);
    // Fault reporting is attached before registerEventReporting below, so the mixin is registered
    // with both its event and fault algorithms in place.
    reporting.setFaultReporting(
  new FaultOutOfRangeAlgo(),
  faultProps::faultParameters,
  faultProps::reliabilityEvaluationInhibit);

    registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> new Real(presentValue));
    // The units argument is captured by the lambda, and the same value is returned on every read.
    registerProperty(PropertyIdentifier.UNITS, () -> units);
    registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
    registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
    registerProperty(PropertyIdentifier.NOTIFICATION_CLASS, () -> new UnsignedInteger(notificationClass));
    registerEventReporting(reporting);
    // A PRESENT_VALUE write replaces the value outright through setPresentValue; this object has
    // no priority array, unlike the Analog Output.
    registerWritableProperty(
        PropertyIdentifier.PRESENT_VALUE,
        valueBytes -> setPresentValue(decodeSingleValue(valueBytes, Real::decode).value()));
    registerWritableProperty(
        PropertyIdentifier.OUT_OF_SERVICE,
        valueBytes -> outOfService = decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
    registerWritableProperty(
        PropertyIdentifier.NOTIFICATION_CLASS,
        valueBytes ->
            notificationClass = decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
  }

  @Override
  public long notificationClass() {
    return notificationClass;
  }

  @Override
  public EventType eventType() {
    return eventProps.eventType();
  }

  /** Current present value. */
  public float presentValue() {
    return presentValue;
  }

  /**
   * Update the present value directly.
   */
  public void setPresentValue(final float value) {
    this.presentValue = value;
  }

  /**
   * The flags are built fresh on each read from the current event state and out-of-service flag.
   * For example, with Event_State NORMAL and Out_Of_Service written true, the result is false,
   * false, false, true.
   */
  private BitString statusFlags() {
    return new BitString(
        new boolean[] {
          eventState() != EventState.NORMAL, // IN_ALARM mirrors Event_State
          false, // FAULT
          false, // OVERRIDDEN (not modelled)
          outOfService
        });
  }
}
