/*
 * Holds a list of alarm summaries framed by opening and closing tag 0. decode reads the opening
 * tag, decodes AlarmSummary entries until it peeks a closing tag, and then consumes that tag.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.AlarmSummary;

import java.util.ArrayList;
import java.util.List;

public record GetAlarmSummaryAck(
        List<AlarmSummary> listOfAlarmSummaries
) implements Encodable {
    private static final int LIST_OF_ALARM_SUMMARIES_TAG = 0;

    /**
     * A null list is rejected. An unmodifiable copy is stored, which rejects null elements.
     */
    public GetAlarmSummaryAck {
        if (listOfAlarmSummaries == null) {
            throw new IllegalArgumentException("GetAlarmSummaryAck listOfAlarmSummaries cannot be null");
        }

        listOfAlarmSummaries = List.copyOf(listOfAlarmSummaries);
    }

    public List<AlarmSummary> listOfAlarmSummaries() {
        return List.copyOf(listOfAlarmSummaries);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeOpeningTag(LIST_OF_ALARM_SUMMARIES_TAG);
        for (var alarmSummary : listOfAlarmSummaries) {
            alarmSummary.encode(buffer);
        }
        buffer.writeClosingTag(LIST_OF_ALARM_SUMMARIES_TAG);
    }

    public static GetAlarmSummaryAck decode(final DecodeBuffer buffer) {
        buffer.readTag(); // opening tag
        var summaries = new ArrayList<AlarmSummary>();
        // If the closing tag follows the opening tag directly, the loop body never runs and the
        // result has an empty list.
        while (!buffer.peekTag().closing()) {
            summaries.add(AlarmSummary.decode(buffer));
        }
        buffer.readTag(); // closing tag
        return new GetAlarmSummaryAck(summaries);
    }
}
