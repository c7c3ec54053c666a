package io.raldenia.edge.bacnet.service.confirmed;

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
 * WriteProperty-Request service parameters.
 *
 * <p>Encodes an ObjectIdentifier, a PropertyIdentifier, an optional array index, an opaque
 * property value (pre-encoded bytes), and an optional priority.
 *
 * <pre>
 * WriteProperty-Request ::= SEQUENCE {
 *     objectIdentifier    [0] BACnetObjectIdentifier,
 *     propertyIdentifier  [1] BACnetPropertyIdentifier,
 *     propertyArrayIndex  [2] Unsigned OPTIONAL,
 *     propertyValue       [3] ABSTRACT-SYNTAX.&amp;TYPE,
 *     priority            [4] Unsigned OPTIONAL
 * }
 * </pre>
 */
public record WritePropertyRequest(ObjectIdentifier objectIdentifier,
                                   PropertyIdentifier propertyIdentifier,
                                   Optional<Integer> propertyArrayIndex,
                                   byte[] propertyValue,
                                   Optional<Integer> priority) implements Encodable {

    /**
     * These numbers differ from WritePropertySpecification. That sequence has no object
     * identifier, so its numbering starts at the property identifier.
     */
    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;
    private static final int PROPERTY_VALUE_TAG = 3;
    private static final int PRIORITY_TAG = 4;

    /**
     * Canonical constructor — stores a defensive copy of {@code propertyValue}.
     * The priority is not range-checked.
     *
     * @throws IllegalArgumentException if objectIdentifier, propertyIdentifier, propertyArrayIndex,
     *                                  or priority is null (Optional fields must be empty Optionals)
     */
    public WritePropertyRequest {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("WritePropertyRequest objectIdentifier cannot be null");
        }
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("WritePropertyRequest propertyIdentifier cannot be null");
        }
        // The Optionals are checked so encode, equals and hashCode can call methods on them
        // directly.
        if (propertyArrayIndex == null || priority == null) {
            throw new IllegalArgumentException("WritePropertyRequest optional fields cannot be null (use Optional.empty())");
        }
        // Cloned so the caller cannot change the stored value through the array it passed in.
        propertyValue = propertyValue.clone();
    }

    /**
     * Creates a minimal WritePropertyRequest without optional array index or priority.
     *
     * @param objectIdentifier   the target object
     * @param propertyIdentifier the target property
     * @param value              an encodable value to write (encoded inline)
     */
    public WritePropertyRequest(final ObjectIdentifier objectIdentifier,
                                final PropertyIdentifier propertyIdentifier,
                                final Encodable value) {
        // The value is encoded once, here. From then on the record holds only its bytes, not the
        // Encodable.
        this(objectIdentifier, propertyIdentifier, Optional.empty(), encodeValue(value), Optional.empty());
    }

    /**
     * Returns a defensive copy of the property value bytes.
     *
     * @return a copy of the raw property value bytes (safe to mutate)
     */
    @Override
    public byte[] propertyValue() {
        // Arrays cannot be made read-only, so returning a clone keeps the stored bytes unchanged.
        return propertyValue.clone();
    }

    private static byte[] encodeValue(final Encodable value) {
        final EncodeBuffer buf = new EncodeBuffer();
        // A fresh buffer means the bytes hold only the value, with no surrounding tags; encode
        // adds the [3] framing.
        value.encode(buf);
        return buf.toByteArray();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(idx ->
                new UnsignedInteger(idx.intValue()).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        // The value is framed by opening and closing [3] rather than a length. The bytes must
        // therefore be a complete encoding, or a decoder cannot find the closing tag.
        buffer.writeOpeningTag(PROPERTY_VALUE_TAG);
        buffer.writeBytes(propertyValue);
        buffer.writeClosingTag(PROPERTY_VALUE_TAG);
        priority.ifPresent(p ->
                new UnsignedInteger(p.intValue()).encode(buffer, PRIORITY_TAG));
    }

    /**
     * Decodes a WritePropertyRequest from the supplied buffer.
     *
     * <p>Note: the property-value is decoded as raw inner content bytes without decoding the inner
     * type. Callers that need a decoded value should decode the bytes using the appropriate
     * application-tag decoder.
     *
     * @param buffer the decode buffer positioned at the objectIdentifier context tag [0]
     * @return the decoded instance
     */
    public static WritePropertyRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final PropertyIdentifier propertyIdentifier =
                PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        // Only a primitive context [2] is taken as the array index. Anything else leaves the index
        // empty, and the next tag is read as the opening [3].
        final Tag maybeArrayIndex = buffer.peekTag();
        if (maybeArrayIndex.isPrimitive()
                && maybeArrayIndex.isContextSpecific()
                && maybeArrayIndex.number() == PROPERTY_ARRAY_INDEX_TAG) {
            propertyArrayIndex = Optional.of(
                    (int) UnsignedInteger
                            .decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
        }

        // property-value is opaque — capture raw inner content bytes
        final byte[] propertyValue = buffer.readRawBracketedContent(PROPERTY_VALUE_TAG);

        Optional<Integer> priority = Optional.empty();
        // Priority is the last field, so an exhausted buffer just means it was omitted. Any other
        // tag that follows is left in the buffer.
        if (buffer.hasRemaining()) {
            final Tag maybePriority = buffer.peekTag();
            if (maybePriority.isPrimitive()
                    && maybePriority.isContextSpecific()
                    && maybePriority.number() == PRIORITY_TAG) {
                // No 1..16 check is made here, unlike WritePropertySpecification.
                priority = Optional.of(
                        (int) UnsignedInteger
                                .decode(buffer, PRIORITY_TAG).value());
            }
        }
        return new WritePropertyRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, propertyValue, priority);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        // The default record equals compares byte[] by reference. Arrays.equals compares content,
        // so two decodes of the same bytes are equal.
        if (!(other instanceof WritePropertyRequest that)) return false;
        return objectIdentifier.equals(that.objectIdentifier)
                && propertyIdentifier.equals(that.propertyIdentifier)
                && propertyArrayIndex.equals(that.propertyArrayIndex)
                && Arrays.equals(propertyValue, that.propertyValue)
                && priority.equals(that.priority);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based equals.
        int result = objectIdentifier.hashCode();
        result = 31 * result + propertyIdentifier.hashCode();
        result = 31 * result + propertyArrayIndex.hashCode();
        result = 31 * result + Arrays.hashCode(propertyValue);
        result = 31 * result + priority.hashCode();
        return result;
    }
}
