package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.service.CovNotification;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * Unconfirmed-COV-Notification-Request.
 */
public record UnconfirmedCovNotificationRequest(CovNotification notification)
    implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public UnconfirmedCovNotificationRequest {
    // Encode delegates to notification without a check, so null is refused here.
    if (notification == null) {
      throw new IllegalArgumentException("UnconfirmedCovNotificationRequest notification cannot be null");
    }
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // The body is whatever the shared CovNotification writes. This record adds no tags of its own.
    notification.encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static UnconfirmedCovNotificationRequest decode(final DecodeBuffer buffer) {
    return new UnconfirmedCovNotificationRequest(CovNotification.decode(buffer));
  }
}
