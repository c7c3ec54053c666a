package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Arrays;
import java.util.Optional;

/**
 * WritePropertySpecification.
 *
 * <pre>
 * WritePropertySpecification ::= SEQUENCE {
 *     propertyIdentifier    [0] BACnetPropertyIdentifier,
 *     propertyArrayIndex    [1] Unsigned OPTIONAL,
 *     propertyValue         [2] ABSTRACT-SYNTAX.&amp;TYPE,
 *     priority              [3] Unsigned (1..16) OPTIONAL
 * }
 * </pre>
 *
 * <p>The {@code propertyValue} is stored as a raw byte array (the inner content of the
 * {@code [2]} context tag, decoded as raw bytes via {@link DecodeBuffer#readRawBracketedContent}).
 * This avoids coupling to the application-tag decoder so that any BACnet type can be carried.
 */
public record WritePropertySpecification(PropertyIdentifier propertyIdentifier,
                                         Optional<Integer> propertyArrayIndex,
                                         byte[] propertyValue,
                                         Optional<Integer> priority) implements Encodable {

    /**
     * These numbers start at 0 for the property identifier, one lower than the matching fields in
     * WritePropertyRequest.
     */
    private static final int PROPERTY_IDENTIFIER_TAG  = 0;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 1;
    private static final int PROPERTY_VALUE_TAG       = 2;
    private static final int PRIORITY_TAG             = 3;

    /**
     * Canonical constructor — stores a defensive copy of {@code propertyValue}.
     *
     * @throws IllegalArgumentException if propertyIdentifier, propertyArrayIndex, propertyValue, or
     *                                  priority is null (optional fields must be Optional.empty()), or
     *                                  if priority is present and outside 1..16
     */
    public WritePropertySpecification {
        if (propertyIdentifier == null || propertyArrayIndex == null
                || propertyValue == null || priority == null) {
            throw new IllegalArgumentException("WritePropertySpecification fields cannot be null");
        }
        // Priority must lie in 1..16; for example 0 or 17 throws. Decode builds through this
        // constructor, so an out-of-range priority on the wire surfaces as
        // IllegalArgumentException, not BacnetParseException.
        if (priority.isPresent() && (priority.get() < 1 || priority.get() > 16)) {
            throw new IllegalArgumentException(
                    "WritePropertySpecification priority must be 1-16: " + priority.get());
        }
        // Cloned so the caller cannot change the stored value through the array it passed in.
        propertyValue = propertyValue.clone();
    }

    /** Convenience constructor with no array index and no priority. */
    public WritePropertySpecification(final PropertyIdentifier propertyIdentifier,
                                      final byte[] propertyValue) {
        // Both optionals empty means encode writes only [0] and the bracketed [2] value.
        this(propertyIdentifier, Optional.empty(), propertyValue, Optional.empty());
    }

    /**
     * Returns a defensive copy of the raw property-value bytes.
     *
     * @return a copy of the raw property value bytes (safe to mutate)
     */
    @Override
    public byte[] propertyValue() {
        // Arrays cannot be made read-only, so returning a clone keeps the stored bytes unchanged.
        return propertyValue.clone();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(idx ->
                new UnsignedInteger(idx.intValue()).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        // The value is framed by opening and closing [2] instead of a length. The bytes must be a
        // complete encoding, or decoding cannot find the closing tag.
        buffer.writeOpeningTag(PROPERTY_VALUE_TAG);
        buffer.writeBytes(propertyValue);
        buffer.writeClosingTag(PROPERTY_VALUE_TAG);
        priority.ifPresent(prio ->
                new UnsignedInteger(prio.intValue()).encode(buffer, PRIORITY_TAG));
    }

    /**
     * Decodes a WritePropertySpecification from the supplied buffer.
     *
     * <p>The property-value is decoded as raw inner content bytes without type validation;
     * callers that need the decoded value should pass the bytes to the appropriate
     * application-tag decoder.
     *
     * @param buffer the decode buffer positioned at the propertyIdentifier context tag [0]
     * @return the decoded instance
     */
    public static WritePropertySpecification decode(final DecodeBuffer buffer) {
        // The buffer is checked before peeking, so a missing or misplaced identifier raises a
        // BacnetParseException naming the field.
        if (!buffer.hasRemaining()
                || !buffer.peekTag().isContextSpecific()
                || !buffer.peekTag().isPrimitive()
                || buffer.peekTag().number() != PROPERTY_IDENTIFIER_TAG) {

            throw new BacnetParseException(
                    "WritePropertySpecification missing expected property-identifier (context "
                            + PROPERTY_IDENTIFIER_TAG + ")");
        }
        final PropertyIdentifier propertyIdentifier =
                PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        // The array index is taken only when the next tag is a primitive context [1]; otherwise it
        // stays empty.
        if (buffer.hasRemaining()
                && buffer.peekTag().isContextSpecific()
                && buffer.peekTag().isPrimitive()
                && buffer.peekTag().number() == PROPERTY_ARRAY_INDEX_TAG) {

            propertyArrayIndex = Optional.of(
                    (int) UnsignedInteger
                            .decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
        }
        // [2] must be an opening tag. A primitive [2], or any other tag, is rejected before the
        // raw read.
        if (!buffer.hasRemaining()
                || !buffer.peekTag().isContextSpecific()
                || !buffer.peekTag().opening()
                || buffer.peekTag().number() != PROPERTY_VALUE_TAG) {

            throw new BacnetParseException(
                    "WritePropertySpecification missing expected property-value opening tag (context "
                            + PROPERTY_VALUE_TAG + ")");
        }
        final byte[] propertyValue =
                buffer.readRawBracketedContent(PROPERTY_VALUE_TAG);

        Optional<Integer> priority = Optional.empty();
        // Priority stays empty if the buffer ends or the next tag is anything else. That tag, such
        // as the closing [1] of the enclosing WriteAccessSpecification, is left unread.
        if (buffer.hasRemaining()
                && buffer.peekTag().isContextSpecific()
                && buffer.peekTag().isPrimitive()
                && buffer.peekTag().number() == PRIORITY_TAG) {

            priority = Optional.of(
                    (int) UnsignedInteger
                            .decode(buffer, PRIORITY_TAG).value());
        }
        return new WritePropertySpecification(propertyIdentifier, propertyArrayIndex, propertyValue, priority);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        // The default record equals compares byte[] by reference. Arrays.equals compares content,
        // so decoding the same bytes twice gives equal specs.
        if (!(other instanceof WritePropertySpecification that)) return false;
        return propertyIdentifier.equals(that.propertyIdentifier)
                && propertyArrayIndex.equals(that.propertyArrayIndex)
                && priority.equals(that.priority)
                && Arrays.equals(propertyValue, that.propertyValue);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based equals.
        int result = propertyIdentifier.hashCode();
        result = 31 * result + propertyArrayIndex.hashCode();
        result = 31 * result + Arrays.hashCode(propertyValue);
        result = 31 * result + priority.hashCode();
        return result;
    }
}
