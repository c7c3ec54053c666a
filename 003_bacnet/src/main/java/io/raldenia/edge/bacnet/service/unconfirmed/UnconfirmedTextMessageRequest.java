/*
 * Represents an unconfirmed text message with the same four parameters as the confirmed one:
 * source device, optional message class, priority and text. The compact constructor rejects null
 * for each of them, with an absent class given as Optional.empty(). Both encode and decode
 * delegate to ConfirmedTextMessageRequest, so the unconfirmed and confirmed forms share a single
 * byte layout.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.service.confirmed.ConfirmedTextMessageRequest;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.MessageClass;
import io.raldenia.edge.bacnet.type.enumerated.MessagePriority;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.Optional;

/**
 * Unconfirmed-TextMessage-Request (same parameters as Confirmed).
 */
public record UnconfirmedTextMessageRequest(
    ObjectIdentifier textMessageSourceDevice,
    Optional<MessageClass> messageClass,
    MessagePriority messagePriority,
    CharacterString message) implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public UnconfirmedTextMessageRequest {
    if (textMessageSourceDevice == null) {
      throw new IllegalArgumentException("UnconfirmedTextMessageRequest textMessageSourceDevice cannot be null");
    }
    // Only the Optional itself must be non-null; whether it is empty is passed through to the
    // confirmed type unchanged.
    if (messageClass == null) {
      throw new IllegalArgumentException("UnconfirmedTextMessageRequest messageClass cannot be null (use Optional.empty())");
    }
    if (messagePriority == null) {
      throw new IllegalArgumentException("UnconfirmedTextMessageRequest messagePriority cannot be null");
    }
    if (message == null) {
      throw new IllegalArgumentException("UnconfirmedTextMessageRequest message cannot be null");
    }
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // A confirmed request is built from these fields only to write its bytes; it is not kept.
    new ConfirmedTextMessageRequest(
        textMessageSourceDevice,
        messageClass,
        messagePriority,
        message).encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static UnconfirmedTextMessageRequest decode(final DecodeBuffer buffer) {
    // After decoding as the confirmed type, its accessors rebuild this record, so the null checks
    // run again on the decoded values.
    var decoded = ConfirmedTextMessageRequest.decode(buffer);
    return new UnconfirmedTextMessageRequest(
        decoded.textMessageSourceDevice(),
        decoded.messageClass(),
        decoded.messagePriority(),
        decoded.message());
  }
}
