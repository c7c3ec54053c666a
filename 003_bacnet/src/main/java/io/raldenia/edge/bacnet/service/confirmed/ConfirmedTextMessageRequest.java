/*
 * Encodes and decodes the confirmed text message request as four context-tagged fields in fixed
 * order. The message class is optional, and it is written as a constructed field wrapped in
 * opening and closing tag 1. The other fields are required primitive fields. Decoding detects the
 * optional class by peeking for opening tag 1 and otherwise moves straight on to the priority and
 * message.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.MessageClass;
import io.raldenia.edge.bacnet.type.enumerated.MessagePriority;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.Optional;

/**
 * Request payload for the confirmed text message service.
 * <p>
 * ConfirmedTextMessage-Request ::= SEQUENCE {
 *   textMessageSourceDevice   [0] BACnetObjectIdentifier,
 *   classOfMessage            [1] BACnetMessageClass OPTIONAL,
 *   messagePriority           [2] ENUMERATED,
 *   message                   [3] CharacterString }
 */
public record ConfirmedTextMessageRequest(ObjectIdentifier textMessageSourceDevice,
                                          Optional<MessageClass> messageClass, MessagePriority messagePriority,
                                          CharacterString message) implements Encodable {

    /**
     * Context tag numbers for the four fields. Encode and decode must agree on them.
     */
    private static final int TEXT_MESSAGE_SOURCE_DEVICE_TAG = 0;
    private static final int MESSAGE_CLASS_TAG = 1;
    private static final int MESSAGE_PRIORITY_TAG = 2;
    private static final int MESSAGE_TAG = 3;

    /**
     * messageClass must be an Optional, not null, because encode calls ifPresent on it.
     */
    public ConfirmedTextMessageRequest {
        if (textMessageSourceDevice == null) {
            throw new IllegalArgumentException("ConfirmedTextMessageRequest textMessageSourceDevice cannot be null");
        } else if (messageClass == null) {
            throw new IllegalArgumentException("ConfirmedTextMessageRequest messageClass " +
                    "cannot be null (use Optional.empty())");
        } else if (messagePriority == null) {
            throw new IllegalArgumentException("ConfirmedTextMessageRequest messagePriority cannot be null");
        } else if (message == null) {
            throw new IllegalArgumentException("ConfirmedTextMessageRequest message cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        textMessageSourceDevice.encode(buffer, TEXT_MESSAGE_SOURCE_DEVICE_TAG);

        // MessageClass.encode takes no tag number, so the opening and closing tag 1 around it are
        // written here. When the class is absent, nothing is written between fields 0 and 2.
        messageClass.ifPresent(mc -> {
            buffer.writeOpeningTag(MESSAGE_CLASS_TAG);
            mc.encode(buffer);
            buffer.writeClosingTag(MESSAGE_CLASS_TAG);
        });

        messagePriority.encode(buffer, MESSAGE_PRIORITY_TAG);
        message.encode(buffer, MESSAGE_TAG);
    }

    public static ConfirmedTextMessageRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier textMessageSourceDevice
                = ObjectIdentifier.decode(buffer, TEXT_MESSAGE_SOURCE_DEVICE_TAG);

        Optional<MessageClass> messageClass = Optional.empty();
        // Only an opening tag numbered 1 marks the class. For example, if the source device is
        // followed directly by the primitive priority tag 2, the condition fails, messageClass
        // stays empty, and decoding goes on to the priority.
        if (buffer.hasRemaining() && buffer.peekTag().opening() && buffer.peekTag().number() == MESSAGE_CLASS_TAG) {
            // skip opening tag
            buffer.readTag();

            // MessageClass.decode must stop before the closing tag 1, because the following read
            // consumes it unchecked.
            messageClass = Optional.of(MessageClass.decode(buffer));

            // skip closing tag
            buffer.readTag();
        }

        // Priority and message are required and read in fixed order. A tag mismatch at either
        // point is left to their decode methods.
        final MessagePriority messagePriority = MessagePriority.decode(buffer, MESSAGE_PRIORITY_TAG);
        final CharacterString message = CharacterString.decode(buffer, MESSAGE_TAG);

        return new ConfirmedTextMessageRequest(textMessageSourceDevice, messageClass, messagePriority, message);
    }
}
