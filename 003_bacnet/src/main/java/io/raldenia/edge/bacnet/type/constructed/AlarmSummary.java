/*
 * Encodes and decodes one alarm summary entry as five context-tagged fields, tags 0 to 4, in fixed
 * order. The notification class and priority are held as plain longs and are wrapped in
 * UnsignedInteger only while encoding, then unwrapped with value() when decoding. There is no
 * overload with enclosing tags, and toString shows only the object identifier and alarm state.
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
 * BACnet Alarm Summary.
 *
 * <pre>
 * BACnetAlarmSummary ::= SEQUENCE {
 *     object-identifier  [0] BACnetObjectIdentifier,
 *     alarm-state        [1] BACnetEventState,
 *     notification-class [2] Unsigned,
 *     priority           [3] Unsigned,
 *     event-type         [4] BACnetEventType
 * }
 * </pre>
 */
public record AlarmSummary(
        ObjectIdentifier objectIdentifier,
        EventState alarmState,
        long notificationClass,
        long priority,
        EventType eventType) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int ALARM_STATE_TAG = 1;
    private static final int NOTIFICATION_CLASS_TAG = 2;
    private static final int PRIORITY_TAG = 3;
    private static final int EVENT_TYPE_TAG = 4;

    @Override
    public void encode(EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        alarmState.encode(buffer, ALARM_STATE_TAG);
        // Wrapping at encode time keeps the record's components as primitives; for example a
        // priority of 100 becomes an Unsigned value under context tag 3.
        new UnsignedInteger(notificationClass).encode(buffer, NOTIFICATION_CLASS_TAG);
        new UnsignedInteger(priority).encode(buffer, PRIORITY_TAG);
        eventType.encode(buffer, EVENT_TYPE_TAG);
    }

    /**
     * Decode an alarm summary from a buffer whose current tag position is the
     * [0] object-identifier field (the enclosing [n] opening tag already consumed).
     */
    public static AlarmSummary decode(DecodeBuffer buffer) {
        ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        EventState alarmState = EventState.decode(buffer, ALARM_STATE_TAG);
        // value() yields the long stored in the record, the reverse of the wrapping done in
        // encode.
        long notificationClass = UnsignedInteger.decode(buffer, NOTIFICATION_CLASS_TAG).value();
        long priority = UnsignedInteger.decode(buffer, PRIORITY_TAG).value();
        EventType eventType = EventType.decode(buffer, EVENT_TYPE_TAG);
        return new AlarmSummary(objectIdentifier, alarmState, notificationClass, priority, eventType);
    }

    @Override
    public String toString() {
        // Overrides the record's generated form, which would list all five components.
        return "AlarmSummary[" + objectIdentifier + ", alarmState=" + alarmState + "]";
    }
}
