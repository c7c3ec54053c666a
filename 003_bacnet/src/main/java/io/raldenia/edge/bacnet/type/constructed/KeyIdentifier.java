/*
 * Encodes and decodes a pair of Unsigned8 values, algorithm under context tag 0 and key id under
 * context tag 1, always written and read in that order with no enclosing tags.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Unsigned8;

/** KeyIdentifier ::= SEQUENCE { algorithm [0] Unsigned8, keyId [1] Unsigned8 } */
public record KeyIdentifier(Unsigned8 algorithm, Unsigned8 keyId) implements Encodable {

    private static final int ALGORITHM_TAG = 0;
    private static final int KEY_ID_TAG = 1;

    public KeyIdentifier {
        if (algorithm == null || keyId == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        algorithm.encode(buffer, ALGORITHM_TAG);
        keyId.encode(buffer, KEY_ID_TAG);
    }

    /**
     * Both fields are required, so decoding reads them in fixed order with no peeking and consumes
     * no enclosing tags, leaving those to the caller.
     */
    public static KeyIdentifier decode(final DecodeBuffer buffer) {
        final Unsigned8 algorithm = Unsigned8.decode(buffer, ALGORITHM_TAG);
        final Unsigned8 keyId = Unsigned8.decode(buffer, KEY_ID_TAG);
        return new KeyIdentifier(algorithm, keyId);
    }
}
