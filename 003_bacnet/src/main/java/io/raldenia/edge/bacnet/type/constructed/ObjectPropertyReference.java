/*
 * Models a reference to one property of one object, optionally narrowed to an array element, and
 * converts it to and from tagged bytes. Both encode overloads share writeFields, and both decode
 * overloads share readFields, so the field order (context tags 0, 1, then an optional 2) is
 * defined once in each direction. The tagged overloads only add an opening and closing tag with
 * the caller's number around that body. Decoding expects the buffer to be positioned at the object
 * identifier.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Constructed type - ObjectPropertyReference
 */
public record ObjectPropertyReference(
        ObjectIdentifier objectIdentifier,
        PropertyIdentifier propertyIdentifier,
        Optional<Integer> propertyArrayIndex) implements Encodable {

    /**
     * Context tag numbers of the three fields, used by both writeFields and readFields, so
     * changing one changes the wire format in both directions.
     */
    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;

    public ObjectPropertyReference {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("ObjectPropertyReference objectIdentifier cannot be null");
        }
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("ObjectPropertyReference propertyIdentifier cannot be null");
        }
        // An absent index must be Optional.empty(), never null, so writeFields can call ifPresent
        // without a null check.
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException("ObjectPropertyReference propertyArrayIndex cannot be null (use Optional.empty())");
        }
    }

    /** Convenience constructor for the common case with no property array index. */
    public ObjectPropertyReference(final ObjectIdentifier objectIdentifier, final PropertyIdentifier propertyIdentifier) {
        this(objectIdentifier, propertyIdentifier, Optional.empty());
    }

    /** Encodes without enclosing context tags. */
    @Override
    public void encode(final EncodeBuffer buffer) {
        writeFields(buffer);
    }

    /** Encodes wrapped in opening/closing tags with the given context tag number. */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        writeFields(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    private void writeFields(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        // The int is widened with Integer.toUnsignedLong, so a negative index is written as its
        // unsigned 32-bit value; for example, -1 becomes 4294967295. Nothing is written when the
        // index is absent.
        propertyArrayIndex.ifPresent(index -> new UnsignedInteger(Integer.toUnsignedLong(index)).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
    }

    /** Decodes without enclosing context tags. */
    public static ObjectPropertyReference decode(final DecodeBuffer buffer) {
        return readFields(buffer);
    }

    /** Decodes wrapped in opening/closing tags with the given context tag number. */
    public static ObjectPropertyReference decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // The opening tag is checked before the fields and the closing tag after them, so a
        // mismatched contextTagNumber fails inside ConstructedTags rather than being read as field
        // data.
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        ObjectPropertyReference value = readFields(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    private static ObjectPropertyReference readFields(final DecodeBuffer buffer) {
        ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);
        Optional<Integer> propertyArrayIndex = Optional.empty();
        // The index is optional, so the next tag is only peeked and is consumed only when it is a
        // primitive context tag 2. The primitive check keeps a closing tag numbered 2, as with
        // decode(buffer, 2), from being taken as the index. Any other tag, such as the enclosing
        // closing tag, is left for the caller.
        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            if (next.isPrimitive() && next.isContextSpecific() && next.number() == PROPERTY_ARRAY_INDEX_TAG) {
                propertyArrayIndex = Optional.of((int) io.raldenia.edge.bacnet.type.primitive.UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
            }
        }
        return new ObjectPropertyReference(objectIdentifier, propertyIdentifier, propertyArrayIndex);
    }
}
