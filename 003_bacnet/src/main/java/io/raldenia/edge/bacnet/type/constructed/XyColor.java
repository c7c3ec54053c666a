/*
 * Holds an x/y chromaticity pair that the constructor checks on every creation, including during
 * decode. The pair is written either as two consecutive Reals or wrapped in a context opening and
 * closing tag pair. Each decode overload mirrors one of these two forms.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Real;

/**
 * BACnetXYcolor: an x/y chromaticity coordinate pair, each in 0.0–1.0,
 * encoded as two Real values.
 */
public record XyColor(Real xCoordinate, Real yCoordinate) implements Encodable {

    private static final float MIN = 0.0f;

    private static final float MAX = 1.0f;

    /**
     * Decoding goes through this canonical constructor too. A null or out-of-range coordinate read
     * from the wire therefore surfaces as IllegalArgumentException instead of being stored.
     */
    public XyColor(final Real xCoordinate, final Real yCoordinate) {
        if (xCoordinate == null || yCoordinate == null) {
            throw new IllegalArgumentException("coordinates cannot be null");
        }
        if (outOfRange(xCoordinate.value()) || outOfRange(yCoordinate.value())) {
            throw new IllegalArgumentException("coordinates must be between " + MIN + " and " + MAX);
        }
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        xCoordinate.encode(buffer);
        yCoordinate.encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        xCoordinate.encode(buffer);
        yCoordinate.encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static XyColor decode(final DecodeBuffer buffer) {
        // Java evaluates arguments left to right, so the first Real read becomes x and the second
        // becomes y.
        return new XyColor(Real.decode(buffer), Real.decode(buffer));
    }

    public static XyColor decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        // The opening tag must be consumed before the two Reals and the closing tag after them.
        // Reordering these steps would misread the stream.
        final XyColor value = new XyColor(Real.decode(buffer), Real.decode(buffer));
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    private static boolean outOfRange(final float value) {
        // NaN fails every comparison, so it is tested explicitly. Both bounds are inclusive, so
        // exactly 0.0 and 1.0 are accepted.
        return Float.isNaN(value) || value < MIN || value > MAX;
    }
}
