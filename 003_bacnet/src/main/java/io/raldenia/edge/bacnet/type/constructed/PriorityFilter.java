/*
 * Holds a min/max pair of longs and encodes them as unsigned integers under context tags 0 and 1,
 * optionally wrapped in an opening and closing tag pair. The framed decode checks the opening tag,
 * reuses the unframed decode, then requires the matching closing tag.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

public record PriorityFilter(
    long min,
    long max
) implements Encodable {

    private static final int MIN_TAG = 0;
    private static final int MAX_TAG = 1;

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The record performs no check on min, max or their order; both longs are handed straight
        // to UnsignedInteger for encoding.
        new UnsignedInteger(min).encode(buffer, MIN_TAG);
        new UnsignedInteger(max).encode(buffer, MAX_TAG);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Reads min and then max in that fixed order and keeps only their long values.
     */
    public static PriorityFilter decode(final DecodeBuffer buffer) {
        var min = UnsignedInteger.decode(buffer, MIN_TAG).value();
        var max = UnsignedInteger.decode(buffer, MAX_TAG).value();
        return new PriorityFilter(min, max);
    }

    public static PriorityFilter decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var filter = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return filter;
    }

    @Override
    public String toString() {
        return "PriorityFilter[min=" + min + ", max=" + max + "]";
    }
}
