/*
 * Models a BACnet Alert Enrollment object that reports alerts on demand rather than by watching a
 * value. Its present value is the device identifier given at construction. An AlertReportingMixin,
 * registered as its event reporter, builds each notification when the application calls
 * issueAlert. The shorter overload supplies the vendor identifier stored at construction and
 * delegates to the full one. The full overload passes this object, the device identifier, the time
 * and the parameters to the mixin.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.event.AlertReportingMixin;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.constructed.EventTimeStamps;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Instant;
import java.util.List;

/**
 * Alert Enrollment object: an extended-event reporter whose alerts are issued
 * directly by the application through {@link AlertReportingMixin}.
 */
public final class AlertEnrollmentObject extends BacnetObject {
  private final ObjectIdentifier deviceIdentifier;
  private final Unsigned16 defaultVendorId;
  private final long notificationClass;
  private volatile boolean eventDetectionEnable;
  private final AlertReportingMixin alertReporting;

  public AlertEnrollmentObject(final int instanceNumber, final String objectName,
                               final ObjectIdentifier deviceIdentifier, final int vendorIdentifier,
                               final long notificationClass, final NotifyType notifyType) {
    super(new ObjectIdentifier(ObjectType.ALERT_ENROLLMENT.number(), instanceNumber), objectName);
    this.deviceIdentifier = deviceIdentifier;
    // The vendor identifier is kept as an Unsigned16, and its value is what the shorter issueAlert
    // overload sends.
    this.defaultVendorId = new Unsigned16(vendorIdentifier);
    this.notificationClass = notificationClass;

    // The time with every field set to 0xFF is the starting value of all three event time stamps
    // held by the mixin.
    TimeStamp unspecified = new TimeStamp.TimeStampTime(new BacnetTime(0xFF, 0xFF, 0xFF, 0xFF));
    this.alertReporting = new AlertReportingMixin(notifyType,
      new EventTransitionBits(false, false, true),
      new EventTimeStamps(unspecified, unspecified, unspecified));

    // The present value is the device identifier fixed at construction, not an alert source.
    registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> deviceIdentifier);
    registerProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE,
      () -> new BacnetBoolean(eventDetectionEnable));
    registerProperty(PropertyIdentifier.NOTIFICATION_CLASS,
      () -> new UnsignedInteger(notificationClass));
    registerProperty(PropertyIdentifier.VENDOR_IDENTIFIER, () -> defaultVendorId);
    registerEventReporting(alertReporting);
  }

  /**
   * This returns the fixed class given at construction; nothing here changes it.
   */
  @Override
  public long notificationClass() {
    return notificationClass;
  }

  /** Alerts are always reported as extended events. */
  @Override
  public EventType eventType() {
    return EventType.EXTENDED;
  }

  /** Issue an alert using this object's default vendor identifier. */
  public EventNotification issueAlert(final ObjectIdentifier alertSource,
                                      final long extendedEventType, final Instant now,
                                      final ApplicationValue... parameters) {
    // The stored Unsigned16 value is widened to long and passed as the vendor identifier.
    return issueAlert(alertSource, defaultVendorId.value(), extendedEventType, now, parameters);
  }

  /**
   * Issue an alert via the {@link AlertReportingMixin}, with the device
   * identifier as the initiating device, and return the resulting
   * {@link EventNotification}, or {@code null} when none is produced.
   */
  public EventNotification issueAlert(final ObjectIdentifier alertSource,
                                      final long vendorIdentifier,
                                      final long extendedEventType, final Instant now,
                                      final ApplicationValue... parameters) {
    // List.of throws NullPointerException if any parameter is null. An empty result from the mixin
    // is turned into null, so callers must check for it.
    return alertReporting.issueAlert(this, deviceIdentifier, now,
      alertSource, new UnsignedInteger(vendorIdentifier),
      new UnsignedInteger(extendedEventType),
      List.of(parameters)).orElse(null);
  }
}
