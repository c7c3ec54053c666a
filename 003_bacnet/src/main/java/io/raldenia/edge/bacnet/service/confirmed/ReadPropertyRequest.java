/*
 * Represents a ReadProperty request: an object identifier [0], a property identifier [1] and an
 * optional array index [2], each context-tagged. The constructor rejects nulls, including a null
 * Optional, and encode writes the fields in tag order. decode reads the two required fields by
 * position. It then takes the array index only if the next tag is a primitive context tag 2.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * ReadProperty-Request ::= SEQUENCE {
 *     object-identifier   [0] BACnetObjectIdentifier,
 *     property-identifier [1] BACnetPropertyIdentifier,
 *     property-array-index [2] Unsigned OPTIONAL
 * }
 *
 */
public record ReadPropertyRequest(
    ObjectIdentifier objectIdentifier,
    PropertyIdentifier propertyIdentifier,
    Optional<Integer> propertyArrayIndex
) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;

    /**
     * Canonical constructor — validates required fields and Optional field.
     */
    public ReadPropertyRequest {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("ReadPropertyRequest objectIdentifier cannot be null");
        }
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("ReadPropertyRequest propertyIdentifier cannot be null");
        }
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException("ReadPropertyRequest propertyArrayIndex cannot be null (use Optional.empty())");
        }
    }

    /**
     * Convenience constructor for reading a whole property. With no array index, encode writes
     * just the [0] and [1] elements.
     */
    public ReadPropertyRequest(final ObjectIdentifier objectIdentifier,
                               final PropertyIdentifier propertyIdentifier) {
        this(objectIdentifier, propertyIdentifier, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // This order must match decode, which reads [0] and [1] by position before it looks ahead
        // for the index.
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(index -> new UnsignedInteger(index).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
    }

    public static ReadPropertyRequest decode(final DecodeBuffer buffer) {
        final var objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final var propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);
        Optional<Integer> propertyArrayIndex = Optional.empty();
        // If nothing remains, or the next tag is anything else, the index stays empty and no
        // further bytes are decoded. For example, a request encoded with Optional.empty() ends
        // right after the property identifier.
        if (buffer.hasRemaining()) {
            final var next = buffer.peekTag();
            if (next.isPrimitive() && next.isContextSpecific()
                    && next.number() == PROPERTY_ARRAY_INDEX_TAG) {
                // The decoded unsigned value is narrowed to int for the Integer field.
                propertyArrayIndex = Optional.of((int) UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
            }
        }
        return new ReadPropertyRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex);
    }
}
