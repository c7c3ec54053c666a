/*
 * Holds three flags and stores them on the wire as a bit string under a caller-chosen context tag,
 * with bit 0 for first item, bit 1 for last item and bit 2 for more items.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;

public record ResultFlags(boolean firstItem, boolean lastItem, boolean moreItems) {

    private static final int BIT_COUNT = 3;

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        toBitString().encode(buffer, contextTagNumber);
    }

    public static ResultFlags decode(final DecodeBuffer buffer, final int contextTagNumber) {
        final BitString bits = BitString.decode(buffer, contextTagNumber);
        // Fewer than three bits is an error, but longer strings are accepted and bits from index 3
        // on are ignored; for example a 5-bit string keeps only bits 0 to 2.
        if (bits.size() < BIT_COUNT) {
            throw new IllegalArgumentException(
                    "ResultFlags requires at least " + BIT_COUNT + " bits, got " + bits.size());
        }
        return new ResultFlags(bits.get(0), bits.get(1), bits.get(2));
    }

    public BitString toBitString() {
        return new BitString(new boolean[] {firstItem, lastItem, moreItems});
    }
}
