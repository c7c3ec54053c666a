package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet log datum, a context-tagged CHOICE:
 *
 * <pre>
 * LogDatum ::= CHOICE {
 *       real-value        [0] REAL,
 *       integer-value     [1] INTEGER,
 *       unsigned-value    [2] Unsigned,
 *       boolean-value     [3] BOOLEAN,
 *       enumerated-value  [4] ENUMERATED,
 *       time-value        [5] Time,
 *       date-value        [6] Date,
 *       time-stamp        [7] BACnetDateTime
 *    }
 * </pre>
 *
 * <p>Each alternative stores the decoded inner datatype. Choice tag numbers are preserved
 * when encoding; enumerated values are kept as a {@code long}.
 */
public interface LogDatum extends Encodable {

    /**
     * This numbering differs from LogDataElement, where boolean is zero and real is one. The two
     * sets of constants are not interchangeable.
     */
    int REAL_VALUE_TAG = 0;
    int INTEGER_VALUE_TAG = 1;
    int UNSIGNED_VALUE_TAG = 2;
    int BOOLEAN_VALUE_TAG = 3;
    int ENUMERATED_VALUE_TAG = 4;
    int TIME_VALUE_TAG = 5;
    int DATE_VALUE_TAG = 6;
    int TIMESTAMP_VALUE_TAG = 7;

    /**
     * Encodes an opening tag, this datum, then the matching closing tag.
     *
     * @param buffer destination stream.
     * @param contextTagNumber opening/closing tag number.
     */
    default void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // The enclosing tag wraps the alternative's own context tag. For example, a real under
        // field one is written as opening tag one, then the context-tag-zero real, then closing
        // tag one.
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Decodes a mandatory opening tag, one datum alternative, then a matching closing tag.
     *
     * @param buffer cursor positioned at {@code contextTagNumber}.
     * @param contextTagNumber enclosing opening/closing tag number.
     * @return selected alternative.
     */
    static LogDatum decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // This pairs with the default encode. The opening and closing tags around the datum must
        // both carry contextTagNumber.
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final LogDatum datum = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return datum;
    }

    /**
     * Decodes one alternative selected by this CHOICE's context tag.
     *
     * <p>{@link TimestampValue} is read between an opening and closing tag around its
     * {@link DateTime}.
     *
     * @param buffer cursor positioned at the selected alternative.
     * @return one datum.
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException when the tag is not
     *                                                        context-specific or selects an
     *                                                        unknown alternative.
     */
    static LogDatum decode(final DecodeBuffer buffer) {
        // The tag is peeked only; the alternative's decoder consumes it.
        final Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("Expected context-specific LogDatum tag, got " + tag);
        }
        return switch (tag.number()) {
            case REAL_VALUE_TAG -> new RealValue(Real.decode(buffer, REAL_VALUE_TAG).value());
            case INTEGER_VALUE_TAG -> new IntegerValue(
                    io.raldenia.edge.bacnet.type.primitive.SignedInteger.decode(buffer, INTEGER_VALUE_TAG).value());
            case UNSIGNED_VALUE_TAG -> new UnsignedValue(UnsignedInteger.decode(buffer, UNSIGNED_VALUE_TAG).value());
            case BOOLEAN_VALUE_TAG -> new BooleanValue(BacnetBoolean.decode(buffer, BOOLEAN_VALUE_TAG).value());
            // Enumerated values are unwrapped to a long here, unlike LogDataElement, which keeps
            // the Enumerated object.
            case ENUMERATED_VALUE_TAG -> new EnumeratedValue(Enumerated.decode(buffer, ENUMERATED_VALUE_TAG).value());
            case TIME_VALUE_TAG -> new TimeValue(BacnetTime.decode(buffer, TIME_VALUE_TAG));
            case DATE_VALUE_TAG -> new DateValue(BacnetDate.decode(buffer, DATE_VALUE_TAG));
            // The timestamp alternative is constructed. Opening tag seven is consumed first, then
            // the date-time body, and closing tag seven must follow.
            case TIMESTAMP_VALUE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, TIMESTAMP_VALUE_TAG);
                final DateTime value = DateTime.decode(buffer);
                ConstructedTags.requireClosingTag(buffer, TIMESTAMP_VALUE_TAG);
                yield new TimestampValue(value);
            }
            // Unlisted numbers fail, including eight, which LogDataElement accepts but this CHOICE
            // does not.
            default -> throw new BacnetParseException("Unknown LogDatum context tag " + tag.number());
        };
    }

    /** REAL log datum. */
    record RealValue(float value) implements LogDatum {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Real(value).encode(buffer, REAL_VALUE_TAG);
        }
    }

    /** Signed integer log datum. */
    record IntegerValue(long value) implements LogDatum {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new io.raldenia.edge.bacnet.type.primitive.SignedInteger(value).encode(buffer, INTEGER_VALUE_TAG);
        }
    }

    /** Unsigned integer log datum. */
    record UnsignedValue(long value) implements LogDatum {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new UnsignedInteger(value).encode(buffer, UNSIGNED_VALUE_TAG);
        }
    }

    /** Boolean log datum. */
    record BooleanValue(boolean value) implements LogDatum {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new BacnetBoolean(value).encode(buffer, BOOLEAN_VALUE_TAG);
        }
    }

    /** Enumerated log datum. */
    record EnumeratedValue(long value) implements LogDatum {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // The stored long is wrapped in Enumerated again for encoding, so only the number
            // survives a decode and encode round trip.
            new io.raldenia.edge.bacnet.type.primitive.Enumerated(value).encode(buffer, ENUMERATED_VALUE_TAG);
        }
    }

    /** Time-of-day log datum. */
    record TimeValue(BacnetTime value) implements LogDatum {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, TIME_VALUE_TAG);
        }
    }

    /** Date log datum. */
    record DateValue(BacnetDate value) implements LogDatum {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, DATE_VALUE_TAG);
        }
    }

    /** BACnet date-time log datum, encoded under its context tag. */
    record TimestampValue(DateTime value) implements LogDatum {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, TIMESTAMP_VALUE_TAG);
        }
    }
}
