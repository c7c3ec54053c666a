/*
 * Models one slot of a priority array as a closed set of variants. Each variant wraps a primitive
 * and encodes it under its own context tag number, from 0 through 5. Decoding peeks at the next
 * tag, picks the variant from the tag number, and lets that primitive's decoder read the tag and
 * its content. Because the sealed interface lists every variant, switches over PriorityValue can
 * be exhaustive.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

public sealed interface PriorityValue extends Encodable permits
    PriorityValue.NullPriority,
    PriorityValue.RealPriority,
    PriorityValue.IntegerPriority,
    PriorityValue.BooleanPriority,
    PriorityValue.UnsignedPriority,
    PriorityValue.EnumeratedPriority {

    /**
     * These numbers are the discriminator: encode writes the variant's number and decode switches
     * on it, so each number must stay unique and identical on both sides.
     */
    int NULL_TAG = 0;
    int REAL_TAG = 1;
    int INTEGER_TAG = 2;
    int BOOLEAN_TAG = 3;
    int UNSIGNED_TAG = 4;
    int ENUMERATED_TAG = 5;

    record NullPriority() implements PriorityValue {

        @Override
        public void encode(final EncodeBuffer buffer) {
            // An empty slot carries no payload; only the null marker under tag number 0 is
            // written.
            BacnetNull.INSTANCE.encode(buffer, NULL_TAG);
        }
    }

    record RealPriority(Real value) implements PriorityValue {

        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, REAL_TAG);
        }
    }

    record IntegerPriority(SignedInteger value) implements PriorityValue {

        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, INTEGER_TAG);
        }
    }

    record BooleanPriority(BacnetBoolean value) implements PriorityValue {

        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, BOOLEAN_TAG);
        }
    }

    record UnsignedPriority(UnsignedInteger value) implements PriorityValue {

        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, UNSIGNED_TAG);
        }
    }

    record EnumeratedPriority(Enumerated value) implements PriorityValue {

        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, ENUMERATED_TAG);
        }
    }

    /**
     * Decodes one value from the next context tag. An empty buffer or an application tag is
     * rejected before the variant decoder runs.
     */
    static PriorityValue decode(final DecodeBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("PriorityValue requires a context tag");
        }

        // Peeking leaves the tag for the chosen primitive decoder to read and check itself.
        var tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException(
                "PriorityValue must begin with a context tag, got " + tag
            );
        }

        return switch (tag.number()) {
            case NULL_TAG -> {
                // The decoded null is discarded; the call is made only so the buffer advances past
                // this slot.
                BacnetNull.decode(buffer, NULL_TAG);
                yield new NullPriority();
            }
            case REAL_TAG -> new RealPriority(Real.decode(buffer, REAL_TAG));
            case INTEGER_TAG -> new IntegerPriority(SignedInteger.decode(buffer, INTEGER_TAG));
            case BOOLEAN_TAG -> new BooleanPriority(BacnetBoolean.decode(buffer, BOOLEAN_TAG));
            case UNSIGNED_TAG -> new UnsignedPriority(UnsignedInteger.decode(buffer, UNSIGNED_TAG));
            case ENUMERATED_TAG -> new EnumeratedPriority(Enumerated.decode(buffer, ENUMERATED_TAG));
            // Tag numbers 6 and above fail here. For example, a context tag 7 in any slot stops an
            // entire PriorityArray decode.
            default -> throw new BacnetParseException(
                "Unknown PriorityValue context tag " + tag.number()
            );
        };
    }
}
