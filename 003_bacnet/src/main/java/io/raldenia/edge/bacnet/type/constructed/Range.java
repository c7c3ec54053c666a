/*
 * Models the ReadRange selector as four records, each writing its fields inside an opening and
 * closing context tag whose number names the alternative. decode reads that opening tag and
 * dispatches on its number to the variant's decodeContents, which reads the inner fields tagged 0
 * and 1. It then requires the matching closing tag. Validation sits in the record constructors, so
 * values built through the factories and values decoded from the wire face the same checks. A tag
 * 7 input decodes as ByTime and is re-encoded under tag 4.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnetRange — CHOICE used by ReadRange.
 *
 * <pre>
 * BACnetRange ::= CHOICE {
 *   byPosition        [3] SEQUENCE {
 *     reference-index   Unsigned,
 *     count             INTEGER
 *   },
 *   bySequenceNumber  [6] SEQUENCE {
 *     reference-sequence-number  Unsigned,
 *     count                      INTEGER
 *   },
 *   byTime            [4] SEQUENCE {
 *     reference-time    BACnetDateTime,
 *     count             INTEGER
 *   },
 *   timeRange         [5] SEQUENCE {
 *     start-time        BACnetDateTime,
 *     end-time          BACnetDateTime
 *   }
 * }
 * </pre>
 *
 * <p>The inner fields are context-tagged.
 *
 * <p>A sealed interface with four {@code record} variants captures the
 * CHOICE shape without nullable fields.
 */
public sealed interface Range extends Encodable
    permits Range.ByPosition, Range.BySequenceNumber, Range.ByTime, Range.TimeRange {

    /**
     * Outer tags select the alternative. Tag 7 is accepted only on decode; no variant writes it.
     */
    int BY_POSITION_TAG = 3;
    int BY_TIME_TAG = 4;
    int TIME_RANGE_TAG = 5;
    int BY_SEQUENCE_NUMBER_TAG = 6;
    int BY_TIME_DEPRECATED_TAG = 7;

    /**
     * Inner tags are reused across variants. Every first field is tag 0, and count and end time
     * are tag 1, which is why several names share a value.
     */
    int REFERENCE_INDEX_TAG = 0;
    int REFERENCE_TIME_TAG = 0;
    int START_TIME_TAG = 0;
    int END_TIME_TAG = 1;
    int COUNT_TAG = 1;

    // =========================================================================
    // Static factories (one per CHOICE alternative)
    // =========================================================================

    /**
     * by-position range.
     */
    static Range byPosition(final long referenceIndex, final long count) {
        // The factories only construct the records, so invalid arguments throw
        // IllegalArgumentException from the record constructors.
        return new ByPosition(referenceIndex, count);
    }

    /**
     * by-sequence-number range.
     */
    static Range bySequenceNumber(final long referenceSequenceNumber, final long count) {
        return new BySequenceNumber(referenceSequenceNumber, count);
    }

    /**
     * by-time range.
     */
    static Range byTime(final DateTime referenceTime, final long count) {
        return new ByTime(referenceTime, count);
    }

    /**
     * time-range range.
     */
    static Range timeRange(final DateTime startTime, final DateTime endTime) {
        return new TimeRange(startTime, endTime);
    }

    // =========================================================================
    // Encodable
    // =========================================================================

    @Override
    void encode(EncodeBuffer buffer);

    static Range decode(final DecodeBuffer buffer) {
        Tag opening = buffer.readTag();
        // A primitive or closing tag here is rejected; the alternative must arrive as a
        // constructed opening tag.
        if (!opening.isContextSpecific() || !opening.opening()) {
            throw new BacnetParseException(
                "Expected context-specific opening tag for Range but got " + opening);
        }
        Range value = switch (opening.number()) {
            case BY_POSITION_TAG -> ByPosition.decodeContents(buffer);
            case BY_TIME_TAG -> ByTime.decodeContents(buffer);
            case TIME_RANGE_TAG -> TimeRange.decodeContents(buffer);
            case BY_SEQUENCE_NUMBER_TAG -> BySequenceNumber.decodeContents(buffer);
            // tag 7: deprecated by-time shape; modeled as ByTime
            case BY_TIME_DEPRECATED_TAG -> ByTime.decodeContents(buffer);
            default -> throw new BacnetParseException(
                "Unknown Range context tag " + opening.number());
        };
        // The closing tag must carry the same number as the opening tag read above. For example,
        // input bracketed by tag 7 needs closing tag 7, even though the result encodes under tag
        // 4.
        ConstructedTags.requireClosingTag(buffer, opening.number());
        return value;
    }

    // =========================================================================
    // Variants
    // =========================================================================

    /**
     * byPosition — (reference-index, count) pair.
     */
    record ByPosition(long referenceIndex, long count) implements Range {
        public ByPosition {
            // An index of 0 or below throws. Count only has to be non-zero, so a negative count
            // such as -5 is accepted.
            if (referenceIndex <= 0) {
                throw new IllegalArgumentException(
                    "referenceIndex must be positive, got " + referenceIndex);
            }
            if (count == 0) {
                throw new IllegalArgumentException("count must be non-zero");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(BY_POSITION_TAG);
            // The index is encoded as unsigned and the count as signed, because the count may be
            // negative.
            new UnsignedInteger(referenceIndex).encode(buffer, REFERENCE_INDEX_TAG);
            new SignedInteger(count).encode(buffer, COUNT_TAG);
            buffer.writeClosingTag(BY_POSITION_TAG);
        }

        private static ByPosition decodeContents(final DecodeBuffer buffer) {
            // The decoded values pass through the constructor, so a wire index of 0 or a count of
            // 0 raises IllegalArgumentException rather than BacnetParseException.
            long index = UnsignedInteger.decode(buffer, REFERENCE_INDEX_TAG).value();
            long count = SignedInteger.decode(buffer, COUNT_TAG).value();
            return new ByPosition(index, count);
        }
    }

    /**
     * bySequenceNumber — (sequence-number, count) pair.
     */
    record BySequenceNumber(long referenceSequenceNumber, long count) implements Range {
        public BySequenceNumber {
            if (referenceSequenceNumber <= 0) {
                throw new IllegalArgumentException(
                    "referenceSequenceNumber must be positive, got " + referenceSequenceNumber);
            }
            if (count == 0) {
                throw new IllegalArgumentException("count must be non-zero");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(BY_SEQUENCE_NUMBER_TAG);
            // The sequence number reuses tag 0, so the inner bytes match ByPosition and only the
            // outer tag 6 tells the two apart.
            new UnsignedInteger(referenceSequenceNumber).encode(buffer, REFERENCE_INDEX_TAG);
            new SignedInteger(count).encode(buffer, COUNT_TAG);
            buffer.writeClosingTag(BY_SEQUENCE_NUMBER_TAG);
        }

        private static BySequenceNumber decodeContents(final DecodeBuffer buffer) {
            // As with ByPosition, a zero sequence number or count on the wire fails in the
            // constructor.
            long sequence = UnsignedInteger.decode(buffer, REFERENCE_INDEX_TAG).value();
            long count = SignedInteger.decode(buffer, COUNT_TAG).value();
            return new BySequenceNumber(sequence, count);
        }
    }

    /**
     * byTime — (reference-time, count) pair.
     */
    record ByTime(DateTime referenceTime, long count) implements Range {
        public ByTime {
            if (referenceTime == null) {
                throw new IllegalArgumentException("referenceTime cannot be null");
            }
            if (count == 0) {
                throw new IllegalArgumentException("count must be non-zero");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(BY_TIME_TAG);
            // The reference time is written under inner tag 0 through DateTime's own context
            // encoding, followed by the signed count under tag 1.
            referenceTime.encode(buffer, REFERENCE_TIME_TAG);
            new SignedInteger(count).encode(buffer, COUNT_TAG);
            buffer.writeClosingTag(BY_TIME_TAG);
        }

        private static ByTime decodeContents(final DecodeBuffer buffer) {
            // Used for both outer tag 4 and tag 7, since both carry the same inner shape.
            DateTime referenceTime = DateTime.decode(buffer, REFERENCE_TIME_TAG);
            long count = SignedInteger.decode(buffer, COUNT_TAG).value();
            return new ByTime(referenceTime, count);
        }
    }

    /**
     * timeRange — (start, end). Both fields context-tagged.
     */
    record TimeRange(DateTime startTime, DateTime endTime) implements Range {
        public TimeRange {
            // Only nullness is enforced here; any two non-null times are accepted.
            if (startTime == null || endTime == null) {
                throw new IllegalArgumentException("startTime and endTime cannot be null");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(TIME_RANGE_TAG);
            // The start time goes under tag 0 and the end time under tag 1. decodeContents reads
            // them in that same order.
            startTime.encode(buffer, START_TIME_TAG);
            endTime.encode(buffer, END_TIME_TAG);
            buffer.writeClosingTag(TIME_RANGE_TAG);
        }

        private static TimeRange decodeContents(final DecodeBuffer buffer) {
            // The reads must stay in this order, because each decode call expects its own tag
            // number at the cursor.
            DateTime start = DateTime.decode(buffer, START_TIME_TAG);
            DateTime end = DateTime.decode(buffer, END_TIME_TAG);
            return new TimeRange(start, end);
        }
    }
}
