package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnetShedLevel CHOICE: shed demand expressed as a percent (context tag 0),
 * a discrete level (context tag 1), or an absolute amount (context tag 2).
 */
public sealed interface ShedLevel extends Encodable permits
        ShedLevel.Percent,
        ShedLevel.Level,
        ShedLevel.Amount {

    int PERCENT_TAG = 0;
    int LEVEL_TAG = 1;
    int AMOUNT_TAG = 2;

    /**
     * Percent and Level both carry an UnsignedInteger. Only the context tag tells them apart, so
     * swapping tags would silently change the meaning.
     */
    record Percent(UnsignedInteger percent) implements ShedLevel {
        @Override
        public void encode(final EncodeBuffer buffer) {
            percent.encode(buffer, PERCENT_TAG);
        }
    }

    record Level(UnsignedInteger level) implements ShedLevel {
        @Override
        public void encode(final EncodeBuffer buffer) {
            level.encode(buffer, LEVEL_TAG);
        }
    }

    record Amount(Real amount) implements ShedLevel {
        @Override
        public void encode(final EncodeBuffer buffer) {
            amount.encode(buffer, AMOUNT_TAG);
        }
    }

    /**
     * Decodes a tagged BACnetShedLevel CHOICE, dispatching on the context tag
     * number.
     *
     * @param buffer  the decode buffer.
     * @return  the decoded shed level.
     */
    static ShedLevel decode(final DecodeBuffer buffer) {
        // The tag is peeked only. The chosen primitive decoder consumes it and checks the number
        // again.
        Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific() || tag.closing()) {
            throw new BacnetParseException(
                    "Expected context-tagged ShedLevel choice but got " + tag);
        }
        // Only tags 0 to 2 are valid. Anything else is a parse error.
        return switch (tag.number()) {
            case PERCENT_TAG -> new Percent(UnsignedInteger.decode(buffer, PERCENT_TAG));
            case LEVEL_TAG -> new Level(UnsignedInteger.decode(buffer, LEVEL_TAG));
            case AMOUNT_TAG -> new Amount(Real.decode(buffer, AMOUNT_TAG));
            default -> throw new BacnetParseException(
                    "Unexpected context tag " + tag.number() + " for ShedLevel");
        };
    }
}
