package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.time.LocalDate;

/**
 * SpecialEventPeriod choice.
 *
 * <p>Defines when a special event is in effect: either an inline calendar entry
 * or a reference to a Calendar object.
 */
public sealed interface SpecialEventPeriod extends Encodable
        permits SpecialEventPeriod.CalendarEntryPeriod,
                SpecialEventPeriod.CalendarReferencePeriod {

    /**
     * These numbers pick the alternative on the wire, and encode and decode both use them, so
     * changing either one stops previously encoded data from decoding.
     */
    int CALENDAR_ENTRY_TAG = 0;
    int CALENDAR_REFERENCE_TAG = 1;

    /**
     * Determine whether this period is active for the given date.
     *
     * <p>Base behaviour: {@link CalendarEntryPeriod} matches on the embedded
     * {@link CalendarEntry}. {@link CalendarReferencePeriod} returns {@code false} here
     * because resolving the referenced Calendar object requires external context.
     * Callers that have access to a resolver
     * should use {@link #matches(LocalDate, CalendarResolver)} instead.
     */
    boolean matches(LocalDate today);

    /**
     * Determine whether this period is active for the given date, with access to a resolver
     * that can answer "is this CalendarRef active right now?".
     *
     * <p>By default this falls back to {@link #matches(LocalDate)}.
     */
    default boolean matches(final LocalDate today, final CalendarResolver resolver) {
        // Only CalendarReferencePeriod overrides this. A CalendarEntryPeriod ignores the resolver
        // and checks its embedded entry.
        return matches(today);
    }

    // populated variants

    record CalendarEntryPeriod(CalendarEntry calendarEntry) implements SpecialEventPeriod {

        @Override
        public void encode(final EncodeBuffer buffer) {
            // The calendar entry is wrapped in an opening and closing tag 0. The reference
            // alternative is a single context-tagged identifier with no wrapper.
            buffer.writeOpeningTag(CALENDAR_ENTRY_TAG);
            calendarEntry.encode(buffer);
            buffer.writeClosingTag(CALENDAR_ENTRY_TAG);
        }

        @Override
        public boolean matches(final LocalDate today) {
            return calendarEntry.matches(today);
        }
    }

    record CalendarReferencePeriod(ObjectIdentifier calendarIdentifier) implements SpecialEventPeriod {

        @Override
        public void encode(final EncodeBuffer buffer) {
            calendarIdentifier.encode(buffer, CALENDAR_REFERENCE_TAG);
        }

        @Override
        public boolean matches(final LocalDate today) {
            return false;
        }

        @Override
        public boolean matches(final LocalDate today, final CalendarResolver resolver) {
            // A null resolver cannot answer for the referenced Calendar, so the period counts as
            // inactive instead of throwing.
            return resolver != null && resolver.isActive(calendarIdentifier);
        }
    }

    // polymorphic decode

    static SpecialEventPeriod decode(final DecodeBuffer buffer) {
        // Checked before peeking, so an empty buffer reports a parse error that names this type.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("SpecialEventPeriod requires a context tag");
        }
        // The tag is peeked, not read, because each branch reads the tag itself.
        Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("SpecialEventPeriod must begin with a context tag, got " + tag);
        }
        return switch (tag.number()) {
            case CALENDAR_ENTRY_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CALENDAR_ENTRY_TAG);
                CalendarEntry entry = CalendarEntry.decode(buffer);
                ConstructedTags.requireClosingTag(buffer, CALENDAR_ENTRY_TAG);
                yield new CalendarEntryPeriod(entry);
            }
            // There are no opening or closing tags here, which matches what encode writes for this
            // alternative.
            case CALENDAR_REFERENCE_TAG -> new CalendarReferencePeriod(ObjectIdentifier.decode(buffer, CALENDAR_REFERENCE_TAG));
            default -> throw new BacnetParseException("Unknown SpecialEventPeriod context tag " + tag.number());
        };
    }
}
