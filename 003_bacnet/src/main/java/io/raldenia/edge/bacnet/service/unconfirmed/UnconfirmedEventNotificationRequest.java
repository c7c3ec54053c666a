package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * Unconfirmed-EventNotification-Request.
 */
public record UnconfirmedEventNotificationRequest(EventNotification notification)
    implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public UnconfirmedEventNotificationRequest {
    // Refused here because encode hands straight to notification and never checks it.
    if (notification == null) {
      throw new IllegalArgumentException("UnconfirmedEventNotificationRequest notification cannot be null");
    }
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // The body comes entirely from the shared EventNotification, with no extra tag around it.
    notification.encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static UnconfirmedEventNotificationRequest decode(final DecodeBuffer buffer) {
    return new UnconfirmedEventNotificationRequest(EventNotification.decode(buffer));
  }
}
