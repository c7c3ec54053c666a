/*
 * Represents a time stamp as one of three alternatives (a time, an unsigned sequence number, or a
 * date-time), each written under its own context tag 0, 1 or 2. Encoding can be bare or wrapped in
 * an outer opening/closing tag pair chosen by the caller. Decoding mirrors this: the wrapped form
 * checks the outer tags around the bare decode, and the bare decode peeks the leading context tag
 * to choose the alternative.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnetTimeStamp choice.
 *
 * <p>A time stamp given as a time, a sequence number, or a date and time, each
 * alternative identified by its context tag.
 */
public sealed interface TimeStamp extends Encodable
        permits TimeStamp.TimeStampTime,
                TimeStamp.TimeStampSequence,
                TimeStamp.TimeStampDateTime {

    /**
     * These numbers are the inner choice tags; they are separate from the outer tag number a
     * caller passes to the wrapping encode and decode.
     */
    int TIME_TAG = 0;
    int SEQUENCE_NUMBER_TAG = 1;
    int DATE_TIME_TAG = 2;

    record TimeStampTime(BacnetTime time) implements TimeStamp {
        @Override
        public void encode(EncodeBuffer buffer) {
            time.encode(buffer, TIME_TAG);
        }
    }

    record TimeStampSequence(UnsignedInteger sequenceNumber) implements TimeStamp {
        @Override
        public void encode(EncodeBuffer buffer) {
            sequenceNumber.encode(buffer, SEQUENCE_NUMBER_TAG);
        }
    }

    record TimeStampDateTime(DateTime dateTime) implements TimeStamp {
        @Override
        public void encode(EncodeBuffer buffer) {
            dateTime.encode(buffer, DATE_TIME_TAG);
        }
    }

    // polymorphic encode

    /**
     * Writes the supplied tag as an opening and closing tag around the chosen alternative.
     */
    default void encode(EncodeBuffer buffer, int contextTagNumber) {
        // The result nests two tags. For example, with contextTagNumber 3 and a TimeStampSequence,
        // the output is opening tag 3, then the sequence number under context tag 1, then closing
        // tag 3.
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    // polymorphic decode

    static TimeStamp decode(DecodeBuffer buffer, int contextTagNumber) {
        // This must be paired with the wrapping encode; a bare alternative with no opening tag
        // here fails the check.
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        TimeStamp value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    static TimeStamp decode(DecodeBuffer buffer) {
        // An empty buffer is rejected before peekTag, so the caller gets a parse error naming
        // TimeStamp.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("TimeStamp requires a context tag");
        }
        // peekTag does not consume, so the chosen decoder reads the context tag itself and checks
        // it again.
        Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException(
                    "TimeStamp must begin with a context tag, got " + tag);
        }
        return switch (tag.number()) {
            case TIME_TAG -> new TimeStampTime(BacnetTime.decode(buffer, TIME_TAG));
            case SEQUENCE_NUMBER_TAG -> new TimeStampSequence(
                    UnsignedInteger.decode(buffer, SEQUENCE_NUMBER_TAG));
            case DATE_TIME_TAG -> new TimeStampDateTime(
                    DateTime.decode(buffer, DATE_TIME_TAG));
            // Tag numbers above 2, or any tag number that has no alternative here, are rejected
            // rather than skipped.
            default -> throw new BacnetParseException(
                    "Unknown TimeStamp context tag " + tag.number());
        };
    }
}
