/*
 * Keeps the limit, deadband, limit-enable and resolution values of one analog object and exposes
 * them through the owner's property registry. Each property gets a read supplier that wraps the
 * current field and a write handler that decodes one value and replaces that field. The fields are
 * volatile, so a value written through the property path is seen by later reads and by event
 * evaluation without any locking.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.constructed.LimitEnable;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;

/**
 * Limit, deadband, limit-enable and resolution properties shared by the analog objects;
 * fault limits are registered optionally.
 */
final class AnalogLimitsMixin {

  private volatile float highLimit = 100.0f;
  private volatile float lowLimit = 0.0f;
  private volatile float deadband = 0.0f;
  /**
   * Both fault limits start as NaN, so a read before any write returns NaN rather than a numeric
   * bound.
   */
  private volatile float faultHighLimit = Float.NaN;
  private volatile float faultLowLimit = Float.NaN;
  private volatile float resolution = 0.1f;
  /**
   * The write handler replaces this whole reference rather than changing the existing object, so
   * limitEnable() returns whichever value was written last.
   */
  private volatile LimitEnable limitEnable = new LimitEnable(true, true);
  private final boolean faultLimits;

  AnalogLimitsMixin(final BacnetObject owner, final boolean includeFaultLimits) {
    this.faultLimits = includeFaultLimits;
    owner.registerProperty(PropertyIdentifier.HIGH_LIMIT, () -> new Real(highLimit));
    owner.registerProperty(PropertyIdentifier.LOW_LIMIT, () -> new Real(lowLimit));
    owner.registerProperty(PropertyIdentifier.DEADBAND, () -> new Real(deadband));
    owner.registerProperty(PropertyIdentifier.LIMIT_ENABLE, () -> limitEnable);
    owner.registerProperty(PropertyIdentifier.RESOLUTION, () -> new Real(resolution));
    owner.registerWritableProperty(
        PropertyIdentifier.HIGH_LIMIT,
        valueBytes -> highLimit = BacnetObject.decodeSingleValue(valueBytes, Real::decode).value());
    owner.registerWritableProperty(
        PropertyIdentifier.LOW_LIMIT,
        valueBytes -> lowLimit = BacnetObject.decodeSingleValue(valueBytes, Real::decode).value());
    owner.registerWritableProperty(
        PropertyIdentifier.DEADBAND,
        valueBytes -> deadband = BacnetObject.decodeSingleValue(valueBytes, Real::decode).value());
    owner.registerWritableProperty(
        PropertyIdentifier.LIMIT_ENABLE,
        valueBytes -> limitEnable = BacnetObject.decodeSingleValue(valueBytes, LimitEnable::decode));
    owner.registerWritableProperty(
        PropertyIdentifier.RESOLUTION,
        valueBytes -> resolution = BacnetObject.decodeSingleValue(valueBytes, Real::decode).value());
    // When this is false, as the Analog Output passes, the fault-limit fields still exist, but no
    // property reads or writes them.
    if (includeFaultLimits) {
      owner.registerProperty(PropertyIdentifier.FAULT_HIGH_LIMIT, () -> new Real(faultHighLimit));
      owner.registerProperty(PropertyIdentifier.FAULT_LOW_LIMIT, () -> new Real(faultLowLimit));
      owner.registerWritableProperty(
          PropertyIdentifier.FAULT_HIGH_LIMIT,
          valueBytes -> faultHighLimit = BacnetObject.decodeSingleValue(valueBytes, Real::decode).value());
      owner.registerWritableProperty(
          PropertyIdentifier.FAULT_LOW_LIMIT,
          valueBytes -> faultLowLimit = BacnetObject.decodeSingleValue(valueBytes, Real::decode).value());
    }
  }

  /**
   * The analog objects call this from their intrinsic-reporting supplier on each evaluation, so a
   * written Limit_Enable takes effect at the next evaluation.
   */
  LimitEnable limitEnable() {
    return limitEnable;
  }
}
