/*
 * Represents a LifeSafetyOperation request: three required context-tagged fields [0] to [2],
 * followed by an optional object identifier [3]. The constructor refuses nulls for every
 * component, including the Optional, so encode can write the required fields unconditionally.
 * decode reads the required fields strictly in tag order. It then looks ahead once for tag [3],
 * and anything after that is left unread.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyOperation;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * LifeSafetyOperation-Request ::= SEQUENCE {
 *     requesting-process-identifier   [0] Unsigned32,
 *     requesting-source               [1] CharacterString,
 *     request                         [2] BACnetLifeSafetyOperation,
 *     object-identifier               [3] BACnetObjectIdentifier OPTIONAL
 * }
 */
public record LifeSafetyOperationRequest(
        UnsignedInteger requestingProcessIdentifier,
        CharacterString requestingSource,
        LifeSafetyOperation request,
        Optional<ObjectIdentifier> objectIdentifier
) implements Encodable {

    /**
     * These numbers fix both the write order in encode and the expected tag that decode passes to
     * each field decoder.
     */
    private static final int REQUESTING_PROCESS_IDENTIFIER_TAG = 0;
    private static final int REQUESTING_SOURCE_TAG = 1;
    private static final int REQUEST_TAG = 2;
    private static final int OBJECT_IDENTIFIER_TAG = 3;

    /**
     * Canonical constructor — validates non-null.
     */
    public LifeSafetyOperationRequest {
        if (requestingProcessIdentifier == null) {
            throw new IllegalArgumentException("LifeSafetyOperationRequest requestingProcessIdentifier cannot be null");
        }
        if (requestingSource == null) {
            throw new IllegalArgumentException("LifeSafetyOperationRequest requestingSource cannot be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("LifeSafetyOperationRequest request cannot be null");
        }
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("LifeSafetyOperationRequest objectIdentifier cannot be null (use Optional.empty())");
        }
    }

    /**
     * Encode this request to the buffer.
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // The order 0, 1, 2, 3 must be kept, because decode reads the three required fields by
        // position rather than by dispatching on tag numbers.
        requestingProcessIdentifier.encode(buffer, REQUESTING_PROCESS_IDENTIFIER_TAG);
        requestingSource.encode(buffer, REQUESTING_SOURCE_TAG);
        request.encode(buffer, REQUEST_TAG);
        // An empty object identifier writes nothing, so the request then ends right after the [2]
        // operation.
        objectIdentifier.ifPresent(oid -> oid.encode(buffer, OBJECT_IDENTIFIER_TAG));
    }

    /**
     * Decode a LifeSafetyOperationRequest from the buffer.
     */
    public static LifeSafetyOperationRequest decode(final DecodeBuffer buffer) {
        // Each required field is decoded with its expected tag number. Handling of a missing or
        // mismatched tag is left to those decoders.
        final UnsignedInteger requestingProcessIdentifier = UnsignedInteger.decode(buffer, REQUESTING_PROCESS_IDENTIFIER_TAG);
        final CharacterString requestingSource = CharacterString.decode(buffer, REQUESTING_SOURCE_TAG);
        final LifeSafetyOperation request = LifeSafetyOperation.decode(buffer, REQUEST_TAG);

        Optional<ObjectIdentifier> objectIdentifier = Optional.empty();
        // Only one look-ahead is made. If the buffer is empty, or the next tag is not context tag
        // 3, the object identifier stays empty and nothing more is decoded.
        if (buffer.hasRemaining()) {
            final var next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == OBJECT_IDENTIFIER_TAG) {
                objectIdentifier = Optional.of(ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG));
            }
        }

        return new LifeSafetyOperationRequest(requestingProcessIdentifier, requestingSource, request, objectIdentifier);
    }
}
