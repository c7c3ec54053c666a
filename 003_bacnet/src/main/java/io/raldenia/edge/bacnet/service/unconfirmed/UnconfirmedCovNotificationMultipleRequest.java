/*
 * Holds an unconfirmed COV-multiple notification and reuses the confirmed request for its wire
 * form. The compact constructor checks every component for null, with an absent timestamp
 * expressed as Optional.empty(), and stores a copy of the notification list. encode builds a
 * ConfirmedCovNotificationMultipleRequest from the same five values and lets it write the bytes,
 * and decode does the reverse. The two services therefore share one byte layout, and any change to
 * it lives in the confirmed type.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.service.confirmed.ConfirmedCovNotificationMultipleRequest;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.Optional;

/**
 * Unconfirmed-COV-Notification-Multiple-Request.
 */
public record UnconfirmedCovNotificationMultipleRequest(
    Unsigned32 subscriberProcessIdentifier,
    ObjectIdentifier initiatingDeviceIdentifier,
    UnsignedInteger timeRemaining,
    Optional<DateTime> timestamp,
    List<ConfirmedCovNotificationMultipleRequest.CovNotification> listOfCovNotifications)
    implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public UnconfirmedCovNotificationMultipleRequest {
    if (subscriberProcessIdentifier == null) {
      throw new IllegalArgumentException("subscriberProcessIdentifier cannot be null");
    }
    if (initiatingDeviceIdentifier == null) {
      throw new IllegalArgumentException("initiatingDeviceIdentifier cannot be null");
    }
    if (timeRemaining == null) {
      throw new IllegalArgumentException("timeRemaining cannot be null");
    }
    // A null Optional is rejected rather than treated as absent, so callers must pass
    // Optional.empty() when no timestamp is sent.
    if (timestamp == null) {
      throw new IllegalArgumentException("timestamp cannot be null (use Optional.empty())");
    }
    if (listOfCovNotifications == null) {
      throw new IllegalArgumentException("listOfCovNotifications cannot be null");
    }
    // List.copyOf detaches the record from the caller's list and throws NullPointerException if
    // any element is null.
    listOfCovNotifications = List.copyOf(listOfCovNotifications);
  }

  /**
   * Returns an immutable copy of the encoded items.
   */
  @Override
  public List<ConfirmedCovNotificationMultipleRequest.CovNotification> listOfCovNotifications() {
    // The accessor hands out an unmodifiable list from List.copyOf rather than the field itself.
    return List.copyOf(listOfCovNotifications);
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // The confirmed request exists only to write the bytes and is not kept.
    new ConfirmedCovNotificationMultipleRequest(
        subscriberProcessIdentifier,
        initiatingDeviceIdentifier,
        timeRemaining,
        timestamp,
        listOfCovNotifications).encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static UnconfirmedCovNotificationMultipleRequest decode(final DecodeBuffer buffer) {
    // Decoding goes through the confirmed type, and its five accessors then rebuild this record,
    // which runs the null checks again and copies the list again.
    var decoded = ConfirmedCovNotificationMultipleRequest.decode(buffer);
    return new UnconfirmedCovNotificationMultipleRequest(
        decoded.subscriberProcessIdentifier(),
        decoded.initiatingDeviceIdentifier(),
        decoded.timeRemaining(),
        decoded.timestamp(),
        decoded.listOfCovNotifications());
  }
}
