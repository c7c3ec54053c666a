package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;

/**
 * The state of one COV subscriber on one object: who to notify, for how long, and the last value
 * reported against the COV increment.
 */
public final class CovContext {

  private final Clock clock;
  private final Address address;
  private final UnsignedInteger subscriberProcessIdentifier;
  /** Null for a whole-object subscription. */
  private final PropertyIdentifier monitoredProperty;
  private final PropertyIdentifier exposedMonitoredProperty;
  private boolean issueConfirmedNotifications;
  /** Expiry in clock milliseconds; 0 means the subscription never expires. */
  private long expiryMillis;
  private Real covIncrement;
  private Encodable lastCovIncrementValue;

  public CovContext(final Clock clock, final Address address,
      final UnsignedInteger subscriberProcessIdentifier, final PropertyIdentifier monitoredProperty,
      final PropertyIdentifier exposedMonitoredProperty) {
    this.clock = clock;
    this.address = address;
    this.subscriberProcessIdentifier = subscriberProcessIdentifier;
    this.monitoredProperty = monitoredProperty;
    this.exposedMonitoredProperty = exposedMonitoredProperty;
  }

  public Address address() {
    return address;
  }

  public UnsignedInteger subscriberProcessIdentifier() {
    return subscriberProcessIdentifier;
  }

  public PropertyIdentifier monitoredProperty() {
    return monitoredProperty;
  }

  public PropertyIdentifier exposedMonitoredProperty() {
    return exposedMonitoredProperty;
  }

  public boolean isObjectSubscription() {
    return monitoredProperty == null;
  }

  public boolean issueConfirmedNotifications() {
    return issueConfirmedNotifications;
  }

  public void setIssueConfirmedNotifications(final boolean issueConfirmedNotifications) {
    this.issueConfirmedNotifications = issueConfirmedNotifications;
  }

  /** Starts the lifetime from now; a lifetime of 0 never expires. */
  public void setExpiryTime(final int lifetimeSeconds) {
    this.expiryMillis = lifetimeSeconds == 0 ? 0 : clock.millis() + lifetimeSeconds * 1000L;
  }

  public boolean hasExpired(final long nowMillis) {
    return expiryMillis != 0 && nowMillis >= expiryMillis;
  }

  /** Whole seconds left, rounded up; 0 for a subscription that never expires. */
  public int secondsRemaining(final long nowMillis) {
    if (expiryMillis == 0) {
      return 0;
    }
    return (int) Math.max(0, (expiryMillis - nowMillis + 999) / 1000);
  }

  /** The per-subscription increment, or null to use the object's. */
  public Real covIncrement() {
    return covIncrement;
  }

  public void setCovIncrement(final Real covIncrement) {
    this.covIncrement = covIncrement;
  }

  /** The value last reported, the baseline for the COV increment; null before the first. */
  public Encodable lastCovIncrementValue() {
    return lastCovIncrementValue;
  }

  public void setLastCovIncrementValue(final Real value) {
    this.lastCovIncrementValue = value;
  }
}
