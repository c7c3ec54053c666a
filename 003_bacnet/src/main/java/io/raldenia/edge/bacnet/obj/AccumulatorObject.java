/*
 * Models a BACnet Accumulator object whose properties are wired up in the constructor: readable
 * ones as suppliers and writable ones as byte-decoding setters, both registered with the base
 * class. Within this class, writing VALUE_SET is the only path that changes the count. It saves
 * the previous present value, stores the new value reduced modulo maxPresValue + 1, and stamps the
 * change time. Intrinsic reporting watches the present value with an unsigned-range event
 * algorithm and an out-of-range fault algorithm, taking their parameters from mixins built here.
 * Mutable fields are volatile so that reads on other threads see the latest write.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.UnsignedRangeAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultOutOfRangeAlgo;
import io.raldenia.edge.bacnet.type.constructed.AccumulatorRecord;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.LimitEnable;
import io.raldenia.edge.bacnet.type.constructed.Prescale;
import io.raldenia.edge.bacnet.type.constructed.Scale;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Optional;

/**
 * Accumulator object: an unsigned counter set through {@code valueSet} that
 * rolls over modulo {@code maxPresValue + 1}, with prescale/scale, pulse rate,
 * limit and logging record properties, and intrinsic event and fault reporting.
 */
public final class AccumulatorObject extends BacnetObject {
  /**
   * The status-flags bit string has four flags, and only index 3 (out of service) is ever set.
   */
  private static final int STATUS_FLAGS_LENGTH = 4;
  /**
   * This is 2^32 − 1, the largest 32-bit unsigned value; it is the default max present value and
   * the fault high limit.
   */
  private static final long DEFAULT_MAX_PRES_VALUE = 4_294_967_295L;

  private volatile long presentValue;
  private volatile long valueBeforeChange;
  private volatile long valueSet;
  private volatile long maxPresValue;
  private volatile float scaleFactor;
  private volatile boolean outOfService;
  private volatile String description;
  private volatile DateTime valueChangeTime;
  private final EngineeringUnits units;
  private final IntrinsicEventPropsMixin eventProps;
  private final FaultEventPropsMixin faultProps;
  /**
   * Both limits start enabled, and event evaluation reads this field on each pass.
   */
  private volatile LimitEnable limitEnable = new LimitEnable(true, true);
  private volatile long highLimit = 4_294_967_295L;
  private volatile long lowLimit;
  /**
   * Fault limits read as NaN until a client writes them.
   */
  private volatile float faultHighLimit = Float.NaN;
  private volatile float faultLowLimit = Float.NaN;
  private volatile Prescale prescale;
  private volatile Scale scale;
  private volatile long pulseRate;
  private volatile long limitMonitoringInterval;
  private volatile AccumulatorRecord loggingRecord;

  public AccumulatorObject(final int instanceNumber, final String objectName,
                           final String description, final EngineeringUnits units,
                           final long maxPresValue, final float scaleFactor) {
    super(new ObjectIdentifier(ObjectType.ACCUMULATOR.number(), instanceNumber), objectName);
    // The defaults are a prescale of 1 and 0 and a real scale of 1.0, and both can be replaced by
    // writes.
    this.prescale = new Prescale(new UnsignedInteger(1), new UnsignedInteger(0));
    this.scale = new Scale.RealScale(new Real(1.0f));
    this.description = description;
    this.units = units;
    this.maxPresValue = maxPresValue;
    this.scaleFactor = scaleFactor;
    this.valueChangeTime = currentDateTime();

    // The unsigned-range event parameters are seeded with 0, 0 and the constructor's maxPresValue.
    this.eventProps = new IntrinsicEventPropsMixin(this,
      new EventParameter.UnsignedRange(
        new UnsignedInteger(0), new UnsignedInteger(0), new UnsignedInteger(maxPresValue)));
    // The fault parameters use 0 and DEFAULT_MAX_PRES_VALUE whatever maxPresValue was passed.
    this.faultProps = new FaultEventPropsMixin(this,
      new FaultParameter.FaultOutOfRange(
        new FaultParameter.FaultNormalValue(
          new UnsignedInteger(0)),
        new FaultParameter.FaultNormalValue(
          new UnsignedInteger(DEFAULT_MAX_PRES_VALUE))));

    // Reporting pulls the present value, out-of-service flag and limit enable through suppliers,
    // so every evaluation sees the current field values.
    IntrinsicReportingMixin reporting = newIntrinsicReporting(
      new UnsignedRangeAlgo(), () -> new UnsignedInteger(presentValue),
      eventProps::eventParameters, () -> outOfService, () -> Optional.of(limitEnable),
      NotifyType.ALARM);
    // Fault reporting is attached to the same mixin before it is registered.
    reporting.setFaultReporting(new FaultOutOfRangeAlgo(),
      faultProps::faultParameters, faultProps::reliabilityEvaluationInhibit);

    // The description, units, scale-factor and max-present-value suppliers capture the constructor
    // parameters of the same names, which shadow the fields.
    registerProperty(PropertyIdentifier.DESCRIPTION, () -> new CharacterString(description));
    registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> new UnsignedInteger(presentValue));
    registerProperty(PropertyIdentifier.UNITS, () -> units);
    registerProperty(PropertyIdentifier.SCALE_FACTOR, () -> new Real(scaleFactor));
    registerProperty(PropertyIdentifier.MAX_PRES_VALUE, () -> new UnsignedInteger(maxPresValue));
    registerProperty(PropertyIdentifier.VALUE_SET, () -> new UnsignedInteger(valueSet));
    registerProperty(PropertyIdentifier.VALUE_BEFORE_CHANGE,
      () -> new UnsignedInteger(valueBeforeChange));
    registerProperty(PropertyIdentifier.VALUE_CHANGE_TIME, () -> valueChangeTime);
    registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
    // Status flags are rebuilt on every read, so they track outOfService.
    registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
    registerProperty(PropertyIdentifier.HIGH_LIMIT, () -> new UnsignedInteger(highLimit));
    registerProperty(PropertyIdentifier.LOW_LIMIT, () -> new UnsignedInteger(lowLimit));
    registerProperty(PropertyIdentifier.FAULT_HIGH_LIMIT, () -> new Real(faultHighLimit));
    registerProperty(PropertyIdentifier.FAULT_LOW_LIMIT, () -> new Real(faultLowLimit));
    registerProperty(PropertyIdentifier.LIMIT_ENABLE, () -> limitEnable);
    registerProperty(PropertyIdentifier.PRESCALE, () -> prescale);
    registerProperty(PropertyIdentifier.SCALE, () -> scale);
    registerProperty(PropertyIdentifier.PULSE_RATE, () -> new UnsignedInteger(pulseRate));
    registerProperty(PropertyIdentifier.LIMIT_MONITORING_INTERVAL,
      () -> new UnsignedInteger(limitMonitoringInterval));
    registerProperty(PropertyIdentifier.LOGGING_RECORD, () -> loggingRecord);
    registerEventReporting(reporting);

    // Each writer decodes a single value from the raw property bytes and then replaces the backing
    // field.
    registerWritableProperty(PropertyIdentifier.VALUE_SET, this::setValueSet);
    registerWritableProperty(PropertyIdentifier.OUT_OF_SERVICE, this::setOutOfService);
    registerWritableProperty(PropertyIdentifier.HIGH_LIMIT,
      valueBytes -> highLimit = decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
    registerWritableProperty(PropertyIdentifier.LOW_LIMIT,
      valueBytes -> lowLimit = decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
    registerWritableProperty(PropertyIdentifier.FAULT_HIGH_LIMIT,
      valueBytes -> faultHighLimit = decodeSingleValue(valueBytes, Real::decode).value());
    registerWritableProperty(PropertyIdentifier.FAULT_LOW_LIMIT,
      valueBytes -> faultLowLimit = decodeSingleValue(valueBytes, Real::decode).value());
    registerWritableProperty(PropertyIdentifier.LIMIT_ENABLE,
      valueBytes -> limitEnable = decodeSingleValue(valueBytes, LimitEnable::decode));
    registerWritableProperty(PropertyIdentifier.PRESCALE,
      valueBytes -> prescale = decodeSingleValue(valueBytes, Prescale::decode));
    registerWritableProperty(PropertyIdentifier.SCALE,
      valueBytes -> scale = decodeSingleValue(valueBytes, Scale::decode));
    registerWritableProperty(PropertyIdentifier.PULSE_RATE,
      valueBytes -> pulseRate = decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
    registerWritableProperty(PropertyIdentifier.LIMIT_MONITORING_INTERVAL,
      valueBytes -> limitMonitoringInterval = decodeSingleValue(valueBytes,
        UnsignedInteger::decode).value());
    registerWritableProperty(PropertyIdentifier.LOGGING_RECORD,
      valueBytes -> loggingRecord = decodeSingleValue(valueBytes, AccumulatorRecord::decode));
  }

  /**
   * The event type comes from the event-properties mixin rather than being fixed here.
   */
  @Override
  public EventType eventType() {
    return eventProps.eventType();
  }

  public AccumulatorObject(final int instanceNumber, final String objectName) {
    // Defaults: an empty description, NO_UNITS, a max of 2^32 − 1 and a scale factor of 1.
    this(instanceNumber, objectName, "", EngineeringUnits.NO_UNITS, DEFAULT_MAX_PRES_VALUE, 1.0f);
  }

  public long presentValue() {
    return presentValue;
  }

  public long valueBeforeChange() {
    return valueBeforeChange;
  }

  public long valueSet() {
    return valueSet;
  }

  public DateTime valueChangeTime() {
    return valueChangeTime;
  }

  public String description() {
    return description;
  }

  public float scaleFactor() {
    return scaleFactor;
  }

  /**
   * The old present value is captured before it is overwritten, and valueSet keeps the unwrapped
   * number. For example, with maxPresValue 999, writing 1234 stores presentValue 234 and valueSet
   * 1234.
   */
  private void setValueSet(final byte[] valueBytes) {
    long newValue = decodeSingleValue(valueBytes, UnsignedInteger::decode).value();
    valueBeforeChange = presentValue;
    presentValue = wrapValue(newValue);
    valueSet = newValue;
    valueChangeTime = currentDateTime();
  }

  private void setOutOfService(final byte[] valueBytes) {
    outOfService = decodeSingleValue(valueBytes, BacnetBoolean::decode).value();
  }

  /**
   * Rolls the value over at {@code maxPresValue + 1}. When
   * {@code maxPresValue} is not positive the value is left as is.
   */
  private long wrapValue(final long value) {
    // A value of 0 or less skips wrapping; −1 would otherwise give a modulus of zero.
    if (maxPresValue <= 0) {
      return value;
    }
    // With the default maximum the modulus is 4294967296, so a write of 4294967296 becomes 0.
    long modulus = maxPresValue + 1;
    long wrapped = value % modulus;
    // Java's % keeps the dividend's sign, so a negative remainder is shifted up. For example, with
    // maxPresValue 9, −3 % 10 = −3, which becomes 7.
    return wrapped < 0 ? wrapped + modulus : wrapped;
  }

  private BitString statusFlags() {
    boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
    // Index 3 is out of service, and the other three flags stay false.
    flags[3] = outOfService;
    return new BitString(flags);
  }

  private static DateTime currentDateTime() {
    // This uses the system clock in the default time zone.
    return new DateTime(BacnetDate.of(LocalDate.now()), BacnetTime.of(LocalTime.now()));
  }
}
