package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;

import java.time.LocalDate;

/**
 * BACnet Date Range.
 * <pre>
 * BACnetDateRange ::= SEQUENCE {
 *     start-date BACnetDate,
 *     end-date   BACnetDate
 * }
 * </pre>
 *
 * <p>Defines an inclusive range of dates. Both dates are inclusive.
 *
 * @param startDate the start of the date range (inclusive)
 * @param endDate the end of the date range (inclusive)
 */
public record DateRange(
        BacnetDate startDate,
        BacnetDate endDate
) implements Encodable {

    /**
     * Returns true if today is within this date range (inclusive on both ends).
     *
     * @param today the date to check
     * @return true if the date falls within this range
     */
    public boolean matches(final LocalDate today) {
        // A date that is not fully specified has no single LocalDate, so the range then matches no
        // day at all, even if the other end is concrete.
        if (!startDate.isFullySpecified() || !endDate.isFullySpecified()) {
            return false;
        }

        LocalDate start = startDate.toLocalDate();
        LocalDate end = endDate.toLocalDate();

        // Inclusive on both ends: a range whose start equals its end matches exactly that one day,
        // and a range whose start is after its end matches nothing.
        return !today.isBefore(start) && !today.isAfter(end);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Writes the two dates back to back with no wrapper; use the tagged overload when the
        // range sits inside a context-tagged field. The order must match decode.
        startDate.encode(buffer);
        endDate.encode(buffer);
    }

    /**
     * Encode this date range as a constructed value with the given tag.
     *
     * @param buffer           the buffer to write to
     * @param contextTagNumber the context tag number for the opening/closing tags
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        startDate.encode(buffer);
        endDate.encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Decode a DateRange from the buffer (without surrounding opening/closing tags).
     *
     * @param buffer the buffer to read from
     * @return the decoded DateRange
     */
    public static DateRange decode(final DecodeBuffer buffer) {
        BacnetDate startDate = BacnetDate.decode(buffer);
        BacnetDate endDate = BacnetDate.decode(buffer);
        return new DateRange(startDate, endDate);
    }

    /**
     * Decode a DateRange from the buffer, expecting opening and closing tags.
     *
     * @param buffer           the buffer to read from
     * @param contextTagNumber the expected context tag number
     * @return the decoded DateRange
     */
    public static DateRange decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Both wrapper tags must carry contextTagNumber; between them is the same untagged
        // start-then-end pair read by decode(buffer).
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        DateRange value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
