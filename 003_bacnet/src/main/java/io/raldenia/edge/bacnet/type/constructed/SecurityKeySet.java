/*
 * Holds a key revision, an activation and expiration time, and a list of key identifiers, and
 * round-trips them through context tags 0 to 3. The three scalar fields are written and read in
 * tag order. The identifiers are wrapped in an opening and closing tag 3 pair, so the list needs
 * no count.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Unsigned8;

import java.util.Collections;
import java.util.List;

/**
 * Constructed Data: SecurityKeySet — a key revision, the identifiers of its
 * keys, and the time span during which they are valid.
 */
public record SecurityKeySet(
        Unsigned8 keyRevision,
        DateTime activationTime,
        DateTime expirationTime,
        List<KeyIdentifier> keyIds
) implements Encodable {

    private static final int KEY_REVISION_TAG = 0;
    private static final int ACTIVATION_TIME_TAG = 1;
    private static final int EXPIRATION_TIME_TAG = 2;
    private static final int KEY_IDS_TAG = 3;

    public SecurityKeySet {
        if (keyRevision == null || activationTime == null || expirationTime == null || keyIds == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // Wraps the given list in a read-only view, so callers of keyIds() cannot add or remove
        // identifiers through the accessor.
        keyIds = Collections.unmodifiableList(keyIds);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        keyRevision.encode(buffer, KEY_REVISION_TAG);
        activationTime.encode(buffer, ACTIVATION_TIME_TAG);
        expirationTime.encode(buffer, EXPIRATION_TIME_TAG);
        // An empty list still writes the opening and closing tag 3, which decode reads back as an
        // empty list.
        SequenceOf.encodeBracketed(buffer, KEY_IDS_TAG, keyIds);
    }

    public static SecurityKeySet decode(final DecodeBuffer buffer) {
        Unsigned8 keyRevision = Unsigned8.decode(buffer, KEY_REVISION_TAG);
        DateTime activationTime = DateTime.decode(buffer, ACTIVATION_TIME_TAG);
        DateTime expirationTime = DateTime.decode(buffer, EXPIRATION_TIME_TAG);
        List<KeyIdentifier> keyIds = SequenceOf.decodeBracketed(buffer, KEY_IDS_TAG, KeyIdentifier::decode);
        return new SecurityKeySet(keyRevision, activationTime, expirationTime, keyIds);
    }
}
