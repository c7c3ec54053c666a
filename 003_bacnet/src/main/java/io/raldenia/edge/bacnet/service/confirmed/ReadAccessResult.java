package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ReadAccessResult ::= SEQUENCE {
 *     object-identifier   [0] BACnetObjectIdentifier,
 *     list-of-results     [1] SEQUENCE OF ReadResult  -- context-tagged sequence
 * }
 *
 * The list of results is enclosed in an opening/closing context tag [1] pair.
 */
public record ReadAccessResult(
    ObjectIdentifier objectIdentifier,
    List<ReadResult> listOfResults
) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int RESULT_LIST_TAG = 1;

    /**
     * Canonical constructor — validates non-null fields; copies the results
     * list defensively via {@link java.util.List#copyOf(java.util.Collection)}
     * to prevent later mutation via caller-held references.
     */
    public ReadAccessResult {
        // List.copyOf also rejects null elements, so every stored result is non-null and the list
        // cannot be modified.
        if (objectIdentifier == null || listOfResults == null) {
            throw new IllegalArgumentException("ReadAccessResult fields cannot be null");
        }
        listOfResults = List.copyOf(listOfResults);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // This uses the same header and footer helpers as the streaming encoders, so both paths
        // produce identical bytes.
        encodeHeader(buffer, objectIdentifier);
        for (final var result : listOfResults) {
            result.encode(buffer);
        }
        encodeFooter(buffer);
    }

    /**
     * Encode the header (object-identifier + opening tag [1]) for this value
     * into the buffer without appending list-of-results items or the closing tag.
     * Used by streaming encoders that append items directly to the buffer.
     *
     * @param buffer the encode buffer to write the header into
     * @param objectIdentifier the object identifier for this result
     */
    public static void encodeHeader(final EncodeBuffer buffer, final ObjectIdentifier objectIdentifier) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        buffer.writeOpeningTag(RESULT_LIST_TAG);
    }

    /**
     * Encode the footer (closing tag [1]) into the buffer.
     * Used by streaming encoders that append items directly to the buffer.
     *
     * @param buffer the encode buffer to write the footer into
     */
    public static void encodeFooter(final EncodeBuffer buffer) {
        buffer.writeClosingTag(RESULT_LIST_TAG);
    }

    public static ReadAccessResult decode(final DecodeBuffer buffer) {
        final var objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final var opening = buffer.readTag();
        if (!opening.isContextSpecific() || opening.number() != RESULT_LIST_TAG || !opening.opening()) {
            throw new BacnetParseException("ReadAccessResult expected opening context tag " + RESULT_LIST_TAG);
        }
        final var results = new ArrayList<ReadResult>();
        // The loop stops at the first closing tag of any number, and the number is checked below.
        // An opening tag followed directly by a closing tag yields an empty list.
        while (buffer.hasRemaining() && !buffer.peekTag().closing()) {
            results.add(ReadResult.decode(buffer));
        }
        // Running out of bytes inside the list is an error, not an end of list.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("ReadAccessResult missing closing context tag " + RESULT_LIST_TAG);
        }
        final var closing = buffer.readTag();
        if (!closing.isContextSpecific() || closing.number() != RESULT_LIST_TAG || !closing.closing()) {
            throw new BacnetParseException("ReadAccessResult missing closing context tag " + RESULT_LIST_TAG);
        }
        // The constructor copies this list again through List.copyOf.
        return new ReadAccessResult(objectIdentifier, Collections.unmodifiableList(results));
    }
}
