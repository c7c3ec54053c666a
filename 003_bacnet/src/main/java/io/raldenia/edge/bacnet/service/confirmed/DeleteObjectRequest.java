/*
 * Encodes and decodes the request to delete one object: a single object identifier under context
 * tag 0 and nothing else. The constructor rejects a null identifier, so encode can write it
 * unconditionally.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

/**
 * Request to delete the object with the given identifier.
 */
public record DeleteObjectRequest(ObjectIdentifier objectIdentifier) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;

    public DeleteObjectRequest {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("DeleteObjectRequest objectIdentifier cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
    }

    /**
     * Reads exactly one tag-0 identifier. Any bytes after it are left in the buffer.
     */
    public static DeleteObjectRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        return new DeleteObjectRequest(objectIdentifier);
    }
}
