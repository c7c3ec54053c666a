package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Arrays;
import java.util.Optional;

/**
 * ReadPropertyACK.
 *
 * <pre>
 * ReadPropertyAck ::= SEQUENCE {
 *   object-identifier      [0] BACnetObjectIdentifier,
 *   property-identifier    [1] BACnetPropertyIdentifier,
 *   property-array-index   [2] Unsigned OPTIONAL,
 *   property-value         [3] ABSTRACT-SYNTAX.&amp;Type
 * }
 * </pre>
 *
 * <p>The {@code property-value} is the encoding of the property's value,
 * given within context tag 3. It is held as raw bytes so that the decoder is
 * independent of the (runtime) object type.
 *
 * @param objectIdentifier    Object the property belongs to
 * @param propertyIdentifier  Property identifier
 * @param propertyArrayIndex  Optional array index
 * @param propertyValue       Encoded property value (application-tagged bytes)
 */
public record ReadPropertyAck(
        ObjectIdentifier objectIdentifier,
        PropertyIdentifier propertyIdentifier,
        Optional<Integer> propertyArrayIndex,
        byte[] propertyValue) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;
    private static final int PROPERTY_VALUE_TAG = 3;

    public ReadPropertyAck {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("ReadPropertyAck objectIdentifier cannot be null");
        }
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("ReadPropertyAck propertyIdentifier cannot be null");
        }
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException(
                    "ReadPropertyAck propertyArrayIndex cannot be null (use Optional.empty())");
        }
        // The array is cloned here and again in the accessor, so neither the caller's array nor
        // the returned one can change the record.
        propertyValue = propertyValue.clone();
    }

    /**
     * Convenience constructor without an array index.
     */
    public ReadPropertyAck(final ObjectIdentifier objectIdentifier,
                           final PropertyIdentifier propertyIdentifier,
                           final Encodable value) {
        // The value is encoded once, here. The record keeps only bytes, so equality and encode
        // work on the encoding, not on the value object.
        this(objectIdentifier, propertyIdentifier, Optional.empty(), encodeValue(value));
    }

    @Override
    public byte[] propertyValue() {
        return propertyValue.clone();
    }

    /**
     * The value writes its own tags; these bytes become the content of context tag 3.
     */
    private static byte[] encodeValue(final Encodable value) {
        final EncodeBuffer b = new EncodeBuffer();
        value.encode(b);
        return b.toByteArray();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        // When there is no index, the field is left out. Decode then sees no primitive tag 2 and
        // keeps Optional.empty().
        propertyArrayIndex.ifPresent(index ->
                new UnsignedInteger(index).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        // property-value: opening tag 3, raw encoded value, closing tag 3
        buffer.writeOpeningTag(PROPERTY_VALUE_TAG);
        // The bytes are written unchanged and must be a complete encoding, because closing tag 3
        // follows them directly.
        buffer.writeBytes(propertyValue);
        buffer.writeClosingTag(PROPERTY_VALUE_TAG);
    }

    /**
     * Decode a ReadPropertyACK from the buffer.
     *
     * @param buffer source decode buffer
     * @return Decoded ReadPropertyAck
     */
    public static ReadPropertyAck decode(final DecodeBuffer buffer) {
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final PropertyIdentifier propertyIdentifier =
                PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        // property-value starts with an opening tag, not a primitive one. The primitive check
        // therefore tells the optional index apart from the value.
        final Tag maybeArrayIndex = buffer.peekTag();
        if (maybeArrayIndex.isPrimitive() && maybeArrayIndex.isContextSpecific()
                && maybeArrayIndex.number() == PROPERTY_ARRAY_INDEX_TAG) {
            propertyArrayIndex = Optional.of((int) UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
        }

        // Takes the bytes between opening and closing tag 3. These are the same bytes encode
        // writes there, so a decoded ack encodes back to the same form.
        final byte[] propertyValue = buffer.readRawBracketedContent(PROPERTY_VALUE_TAG);

        return new ReadPropertyAck(objectIdentifier, propertyIdentifier, propertyArrayIndex, propertyValue);
    }

    /**
     * The generated record equals would compare the byte array by reference. This override
     * compares contents, and hashCode uses Arrays.hashCode to match.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof ReadPropertyAck that)) return false;
        return objectIdentifier.equals(that.objectIdentifier)
                && propertyIdentifier.equals(that.propertyIdentifier)
                && propertyArrayIndex.equals(that.propertyArrayIndex)
                && Arrays.equals(propertyValue, that.propertyValue);
    }

    @Override
    public int hashCode() {
        int result = objectIdentifier.hashCode();
        result = 31 * result + propertyIdentifier.hashCode();
        result = 31 * result + propertyArrayIndex.hashCode();
        result = 31 * result + Arrays.hashCode(propertyValue);
        return result;
    }

}
