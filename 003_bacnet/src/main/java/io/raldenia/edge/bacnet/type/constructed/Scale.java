/*
 * Models a two-way choice of scale value, where the context tag number alone tells which
 * alternative is on the wire. Each record writes its single value under its own tag, and decode
 * reads that tag back to pick the record, so tag 0 yields a real multiplier and tag 1 a signed
 * integer.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;

/**
 * BACnetScale CHOICE: real-valued (context tag 0) or
 * signed-integer-valued (context tag 1) scale.
 */
public sealed interface Scale extends Encodable permits
        Scale.RealScale,
        Scale.SignedIntegerScale {

    int REAL_SCALE_TAG = 0;
    int SIGNED_INTEGER_SCALE_TAG = 1;

    record RealScale(Real multiplier) implements Scale {
        @Override
        public void encode(final EncodeBuffer buffer) {
            multiplier.encode(buffer, REAL_SCALE_TAG);
        }
    }

    record SignedIntegerScale(SignedInteger scale) implements Scale {
        @Override
        public void encode(final EncodeBuffer buffer) {
            scale.encode(buffer, SIGNED_INTEGER_SCALE_TAG);
        }
    }

    /**
     * Decodes a tagged BACnetScale CHOICE, dispatching on the
     * context tag number.
     *
     * @param buffer  the decode buffer.
     * @return  the decoded scale.
     */
    static Scale decode(final DecodeBuffer buffer) {
        // The tag is only peeked here; the chosen primitive decoder consumes it together with the
        // value.
        Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific() || tag.closing()) {
            throw new BacnetParseException(
                    "Expected context-tagged Scale choice but got " + tag);
        }
        return switch (tag.number()) {
            case REAL_SCALE_TAG -> new RealScale(Real.decode(buffer, REAL_SCALE_TAG));
            case SIGNED_INTEGER_SCALE_TAG ->
                    new SignedIntegerScale(SignedInteger.decode(buffer, SIGNED_INTEGER_SCALE_TAG));
            // A context tag other than 0 or 1, such as 2, maps to no choice and fails the parse;
            // application and closing tags fail earlier.
            default -> throw new BacnetParseException(
                    "Unexpected context tag " + tag.number() + " for Scale");
        };
    }
}
