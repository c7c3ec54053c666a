/*
 * Encodes and decodes one enrollment summary as five consecutive context-tagged fields with no
 * surrounding opening or closing tag, so callers can place several summaries back to back. Encode
 * writes tags 0 through 4 in order, and decode reads them back in exactly that order, because each
 * decode call expects its own tag number next. Priority and notification class are held as plain
 * longs and are wrapped in UnsignedInteger only while they are being written or read.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * EnrollmentSummary — the wire-level element of the response to GetEnrollmentSummary.
 * A flat SEQUENCE of {@code objectIdentifier, eventType, eventState, priority,
 * notificationClass} — NOT wrapped in any opening/closing tag, since it is the encoding
 * of one repeating element of the service's summary list.
 */
public record EnrollmentSummary(
    ObjectIdentifier objectIdentifier,
    EventType eventType,
    EventState eventState,
    long priority,
    long notificationClass
) implements Encodable {

    /**
     * The tag numbers fix the field order on the wire: priority (3) comes before notificationClass
     * (4) here, which is the reverse of EventSummary.
     */
    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int EVENT_TYPE_TAG = 1;
    private static final int EVENT_STATE_TAG = 2;
    private static final int PRIORITY_TAG = 3;
    private static final int NOTIFICATION_CLASS_TAG = 4;

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        eventType.encode(buffer, EVENT_TYPE_TAG);
        eventState.encode(buffer, EVENT_STATE_TAG);
        new UnsignedInteger(priority).encode(buffer, PRIORITY_TAG);
        new UnsignedInteger(notificationClass).encode(buffer, NOTIFICATION_CLASS_TAG);
    }

    public static EnrollmentSummary decode(final DecodeBuffer buffer) {
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final EventType eventType = EventType.decode(buffer, EVENT_TYPE_TAG);
        final EventState eventState = EventState.decode(buffer, EVENT_STATE_TAG);
        final long priority = UnsignedInteger.decode(buffer, PRIORITY_TAG).value();
        final long notificationClass = UnsignedInteger.decode(buffer, NOTIFICATION_CLASS_TAG).value();
        return new EnrollmentSummary(objectIdentifier, eventType, eventState, priority, notificationClass);
    }

    @Override
    public String toString() {
        // Only the identifier and the event state are printed; event type, priority and
        // notification class are left out of the text.
        return "EnrollmentSummary[" + objectIdentifier + ", eventState=" + eventState + "]";
    }
}
