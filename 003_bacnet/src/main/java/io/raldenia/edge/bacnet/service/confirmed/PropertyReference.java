/*
 * Holds a property identifier with an optional array index, coded as context tag [0] followed,
 * when an index is set, by primitive context tag [1]. ReadAccessSpecification.decode calls decode
 * once for each reference inside its list. decode therefore has to stop cleanly when it reaches
 * that list's closing tag.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * PropertyReference ::= SEQUENCE {
 *     property-identifier   [0] BACnetPropertyIdentifier,
 *     property-array-index  [1] Unsigned OPTIONAL
 * }
 *
 * Reusable component referenced in ReadAccessSpecification.
 */
public record PropertyReference(
    PropertyIdentifier propertyIdentifier,
    Optional<Integer> propertyArrayIndex
) implements Encodable {

    private static final int PROPERTY_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 1;

    /**
     * Canonical constructor — validates that the property identifier is non-null
     * and the property array index Optional is non-null.
     */
    public PropertyReference {
        if (propertyIdentifier == null || propertyArrayIndex == null) {
            throw new IllegalArgumentException(
                "PropertyReference fields cannot be null (use Optional.empty())"
            );
        }
    }

    /**
     * Convenience constructor for a reference to a whole property. With no array index, encode
     * writes only the [0] element.
     */
    public PropertyReference(final PropertyIdentifier propertyIdentifier) {
        this(propertyIdentifier, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(idx ->
                new UnsignedInteger(idx).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
    }

    public static PropertyReference decode(final DecodeBuffer buffer) {
        // Fails fast with a BacnetParseException, before the identifier decoder runs, when the
        // buffer is empty or the next tag is not context tag 0.
        if (!buffer.hasRemaining()
                || !buffer.peekTag().isContextSpecific()
                || buffer.peekTag().number() != PROPERTY_IDENTIFIER_TAG) {
            throw new BacnetParseException(
                    "PropertyReference missing expected property-identifier (context " +
                            PROPERTY_IDENTIFIER_TAG + ")");
        }
        final var propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        if (buffer.hasRemaining()) {
            final var tag = buffer.peekTag();
            // Requiring a primitive tag keeps a closing tag numbered 1 from being read as an array
            // index. ReadAccessSpecification writes exactly such a tag after its reference list.
            if (tag.isContextSpecific() && tag.isPrimitive()
                    && tag.number() == PROPERTY_ARRAY_INDEX_TAG) {
                // The decoded unsigned value is narrowed to int for the Integer field.
                propertyArrayIndex = Optional.of((int) UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
            }
        }

        return new PropertyReference(propertyIdentifier, propertyArrayIndex);
    }
}
