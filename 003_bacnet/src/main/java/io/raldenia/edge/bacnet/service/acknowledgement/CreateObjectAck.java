/*
 * Returns the identifier of a newly created object, encoded and decoded under context tag 0. The
 * identifier must not be null.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

public record CreateObjectAck(
    ObjectIdentifier objectIdentifier
) implements Encodable {
    private static final int OBJECT_IDENTIFIER_TAG = 0;

    public CreateObjectAck {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("CreateObjectAck objectIdentifier cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
    }

    public static CreateObjectAck decode(final DecodeBuffer buffer) {
        return new CreateObjectAck(ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG));
    }
}
