/*
 * Pairs one object identifier with the property references to read from it. The references are
 * coded as context tag [0] followed by a list wrapped in an opening and closing context tag [1].
 * ReadPropertyMultipleRequest places these specifications back to back. decode must therefore
 * consume exactly one specification, including its closing tag, and leave the buffer at the start
 * of the next one. The constructor keeps an immutable copy of the list.
 */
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
 * One read access specification for ReadPropertyMultiple.
 *
 * ReadAccessSpecification ::= SEQUENCE {
 *     object-identifier           [0] BACnetObjectIdentifier,
 *     list-of-property-references [1] SEQUENCE OF PropertyReference
 * }
 *
 */
public record ReadAccessSpecification(
    ObjectIdentifier objectIdentifier,
    List<PropertyReference> listOfPropertyReferences
) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_REFERENCE_LIST_TAG = 1;

    /**
     * Canonical constructor — validates non-null fields; copies the
     * property reference list defensively via {@link java.util.List#copyOf(java.util.Collection)}
     * to prevent later mutation via caller-held references.
     */
    public ReadAccessSpecification {
        if (objectIdentifier == null || listOfPropertyReferences == null) {
            throw new IllegalArgumentException("ReadAccessSpecification fields cannot be null");
        }
        listOfPropertyReferences = List.copyOf(listOfPropertyReferences);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        // The opening and closing [1] tags mark the ends of the list. Without them, decode could
        // not tell where one specification's references end and the next object identifier begins.
        // An empty list is still written as the bare tag pair.
        buffer.writeOpeningTag(PROPERTY_REFERENCE_LIST_TAG);
        for (final var ref : listOfPropertyReferences) {
            ref.encode(buffer);
        }
        buffer.writeClosingTag(PROPERTY_REFERENCE_LIST_TAG);
    }

    public static ReadAccessSpecification decode(final DecodeBuffer buffer) {
        final var objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final var opening = buffer.readTag();
        if (!opening.isContextSpecific() || opening.number() != PROPERTY_REFERENCE_LIST_TAG || !opening.opening()) {
            throw new BacnetParseException("ReadAccessSpecification expected opening context tag " + PROPERTY_REFERENCE_LIST_TAG);
        }
        final var refs = new ArrayList<PropertyReference>();
        // The loop stops at any closing tag, whatever its number. The checks that follow confirm
        // that it is the [1] ending this list. A closing tag straight after the opening tag yields
        // an empty list.
        while (buffer.hasRemaining() && !buffer.peekTag().closing()) {
            refs.add(PropertyReference.decode(buffer));
        }
        // Running out of data before any closing tag means the list was never closed.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("ReadAccessSpecification missing closing context tag " + PROPERTY_REFERENCE_LIST_TAG);
        }
        final var closing = buffer.readTag();
        // A closing tag with another number, or a tag that is not context-specific, is rejected
        // here rather than being accepted as the end of the list.
        if (!closing.isContextSpecific() || closing.number() != PROPERTY_REFERENCE_LIST_TAG || !closing.closing()) {
            throw new BacnetParseException("ReadAccessSpecification missing closing context tag " + PROPERTY_REFERENCE_LIST_TAG);
        }
        return new ReadAccessSpecification(objectIdentifier, Collections.unmodifiableList(refs));
    }
}
