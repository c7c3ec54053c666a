/*
 * Encodes and decodes the six fields of an alarm acknowledgement as consecutive context-tagged
 * values numbered 0 through 5. Each field is handled by its own type's encode or decode method.
 * The long process identifier and the String source are wrapped in UnsignedInteger and
 * CharacterString for writing, then unwrapped with value() after reading. The object identifier,
 * event state and both timestamps encode themselves. encode and decode walk the fields in the same
 * order, so a body written by one is read back by the other.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * AcknowledgeAlarmRequest — body for the AcknowledgeAlarm service.
 *
 * <pre>
 * AcknowledgeAlarm-Request ::= SEQUENCE {
 *     acknowledging-process-identifier  [0] Unsigned32,
 *     event-object-identifier           [1] BACnetObjectIdentifier,
 *     event-state-acknowledged          [2] BACnetEventState,
 *     timestamp                         [3] BACnetTimeStamp,
 *     acknowledgment-source             [4] CharacterString,
 *     event-time-stamp                  [5] BACnetTimeStamp
 * }
 * </pre>
 *
 * @param acknowledgingProcessIdentifier the acknowledging process id
 * @param eventObjectIdentifier          the object whose event is being acknowledged
 * @param eventStateAcknowledged         the state being acknowledged
 * @param timestamp                      time of the acknowledgement
 * @param acknowledgmentSource           the acknowledgement source string
 * @param eventTimeStamp                 the TimeStamp of the event occurrence
 */
public record AcknowledgeAlarmRequest(
        long acknowledgingProcessIdentifier,
        ObjectIdentifier eventObjectIdentifier,
        EventState eventStateAcknowledged,
        TimeStamp timestamp,
        String acknowledgmentSource,
        TimeStamp eventTimeStamp) implements Encodable {

    /**
     * Context tag numbers, one per field, shared by encode and decode, so changing one number
     * changes both the tag written and the tag expected.
     */
    private static final int ACKNOWLEDGING_PROCESS_IDENTIFIER_TAG = 0;
    private static final int EVENT_OBJECT_IDENTIFIER_TAG = 1;
    private static final int EVENT_STATE_ACKNOWLEDGED_TAG = 2;
    private static final int TIMESTAMP_TAG = 3;
    private static final int ACKNOWLEDGMENT_SOURCE_TAG = 4;
    private static final int EVENT_TIME_STAMP_TAG = 5;

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Fields are written in ascending tag order 0 to 5, the same order decode reads them, and
        // reordering these lines would put the tags out of sequence for a reader.
        new UnsignedInteger(acknowledgingProcessIdentifier).encode(buffer, ACKNOWLEDGING_PROCESS_IDENTIFIER_TAG);
        eventObjectIdentifier.encode(buffer, EVENT_OBJECT_IDENTIFIER_TAG);
        eventStateAcknowledged.encode(buffer, EVENT_STATE_ACKNOWLEDGED_TAG);
        timestamp.encode(buffer, TIMESTAMP_TAG);
        new CharacterString(acknowledgmentSource).encode(buffer, ACKNOWLEDGMENT_SOURCE_TAG);
        eventTimeStamp.encode(buffer, EVENT_TIME_STAMP_TAG);
    }

    public static AcknowledgeAlarmRequest decode(final DecodeBuffer buffer) {
        // Each decode call is handed the tag number it expects next, so the fields must be read in
        // exactly this order; value() unwraps the primitive into the record's long.
        final long acknowledgingProcessIdentifier = UnsignedInteger.decode(buffer, ACKNOWLEDGING_PROCESS_IDENTIFIER_TAG).value();
        final ObjectIdentifier eventObjectIdentifier = ObjectIdentifier.decode(buffer, EVENT_OBJECT_IDENTIFIER_TAG);
        final EventState eventStateAcknowledged = EventState.decode(buffer, EVENT_STATE_ACKNOWLEDGED_TAG);
        final TimeStamp timestamp = TimeStamp.decode(buffer, TIMESTAMP_TAG);
        // The CharacterString is unwrapped to a plain String here, and encode wraps it again on
        // the way out.
        final String acknowledgmentSource = CharacterString.decode(buffer, ACKNOWLEDGMENT_SOURCE_TAG).value();
        final TimeStamp eventTimeStamp = TimeStamp.decode(buffer, EVENT_TIME_STAMP_TAG);
        return new AcknowledgeAlarmRequest(acknowledgingProcessIdentifier, eventObjectIdentifier,
                eventStateAcknowledged, timestamp, acknowledgmentSource, eventTimeStamp);
    }
}
