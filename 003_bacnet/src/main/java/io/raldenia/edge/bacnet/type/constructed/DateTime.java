package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;

/**
 * BACnetDateTime - combined date and time.
 * <p>
 * <pre>
 * BACnetDateTime ::= SEQUENCE {
 *     date BACnetDate,
 *     time BACnetTime
 * }
 * </pre>
 *
 * <p>The components are application-tagged; the whole value may be wrapped in a
 * context-tagged opening/closing pair.
 *
 * @param date the calendar date
 * @param time the time-of-day
 */
public record DateTime(
        BacnetDate date,
        BacnetTime time
) implements Encodable {

    /**
     * Both parts are required, since encode and decode always handle the date and time as a pair.
     */
    public DateTime {
        if (date == null) {
            throw new IllegalArgumentException("DateTime date cannot be null");
        }
        if (time == null) {
            throw new IllegalArgumentException("DateTime time cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Date comes before time and neither has a context tag, so decode depends on this order;
        // swapping these lines breaks round trips.
        date.encode(buffer);
        time.encode(buffer);
    }

    /**
     * Encodes this DateTime with the given context tag (opening + children + closing).
     *
     * @param buffer           the buffer to write to
     * @param contextTagNumber the tag number
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // Same content as encode(buffer), placed between an opening and a closing tag that both
        // carry contextTagNumber.
        buffer.writeOpeningTag(contextTagNumber);
        date.encode(buffer);
        time.encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Decodes a DateTime at the buffer offset.
     *
     * @param buffer the buffer to read from
     * @return the decoded DateTime
     */
    public static DateTime decode(final DecodeBuffer buffer) {
        BacnetDate date = BacnetDate.decode(buffer);
        BacnetTime time = BacnetTime.decode(buffer);
        return new DateTime(date, time);
    }

    /**
     * Decodes a context-tagged DateTime (expects opening tag, children, closing tag).
     *
     * @param buffer           the buffer to read from
     * @param contextTagNumber the expected tag number
     * @return the decoded DateTime
     */
    public static DateTime decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // The opening and closing tags must both carry contextTagNumber; the content between them
        // is the plain date-then-time pair.
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        DateTime value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
