/*
 * Names a property and, optionally, one array element of it. The identifier is encoded as context
 * tag 0, followed by context tag 1 for the index only when one is present. The framed variants
 * wrap that same content in an opening and closing tag pair with a caller-chosen number. The
 * framed decode delegates to the unframed one between its tag checks.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

public record PropertyReference(
    PropertyIdentifier propertyIdentifier,
    Optional<UnsignedInteger> propertyArrayIndex
) implements Encodable {

    private static final int PROPERTY_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 1;

    public PropertyReference {
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("propertyIdentifier cannot be null");
        }
        // Absence of an index is expressed as Optional.empty(), never null, so encode can call
        // ifPresent directly.
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException("propertyArrayIndex cannot be null (use Optional.empty())");
        }
    }

    /**
     * Convenience constructor for a reference to the whole property, with no array index.
     */
    public PropertyReference(final PropertyIdentifier propertyIdentifier) {
        this(propertyIdentifier, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(index -> index.encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static PropertyReference decode(final DecodeBuffer buffer) {
        var propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);
        Optional<UnsignedInteger> propertyArrayIndex = Optional.empty();
        // An index is looked for only when bytes remain, so a reference at the very end of the
        // buffer decodes without one.
        if (buffer.hasRemaining()) {
            var next = buffer.peekTag();
            // isPrimitive rules out an opening or closing tag that also carries number 1. Only a
            // primitive tag 1 is read as the index; anything else is left for the caller.
            if (next.isContextSpecific()
                && next.number() == PROPERTY_ARRAY_INDEX_TAG
                && next.isPrimitive()) {
                propertyArrayIndex = Optional.of(UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG));
            }
        }
        return new PropertyReference(propertyIdentifier, propertyArrayIndex);
    }

    /**
     * Whatever follows the reference must be the matching closing tag, and requireClosingTag
     * checks it after the unframed decode returns.
     */
    public static PropertyReference decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var reference = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return reference;
    }
}
