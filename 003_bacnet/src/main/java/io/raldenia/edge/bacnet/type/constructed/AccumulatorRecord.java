/*
 * Encodes and decodes an accumulator record as four mandatory context-tagged fields, tags 0 to 3,
 * written and read in the same fixed order. There is no optional field and no overload that adds
 * enclosing tags, so decode expects the buffer to start at the tag 0 timestamp.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet ACCUMULATOR-RECORD.
 *
 * <pre>
 * ACCUMULATOR-RECORD ::= SEQUENCE {
 *     timestamp           [0] BACnetDateTime,
 *     present-value       [1] Unsigned,
 *     accumulated-value   [2] Unsigned,
 *     accumulator-status  [3] BACnetAccumulatorStatus
 * }
 * </pre>
 *
 * BACnetAccumulatorStatus is a primitive enumeration, so
 * the status is modeled as {@link Enumerated}.
 */
public record AccumulatorRecord(
        DateTime timestamp,
        UnsignedInteger presentValue,
        UnsignedInteger accumulatedValue,
        Enumerated accumulatorStatus) implements Encodable {

    private static final int TIMESTAMP_TAG = 0;
    private static final int PRESENT_VALUE_TAG = 1;
    private static final int ACCUMULATED_VALUE_TAG = 2;
    private static final int STATUS_TAG = 3;

    /**
     * All four fields are objects and are rejected when null, since encode calls each of them
     * directly.
     */
    public AccumulatorRecord {
        if (timestamp == null || presentValue == null || accumulatedValue == null
                || accumulatorStatus == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        timestamp.encode(buffer, TIMESTAMP_TAG);
        presentValue.encode(buffer, PRESENT_VALUE_TAG);
        accumulatedValue.encode(buffer, ACCUMULATED_VALUE_TAG);
        accumulatorStatus.encode(buffer, STATUS_TAG);
    }

    public static AccumulatorRecord decode(DecodeBuffer buffer) {
        // The read order must stay in step with encode: each field decoder is given the tag number
        // it expects at that position.
        DateTime timestamp = DateTime.decode(buffer, TIMESTAMP_TAG);
        UnsignedInteger presentValue = UnsignedInteger.decode(buffer, PRESENT_VALUE_TAG);
        UnsignedInteger accumulatedValue = UnsignedInteger.decode(buffer, ACCUMULATED_VALUE_TAG);
        Enumerated accumulatorStatus = Enumerated.decode(buffer, STATUS_TAG);
        return new AccumulatorRecord(timestamp, presentValue, accumulatedValue, accumulatorStatus);
    }
}
