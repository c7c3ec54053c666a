/*
 * Holds one property entry: its identifier, an optional array index, the still-encoded value bytes
 * and an optional priority. encode writes the fields in tag order 0, 1, 2, 3, wrapping the raw
 * value bytes in opening and closing tag 2 without parsing them. decode reads the same order and
 * detects the two optional fields by peeking at the next tag. The value array is copied in the
 * constructor and in the getter, so arrays held by callers never share state with the record.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * BACnetPropertyValue. The {@code value} field holds raw bytes between
 * the opening/closing tags for tag 2.
 *
 * <pre>
 * BACnetPropertyValue ::= SEQUENCE {
 *   property-identifier       [0] BACnetPropertyIdentifier,
 *   property-array-index      [1] Unsigned OPTIONAL,
 *   value                     [2] ABSTRACT-SYNTAX.&amp;Type,
 *   priority                  [3] Unsigned OPTIONAL
 * }
 * </pre>
 *
 * @param propertyIdentifier the property identifier (context tag 0)
 * @param propertyArrayIndex optional array index (context tag 1)
 * @param value              raw encoded bytes that sit between tag 2's opening and closing
 * @param priority           optional priority (context tag 3)
 */
public record PropertyValue(
    PropertyIdentifier propertyIdentifier,
    Optional<Integer> propertyArrayIndex,
    byte[] value,
    Optional<Integer> priority
) implements Encodable {

    private static final int PROPERTY_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 1;
    private static final int VALUE_TAG = 2;
    private static final int PRIORITY_TAG = 3;

    /**
     * Each component is checked for null, so an absent array index or priority must be passed as
     * Optional.empty().
     */
    public PropertyValue {
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("PropertyValue propertyIdentifier cannot be null");
        }
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException("PropertyValue propertyArrayIndex cannot be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("PropertyValue value cannot be null");
        }
        if (priority == null) {
            throw new IllegalArgumentException("PropertyValue priority cannot be null");
        }
        // Defensive copy of mutable array
        value = value.clone();
    }

    /** Common shape: no array index, no priority. */
    public PropertyValue(final PropertyIdentifier propertyIdentifier, final byte[] value) {
        this(propertyIdentifier, Optional.empty(), value, Optional.empty());
    }

    /**
     * Returns a fresh copy on each call, so changing the returned array leaves the stored bytes
     * untouched.
     */
    public byte[] value() {
        return value.clone();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        // When present, the array index is written between the identifier and the value, which is
        // the position decode looks for it.
        propertyArrayIndex.ifPresent(index ->
            new UnsignedInteger(index.intValue()).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        buffer.writeOpeningTag(VALUE_TAG);
        buffer.writeBytes(value);
        buffer.writeClosingTag(VALUE_TAG);
        priority.ifPresent(p ->
            new UnsignedInteger(p.intValue()).encode(buffer, PRIORITY_TAG));
    }

    public static PropertyValue decode(final DecodeBuffer buffer) {
        PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        // Only a primitive context tag 1 counts as the array index. Any other tag leaves the
        // cursor in place for the value's opening tag 2.
        Tag maybeArrayIndex = buffer.peekTag();
        if (maybeArrayIndex.isPrimitive()
            && maybeArrayIndex.isContextSpecific()
            && maybeArrayIndex.number() == PROPERTY_ARRAY_INDEX_TAG) {
            // The decoded long is narrowed with an int cast, so only its low 32 bits are kept.
            propertyArrayIndex = Optional.of((int) UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
        }

        // Returns the bytes between opening tag 2 and its matching closing tag, and leaves the
        // cursor just after the closing tag.
        byte[] value = buffer.readRawBracketedContent(VALUE_TAG);

        Optional<Integer> priority = Optional.empty();
        // Priority is the last field. The hasRemaining check lets an entry that ends the buffer
        // decode with no priority. A following tag other than a primitive context tag 3 is left
        // unread for the caller.
        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            if (next.isPrimitive()
                && next.isContextSpecific()
                && next.number() == PRIORITY_TAG) {
                priority = Optional.of((int) UnsignedInteger.decode(buffer, PRIORITY_TAG).value());
            }
        }

        return new PropertyValue(propertyIdentifier, propertyArrayIndex, value, priority);
    }
}
