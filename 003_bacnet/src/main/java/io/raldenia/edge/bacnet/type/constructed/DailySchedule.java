package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Time Value Sequence for a single day of the week in a schedule.
 *
 * <pre>
 * BACnetDailySchedule ::= SEQUENCE {
 *     day-schedule [0] SEQUENCE OF BACnetTimeValue
 * }
 * </pre>
 *
 * <p>Each daily schedule contains a sequence of time-value pairs defining what
 * value should be present at each time during the day.
 *
 * @param timeValues the sequence of time-value pairs
 */
public record DailySchedule(List<TimeValue> timeValues) implements Encodable {

    private static final int DAY_SCHEDULE_TAG = 0;

    public DailySchedule {
        if (timeValues == null) {
            throw new IllegalArgumentException("DailySchedule timeValues cannot be null");
        }
        // Kept as an unmodifiable copy so later changes to the caller's list do not alter this
        // schedule.
        timeValues = List.copyOf(timeValues);
    }

    /**
     * Returns the time-value sequence.
     */
    @Override
    public List<TimeValue> timeValues() {
        return List.copyOf(timeValues);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Tag 0 wraps the whole sequence; the individual time-value pairs carry no per-entry
        // wrapper.
        buffer.writeOpeningTag(DAY_SCHEDULE_TAG);
        for (TimeValue timeValue : timeValues) {
            timeValue.encode(buffer);
        }
        buffer.writeClosingTag(DAY_SCHEDULE_TAG);
    }

    /**
     * Decode a DailySchedule from the buffer.
     *
     * @param buffer the buffer to read from
     * @return the decoded DailySchedule
     */
    public static DailySchedule decode(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, DAY_SCHEDULE_TAG);
        List<TimeValue> timeValues = new ArrayList<>();
        // Entries are read until the closing tag of [0] appears, so an opening tag followed
        // directly by its closing tag gives an empty schedule rather than an error.
        while (!buffer.peekTag().closing()) {
            timeValues.add(TimeValue.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, DAY_SCHEDULE_TAG);
        return new DailySchedule(timeValues);
    }

    /**
     * Returns the number of time-value pairs in this schedule.
     */
    public int size() {
        return timeValues.size();
    }
}
