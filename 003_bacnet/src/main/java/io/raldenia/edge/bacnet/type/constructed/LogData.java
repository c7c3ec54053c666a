/*
 * Models a three-way choice of log entry (a status, a list of data elements, or a time change) as
 * a sealed interface with one record per alternative. Decoding peeks at the context tag number and
 * dispatches to the matching record: 0 status, 1 data list, 2 time change. Each record encodes
 * itself under that same tag, so decoding its output picks the same alternative. The default
 * tagged encode and static tagged decode add an outer opening and closing tag around whichever
 * alternative is held.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Real;

import java.util.ArrayList;
import java.util.List;

/**
 * BACnetLogData.
 *
 * <pre>
 * BACnetLogData ::= CHOICE {
 *     log-status  [0] BACnetLogStatus,
 *     data        [1] SEQUENCE OF BACnetLogDataElement,
 *     time-change [2] REAL
 * }
 * </pre>
 */
public sealed interface LogData extends Encodable permits
        LogData.LogStatusValue, LogData.DataValue, LogData.TimeChangeValue {

    int LOG_STATUS_TAG = 0;
    int LOG_DATA_TAG = 1;
    int TIME_CHANGE_TAG = 2;

    @Override
    void encode(final EncodeBuffer buffer);

    default void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    static LogData decode(final DecodeBuffer buffer) {
        final Tag tag = buffer.peekTag();
        // Alternatives are told apart only by context tag number, so an application tag cannot be
        // any of them and fails before the switch.
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("Expected context-specific LogData tag, got " + tag);
        }
        return switch (tag.number()) {
            case LOG_STATUS_TAG -> new LogStatusValue(LogStatus.decode(buffer, LOG_STATUS_TAG));
            // Unlike the other two alternatives, the data list is constructed, so its elements sit
            // between an opening and closing tag 1 that decodeDataElements handles.
            case LOG_DATA_TAG -> new DataValue(decodeDataElements(buffer));
            case TIME_CHANGE_TAG -> new TimeChangeValue(Real.decode(buffer, TIME_CHANGE_TAG));
            default -> throw new BacnetParseException("Unknown LogData context tag " + tag.number());
        };
    }

    static LogData decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final LogData value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    private static List<LogDataElement> decodeDataElements(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, LOG_DATA_TAG);
        final List<LogDataElement> elements = new ArrayList<>();
        // Reads one element per pass until the closing tag; the result is copied to an
        // unmodifiable list, and an empty bracket yields an empty list.
        while (!buffer.peekTag().closing()) {
            elements.add(LogDataElement.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, LOG_DATA_TAG);
        return List.copyOf(elements);
    }

    /** BACnetLogData.log-status value. */
    record LogStatusValue(LogStatus logStatus) implements LogData {

        @Override
        public void encode(final EncodeBuffer buffer) {
            logStatus.encode(buffer, LOG_STATUS_TAG);
        }
    }

    /** BACnetLogData.data value. */
    record DataValue(List<LogDataElement> elements) implements LogData {

        public DataValue {
            if (elements == null) {
                throw new IllegalArgumentException("elements cannot be null");
            }
            elements = List.copyOf(elements);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // Mirrors decodeDataElements: opening tag 1, elements back to back, closing tag 1.
            // Through the tagged encode under, say, tag 3, the output is opening 3, opening 1,
            // elements, closing 1, closing 3.
            buffer.writeOpeningTag(LOG_DATA_TAG);
            SequenceOf.encode(buffer, elements);
            buffer.writeClosingTag(LOG_DATA_TAG);
        }
    }

    /** BACnetLogData.time-change value. */
    record TimeChangeValue(Real timeChange) implements LogData {

        @Override
        public void encode(final EncodeBuffer buffer) {
            timeChange.encode(buffer, TIME_CHANGE_TAG);
        }
    }
}
