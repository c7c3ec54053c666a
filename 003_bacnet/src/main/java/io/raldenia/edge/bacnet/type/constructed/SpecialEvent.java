package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Constructed Data: SpecialEvent -- a period, the time-values that apply
 * during it, and the event's priority.
 */
public record SpecialEvent(
        SpecialEventPeriod period,
        List<TimeValue> timeValues,
        long eventPriority
) implements Encodable {

    /**
     * Tags 0 and 1 are not used here, because the period is written first by SpecialEventPeriod
     * itself.
     */
    private static final int TIME_VALUES_TAG = 2;
    private static final int PRIORITY_TAG = 3;

    /**
     * Only timeValues is checked here, and period is not. List.copyOf also rejects null elements
     * and detaches the record from the caller's list.
     */
    public SpecialEvent {
        if (timeValues == null) {
            throw new IllegalArgumentException("SpecialEvent timeValues cannot be null");
        }
        timeValues = java.util.List.copyOf(timeValues);
    }

    @Override
    public List<TimeValue> timeValues() {
        return java.util.List.copyOf(timeValues);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        period.encode(buffer);
        // The time-values go between opening and closing tag 2. An empty list writes just that
        // pair.
        buffer.writeOpeningTag(TIME_VALUES_TAG);
        for (TimeValue timeValue : timeValues) {
            timeValue.encode(buffer);
        }
        buffer.writeClosingTag(TIME_VALUES_TAG);
        // The long priority is wrapped without a range check here.
        new UnsignedInteger(eventPriority).encode(buffer, PRIORITY_TAG);
    }

    public static SpecialEvent decode(final DecodeBuffer buffer) {
        SpecialEventPeriod period = SpecialEventPeriod.decode(buffer);
        ConstructedTags.requireOpeningTag(buffer, TIME_VALUES_TAG);
        List<TimeValue> timeValues = new ArrayList<>();
        // Elements are read until the first closing tag, so an empty list is accepted. The closing
        // tag number is checked afterwards.
        while (!buffer.peekTag().closing()) {
            timeValues.add(TimeValue.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, TIME_VALUES_TAG);
        long priority = UnsignedInteger.decode(buffer, PRIORITY_TAG).value();
        return new SpecialEvent(period, timeValues, priority);
    }

    /**
     * @param today  the date to test against this event's {@link #period}.
     * @return {@code true} if this special event applies to {@code today}.
     */
    public boolean matches(final LocalDate today) {
        return period.matches(today);
    }

    /**
     * @param today     the date to test against this event's {@link #period}.
     * @param resolver  the calendar resolver passed on to the period.
     * @return {@code true} if this special event applies to {@code today}.
     */
    public boolean matches(final LocalDate today, final CalendarResolver resolver) {
        return period.matches(today, resolver);
    }

    /**
     * Returns the value of the last fully specified time-value, in list order,
     * whose time is not after {@code now}.
     *
     * @param now  the local time-of-day.
     * @return  the active value for this event, or {@code null} if no
     *          time-value's time is fully specified at or before {@code now}.
     */
    public ApplicationValue valueAt(final LocalTime now) {
        // This selects the last match in list order, not the latest time. For example, with [08:00
        // A, 07:00 B] and now = 09:00, the result is B. Times with unspecified fields are skipped.
        TimeValue active = null;
        for (TimeValue tv : timeValues) {
            if (tv.time().isFullySpecified() && !toLocalTime(tv.time()).isAfter(now)) {
                active = tv;
            }
        }
        return active == null ? null : active.value();
    }

    /**
     * Hundredths are converted to nanoseconds by multiplying by 10,000,000. For example, 50
     * hundredths gives 500,000,000 ns, or 0.5 s. The maximum of 99 gives 990,000,000, which fits
     * in an int.
     */
    private static java.time.LocalTime toLocalTime(final BacnetTime time) {
        return java.time.LocalTime.of(
                time.hour(),
                time.minute(),
                time.second(),
                time.hundredths() * 10_000_000);
    }
}
