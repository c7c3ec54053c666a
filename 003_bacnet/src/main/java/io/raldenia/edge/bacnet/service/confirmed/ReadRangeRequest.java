/*
 * Holds the fields of a ReadRange request and converts them to and from context-tagged bytes.
 * encode writes the object identifier [0] and property identifier [1], then the array index [2]
 * and the range only when they are present. decode reads the same order back and decides whether
 * each optional field is present by peeking at the next tag without consuming it. Both directions
 * use the same tag-number constants, so changing one constant changes encoding and decoding
 * together.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.Range;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * BACnet ReadRange-Request (confirmed service).
 *
 * <p>Fields: objectIdentifier {@code [0]}, propertyIdentifier {@code [1]},
 * optional propertyArrayIndex {@code [2]}, and an optional constructed range.
 */
public record ReadRangeRequest(
    ObjectIdentifier objectIdentifier,
    PropertyIdentifier propertyIdentifier,
    Optional<Integer> propertyArrayIndex,
    Optional<Range> range
) implements Encodable {

    /**
     * Context tag numbers used by both encode and decode; a round trip works only while the two
     * sides agree on them.
     */
    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;

    /**
     * Rejects null for every component. An absent optional field must be passed as
     * Optional.empty(), which lets encode call ifPresent without its own null checks.
     */
    public ReadRangeRequest {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("ReadRangeRequest objectIdentifier cannot be null");
        }
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("ReadRangeRequest propertyIdentifier cannot be null");
        }
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException("ReadRangeRequest propertyArrayIndex cannot be null (use Optional.empty())");
        }
        if (range == null) {
            throw new IllegalArgumentException("ReadRangeRequest range cannot be null (use Optional.empty())");
        }
    }

    /**
     * Convenience constructor — no propertyArrayIndex, range present.
     */
    public ReadRangeRequest(final ObjectIdentifier objectIdentifier,
                            final PropertyIdentifier propertyIdentifier,
                            final Range range) {
        // Optional.of throws NullPointerException for a null range, so this constructor always
        // requires a range.
        this(objectIdentifier, propertyIdentifier, Optional.empty(), Optional.of(range));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(index ->
            new UnsignedInteger(index).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        // No tag number is passed here; how the range is tagged is left entirely to Range.encode.
        range.ifPresent(value -> value.encode(buffer));
    }

    /**
     * Decode a ReadRange-Request APDU from {@code buffer}.
     */
    public static ReadRangeRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        // The hasRemaining guard lets a request that ends right after the property identifier
        // decode with both optionals empty.
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            // Only a primitive context tag numbered 2 counts as an array index. Any other tag
            // stays unconsumed for the range check below.
            if (next.isPrimitive() && next.isContextSpecific()
                    && next.number() == PROPERTY_ARRAY_INDEX_TAG) {
                final UnsignedInteger idx = UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG);
                propertyArrayIndex = Optional.of((int) idx.value());
            }
        }

        Optional<Range> range = Optional.empty();
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            // Any constructed context-specific tag goes to Range.decode, whatever its number. A
            // primitive or application tag leaves range empty and the bytes unread.
            if (!next.isPrimitive() && next.isContextSpecific()) {
                range = Optional.of(Range.decode(buffer));
            }
        }

        return new ReadRangeRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, range);
    }
}
