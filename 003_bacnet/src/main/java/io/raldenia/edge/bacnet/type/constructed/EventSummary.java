/*
 * Holds one event summary and converts it to and from the wire as context-tagged elements 0 to 4,
 * followed by an optional text element 5, with no surrounding wrapper. Encode and decode walk the
 * fields in the same fixed order. The two numeric fields pass through UnsignedInteger and the
 * message passes through CharacterString. Decode takes the text only when tag 5 is actually next.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * The wire-level {@code EventSummary} element.
 *
 * <p>Fields: objectIdentifier, eventState, notificationClass, priority, eventType,
 * optional messageText.</p>
 *
 * <p>inner elements carry context tags 0,1,2,3,4 and the optional messageText 5.</p>
 */
public record EventSummary(
    ObjectIdentifier objectIdentifier,
    EventState eventState,
    long notificationClass,
    long priority,
    EventType eventType,
    Optional<String> messageText
) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int EVENT_STATE_TAG = 1;
    private static final int NOTIFICATION_CLASS_TAG = 2;
    private static final int PRIORITY_TAG = 3;
    private static final int EVENT_TYPE_TAG = 4;
    private static final int MESSAGE_TEXT_TAG = 5;

    /**
     * Null checks cover only the object references. notificationClass and priority are primitives
     * and are not range-checked here, so any long value goes to UnsignedInteger unchanged at
     * encode time.
     */
    public EventSummary {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("EventSummary objectIdentifier cannot be null");
        }
        if (eventState == null) {
            throw new IllegalArgumentException("EventSummary eventState cannot be null");
        }
        if (eventType == null) {
            throw new IllegalArgumentException("EventSummary eventType cannot be null");
        }
        // An absent message must be Optional.empty(). A null Optional is rejected because encode
        // calls isPresent on it.
        if (messageText == null) {
            throw new IllegalArgumentException("EventSummary messageText cannot be null (use Optional.empty())");
        }
        messageText = messageText.map(String::valueOf);
    }

    /** Convenience: a summary without message text. */
    public EventSummary(final ObjectIdentifier objectIdentifier, final EventState eventState,
            final long notificationClass, final long priority, final EventType eventType) {
        this(objectIdentifier, eventState, notificationClass, priority, eventType, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        eventState.encode(buffer, EVENT_STATE_TAG);
        new UnsignedInteger(notificationClass).encode(buffer, NOTIFICATION_CLASS_TAG);
        new UnsignedInteger(priority).encode(buffer, PRIORITY_TAG);
        eventType.encode(buffer, EVENT_TYPE_TAG);
        // The text element is written only when present, so a summary built with the shorter
        // constructor ends right after the event type under tag 4.
        if (messageText.isPresent()) {
            new CharacterString(messageText.get()).encode(buffer, MESSAGE_TEXT_TAG);
        }
    }

    /** One {@code EventSummary} element (no wrapper): positional decode of tags 0..4 + optional 5. */
    public static EventSummary decode(final DecodeBuffer buffer) {
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final EventState eventState = EventState.decode(buffer, EVENT_STATE_TAG);
        final long notificationClass = UnsignedInteger.decode(buffer, NOTIFICATION_CLASS_TAG).value();
        final long priority = UnsignedInteger.decode(buffer, PRIORITY_TAG).value();
        final EventType eventType = EventType.decode(buffer, EVENT_TYPE_TAG);
        Optional<String> messageText = Optional.empty();
        // The hasRemaining check stops decode from peeking past the end when this summary is the
        // last element. If the next tag is not context tag 5, for example the tag 0 that starts a
        // following summary, it is left in the buffer and the message stays empty.
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == MESSAGE_TEXT_TAG) {
                messageText = Optional.of(CharacterString.decode(buffer, MESSAGE_TEXT_TAG).value());
            }
        }
        return new EventSummary(objectIdentifier, eventState, notificationClass, priority, eventType, messageText);
    }
}
