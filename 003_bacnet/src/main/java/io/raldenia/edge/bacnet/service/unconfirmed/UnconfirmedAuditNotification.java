package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.service.confirmed.ConfirmedAuditNotificationRequest;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.AuditNotification;

import java.util.List;

/**
 * Unconfirmed-AuditNotification-Request.
 */
public record UnconfirmedAuditNotification(
    List<AuditNotification> notifications) implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public UnconfirmedAuditNotification {
    if (notifications == null) {
      throw new IllegalArgumentException("UnconfirmedAuditNotification notifications cannot be null");
    }
    // Copying detaches the record from the caller's list and rejects null elements, since
    // List.copyOf throws on them.
    notifications = List.copyOf(notifications);
  }

  /**
   * Returns an immutable copy of the encoded items.
   */
  @Override
  public List<AuditNotification> notifications() {
    return List.copyOf(notifications);
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // Reuses the confirmed request's encoding, so both services share one layout. A change there
    // changes this service too.
    new ConfirmedAuditNotificationRequest(notifications).encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static UnconfirmedAuditNotification decode(final DecodeBuffer buffer) {
    // Decoding also goes through the confirmed request, and only its list is kept.
    return new UnconfirmedAuditNotification(ConfirmedAuditNotificationRequest.decode(buffer).notifications());
  }
}
