/*
 * Models an event notification request and encodes or decodes its thirteen context-tagged fields
 * in tag order 0 to 12. Mandatory fields are always written. The four Optional fields are written
 * only when they are present. The decoder handles each optional field by peeking at the next tag:
 * it takes the field only when the tag is context-specific with the expected number, and otherwise
 * leaves it empty and goes on to the next field. The overloads that take a tag number wrap the
 * whole sequence in an opening and closing tag pair, so it can sit inside another structure.
 */
package io.raldenia.edge.bacnet.service;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Objects;
import java.util.Optional;

/**
 * EventNotificationRequest ::= SEQUENCE {
 *     process-identifier                      [0] Unsigned32,
 *     initiating-device-identifier            [1] BACnetObjectIdentifier,
 *     event-object-identifier                 [2] BACnetObjectIdentifier,
 *     timeStamp                               [3] BACnetTimeStamp,
 *     notification-class                      [4] Unsigned32,
 *     priority                                [5] Unsigned8,
 *     event-type                              [6] BACnetEventType,
 *     message-text                            [7] CharacterString OPTIONAL,
 *     notify-type                             [8] BACnetNotifyType,
 *     ack-required                            [9] BOOLEAN OPTIONAL,
 *     from-state                              [10] BACnetEventState OPTIONAL,
 *     to-state                                [11] BACnetEventState,
 *     event-values                            [12] BACnetNotificationParameters OPTIONAL
 * }
 */
public record EventNotification(
        UnsignedInteger processIdentifier,
        ObjectIdentifier initiatingDeviceIdentifier,
        ObjectIdentifier eventObjectIdentifier,
        TimeStamp timeStamp,
        UnsignedInteger notificationClass,
        UnsignedInteger priority,
        EventType eventType,
        Optional<CharacterString> messageText,
        NotifyType notifyType,
        Optional<BacnetBoolean> ackRequired,
        Optional<EventState> fromState,
        EventState toState,
        Optional<NotificationParameters> notificationParameters
) implements Encodable {
    private static final int PROCESS_IDENTIFIER_TAG = 0;
    private static final int INITIATING_DEVICE_IDENTIFIER_TAG = 1;
    private static final int EVENT_OBJECT_IDENTIFIER_TAG = 2;
    private static final int TIME_STAMP_TAG = 3;
    private static final int NOTIFICATION_CLASS_TAG = 4;
    private static final int PRIORITY_TAG = 5;
    private static final int EVENT_TYPE_TAG = 6;
    private static final int MESSAGE_TEXT_TAG = 7;
    private static final int NOTIFY_TYPE_TAG = 8;
    private static final int ACK_REQUIRED_TAG = 9;
    private static final int FROM_STATE_TAG = 10;
    private static final int TO_STATE_TAG = 11;
    private static final int NOTIFICATION_PARAMETERS_TAG = 12;

    /**
     * Every component must be non-null, including the Optional wrappers; an absent field is
     * expressed as Optional.empty(). Unlike the other records here, a violation raises
     * NullPointerException with the given message.
     */
    public EventNotification {
        Objects.requireNonNull(processIdentifier, "processIdentifier cannot be null");
        Objects.requireNonNull(initiatingDeviceIdentifier, "initiatingDeviceIdentifier cannot be null");
        Objects.requireNonNull(eventObjectIdentifier, "eventObjectIdentifier cannot be null");
        Objects.requireNonNull(timeStamp, "timeStamp cannot be null");
        Objects.requireNonNull(notificationClass, "notificationClass cannot be null");
        Objects.requireNonNull(priority, "priority cannot be null");
        Objects.requireNonNull(eventType, "eventType cannot be null");
        Objects.requireNonNull(messageText, "messageText optional cannot be null");
        Objects.requireNonNull(notifyType, "notifyType cannot be null");
        Objects.requireNonNull(ackRequired, "ackRequired optional cannot be null");
        Objects.requireNonNull(fromState, "fromState optional cannot be null");
        Objects.requireNonNull(toState, "toState cannot be null");
        Objects.requireNonNull(notificationParameters, "notificationParameters optional cannot be null");
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        processIdentifier.encode(buffer, PROCESS_IDENTIFIER_TAG);
        initiatingDeviceIdentifier.encode(buffer, INITIATING_DEVICE_IDENTIFIER_TAG);
        eventObjectIdentifier.encode(buffer, EVENT_OBJECT_IDENTIFIER_TAG);
        timeStamp.encode(buffer, TIME_STAMP_TAG);
        notificationClass.encode(buffer, NOTIFICATION_CLASS_TAG);
        priority.encode(buffer, PRIORITY_TAG);
        eventType.encode(buffer, EVENT_TYPE_TAG);
        // An absent optional writes nothing, not even its tag. The decoder depends on this,
        // because it detects absence from the tag that comes next.
        messageText.ifPresent(value -> value.encode(buffer, MESSAGE_TEXT_TAG));
        notifyType.encode(buffer, NOTIFY_TYPE_TAG);
        ackRequired.ifPresent(value -> value.encode(buffer, ACK_REQUIRED_TAG));
        fromState.ifPresent(value -> value.encode(buffer, FROM_STATE_TAG));
        toState.encode(buffer, TO_STATE_TAG);
        // The notification parameters are framed here by opening and closing tag 12.
        // NotificationParameters.encode only writes their contents.
        notificationParameters.ifPresent(value -> {
            buffer.writeOpeningTag(NOTIFICATION_PARAMETERS_TAG);
            value.encode(buffer);
            buffer.writeClosingTag(NOTIFICATION_PARAMETERS_TAG);
        });
    }

    /**
     * Each mandatory field is decoded with its expected tag number, in the same order that encode
     * writes them.
     */
    public static EventNotification decode(final DecodeBuffer buffer) {
        var processIdentifier = UnsignedInteger.decode(buffer, PROCESS_IDENTIFIER_TAG);
        var initiatingDeviceIdentifier = ObjectIdentifier.decode(buffer, INITIATING_DEVICE_IDENTIFIER_TAG);
        var eventObjectIdentifier = ObjectIdentifier.decode(buffer, EVENT_OBJECT_IDENTIFIER_TAG);
        var timeStamp = TimeStamp.decode(buffer, TIME_STAMP_TAG);
        var notificationClass = UnsignedInteger.decode(buffer, NOTIFICATION_CLASS_TAG);
        var priority = UnsignedInteger.decode(buffer, PRIORITY_TAG);
        var eventType = EventType.decode(buffer, EVENT_TYPE_TAG);

        Optional<CharacterString> messageText = Optional.empty();
        // The hasRemaining guard avoids peeking past the end of the buffer. For example, if the
        // next tag is context tag 8, messageText stays empty and that tag is left for
        // NotifyType.decode.
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && tag.number() == MESSAGE_TEXT_TAG) {
                messageText = Optional.of(CharacterString.decode(buffer, MESSAGE_TEXT_TAG));
            }
        }

        var notifyType = NotifyType.decode(buffer, NOTIFY_TYPE_TAG);

        // If the next tag is 10 or 11, ackRequired is absent and stays empty.
        Optional<BacnetBoolean> ackRequired = Optional.empty();
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && tag.number() == ACK_REQUIRED_TAG) {
                ackRequired = Optional.of(BacnetBoolean.decode(buffer, ACK_REQUIRED_TAG));
            }
        }

        // For example, if the peeked tag is context tag 11, fromState stays empty and the same tag
        // is then read as toState.
        Optional<EventState> fromState = Optional.empty();
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && tag.number() == FROM_STATE_TAG) {
                fromState = Optional.of(EventState.decode(buffer, FROM_STATE_TAG));
            }
        }

        var toState = EventState.decode(buffer, TO_STATE_TAG);

        Optional<NotificationParameters> notificationParameters = Optional.empty();
        // The event values are the last field, so the buffer may legitimately end after toState.
        // The tag must also be an opening tag, so a primitive context tag 12 is not taken as event
        // values.
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && tag.number() == NOTIFICATION_PARAMETERS_TAG && tag.opening()) {
                // Consumes the opening tag before NotificationParameters.decode reads the
                // contents. The check for closing tag 12 is then handed to
                // ConstructedTags.requireClosingTag.
                buffer.readTag();
                notificationParameters = Optional.of(NotificationParameters.decode(buffer));
                ConstructedTags.requireClosingTag(buffer, NOTIFICATION_PARAMETERS_TAG);
            }
        }

        // Passing the decoded values through the constructor re-runs its null checks on them.
        return new EventNotification(
                processIdentifier,
                initiatingDeviceIdentifier,
                eventObjectIdentifier,
                timeStamp,
                notificationClass,
                priority,
                eventType,
                messageText,
                notifyType,
                ackRequired,
                fromState,
                toState,
                notificationParameters
        );
    }

    /**
     * Nested form: the unframed encode writes the whole sequence between an opening and a closing
     * tag chosen by the caller.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Mirror of the nested encode. It passes the outer tag checks to ConstructedTags around the
     * unframed decode.
     */
    public static EventNotification decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
