/*
 * Models a calendar entry as a choice of a single date, a date range or a week-and-day pattern,
 * each written under its own context tag 0, 1 or 2. decode picks the variant from the number of
 * the next tag. matches asks the chosen variant whether a given day falls within it.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;

import java.time.LocalDate;

/**
 * {@code CalendarEntry} choice: date, date range, or weekNDay.
 */
public sealed interface CalendarEntry extends Encodable
        permits CalendarEntry.DateEntry, CalendarEntry.DateRangeEntry, CalendarEntry.WeekNDayEntry {

    /**
     * Choice tags: the number of the first tag selects the variant in decode, and each variant's
     * encode writes under its own number.
     */
    int DATE_TAG = 0;
    int DATE_RANGE_TAG = 1;
    int WEEK_N_DAY_TAG = 2;

    /**
     * Whether this entry matches {@code today}.
     */
    default boolean matches(final LocalDate today) {
        // The interface is sealed to these three records, so this switch covers every case without
        // a default.
        return switch (this) {
            case DateEntry de -> de.date().matches(today);
            case DateRangeEntry dre -> dre.range().matches(today);
            case WeekNDayEntry wd -> wd.weekNDay().matches(today);
        };
    }

    record DateEntry(BacnetDate date) implements CalendarEntry {

        @Override
        public void encode(final EncodeBuffer buffer) {
            date.encode(buffer, DATE_TAG);
        }
    }

    record DateRangeEntry(DateRange range) implements CalendarEntry {

        @Override
        public void encode(final EncodeBuffer buffer) {
            // The range is bracketed by tag 1, with start and end dates written without context
            // tags of their own and the end after the start.
            buffer.writeOpeningTag(DATE_RANGE_TAG);
            range.startDate().encode(buffer);
            range.endDate().encode(buffer);
            buffer.writeClosingTag(DATE_RANGE_TAG);
        }
    }

    record WeekNDayEntry(WeekNDay weekNDay) implements CalendarEntry {

        @Override
        public void encode(final EncodeBuffer buffer) {
            weekNDay.encode(buffer, WEEK_N_DAY_TAG);
        }
    }

    /** Decode a {@code CalendarEntry} choice from the current cursor position. */
    static CalendarEntry decode(final DecodeBuffer buffer) {
        // An empty buffer is rejected because the choice cannot be made without a tag to inspect.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("CalendarEntry requires a context tag");
        }
        var tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("CalendarEntry must begin with a context tag, got " + tag);
        }
        // Only peeks at the tag, so the chosen variant's decode consumes it; for example, an
        // opening tag 1 hands the buffer to DateRange.decode to read the bracketed range.
        return switch (tag.number()) {
            case DATE_TAG -> new DateEntry(BacnetDate.decode(buffer, DATE_TAG));
            case DATE_RANGE_TAG -> new DateRangeEntry(DateRange.decode(buffer, DATE_RANGE_TAG));
            case WEEK_N_DAY_TAG -> new WeekNDayEntry(WeekNDay.decode(buffer, WEEK_N_DAY_TAG));
            // Context numbers outside 0 to 2 match no variant and abort decoding.
            default -> throw new BacnetParseException("Unknown CalendarEntry context tag " + tag.number());
        };
    }
}
