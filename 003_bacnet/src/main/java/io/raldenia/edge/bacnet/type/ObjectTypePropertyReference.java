package io.raldenia.edge.bacnet.type;

import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Identifies an object type and a property, optionally with a property array index.
 */
public record ObjectTypePropertyReference(
        ObjectType objectType,
        PropertyIdentifier propertyIdentifier,
        Optional<UnsignedInteger> propertyArrayIndex
) {
    /** Canonical constructor; null is disallowed. */
    public ObjectTypePropertyReference {
        // An absent array index must be Optional.empty(), not null, so callers can test
        // propertyArrayIndex() without a null check.
        if (objectType == null || propertyIdentifier == null || propertyArrayIndex == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    /** Convenience constructor — no array index. */
    public ObjectTypePropertyReference(final ObjectType objectType,
                                       final PropertyIdentifier propertyIdentifier) {
        // Gives the index-absent form without passing Optional.empty() explicitly.
        this(objectType, propertyIdentifier, Optional.empty());
    }
}
