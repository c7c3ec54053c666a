package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * WriteAccessSpecification.
 *
 * <pre>
 * WriteAccessSpecification ::= SEQUENCE {
 *     objectIdentifier         [0] BACnetObjectIdentifier,
 *     listOfPropertyValues     [1] SEQUENCE OF WritePropertySpecification
 * }
 * </pre>
 */
public record WriteAccessSpecification(ObjectIdentifier objectIdentifier,
                                       List<WritePropertySpecification> listOfPropertyWriteSpecs)
        implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int WRITE_SPEC_LIST_TAG   = 1;

    /** Canonical constructor — makes a defensive copy of the list. Null objectIdentifier or listOfPropertyWriteSpecs are rejected. */
    public WriteAccessSpecification {
        if (objectIdentifier == null || listOfPropertyWriteSpecs == null) {
            throw new IllegalArgumentException("WriteAccessSpecification fields cannot be null");
        }
        // The copy is unmodifiable and rejects null elements, so encode iterates a list that
        // cannot change underneath it.
        listOfPropertyWriteSpecs = List.copyOf(listOfPropertyWriteSpecs);
    }

    /** Returns an immutable copy of the write specifications for this object. */
    public List<WritePropertySpecification> listOfPropertyWriteSpecs() {
        return List.copyOf(listOfPropertyWriteSpecs);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        // The specs are wrapped in opening and closing [1], and an empty list still writes both
        // tags.
        buffer.writeOpeningTag(WRITE_SPEC_LIST_TAG);
        for (final WritePropertySpecification spec : listOfPropertyWriteSpecs) {
            spec.encode(buffer);
        }
        buffer.writeClosingTag(WRITE_SPEC_LIST_TAG);
    }

    /**
     * Decodes a WriteAccessSpecification from the supplied buffer.
     *
     * @param buffer the decode buffer positioned at the objectIdentifier context tag [0]
     * @return the decoded instance
     * @throws BacnetParseException if the opening tag [1] or the closing tag [1] is missing
     */
    public static WriteAccessSpecification decode(final DecodeBuffer buffer) {
        // Tag [0] is mandatory and is not peeked first, so a missing identifier is reported by
        // ObjectIdentifier.decode.
        final ObjectIdentifier objectId = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);

        // readTag consumes the tag, so on the error path the buffer has already moved past it.
        final Tag opening = buffer.readTag();
        if (opening.isContextSpecific()
                && opening.number() == WRITE_SPEC_LIST_TAG
                && opening.opening()) {
            // decode zero or more specs until closing [1]
            final List<WritePropertySpecification> specs = new ArrayList<>();
            // Stops at any closing tag, not only [1], and that tag is checked below. Zero specs
            // are accepted.
            while (buffer.hasRemaining() && !buffer.peekTag().closing()) {
                specs.add(WritePropertySpecification.decode(buffer));
            }
            // Running out of bytes before any closing tag means the list was truncated.
            if (!buffer.hasRemaining()) {
                throw new BacnetParseException(
                        "WriteAccessSpecification missing closing context tag " + WRITE_SPEC_LIST_TAG);
            }
            final Tag closing = buffer.readTag();
            // Rejects a closing tag of any other number or class, so only a closing [1] ends the
            // list.
            if (!closing.isContextSpecific() || closing.number() != WRITE_SPEC_LIST_TAG || !closing.closing()) {
                throw new BacnetParseException(
                        "WriteAccessSpecification missing closing context tag " + WRITE_SPEC_LIST_TAG);
            }
            return new WriteAccessSpecification(objectId, specs);
        } else {
            throw new BacnetParseException(
                    "WriteAccessSpecification expected opening context tag " + WRITE_SPEC_LIST_TAG);
        }
    }
}
