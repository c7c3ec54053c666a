/*
 * Models a request to remove elements from a list property: the target object, the property, an
 * optional array index, and the elements kept as an EncodedValue. encode and decode walk tags 0,
 * 1, optional 2 and then 3 in a fixed order. This class does not parse the elements; it only hands
 * tag 3 to EncodedValue in both directions.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.EncodedValue;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * BACnet RemoveListElement-Request (confirmed service).
 *
 * <p>Fields: objectIdentifier {@code [0]}, propertyIdentifier {@code [1]},
 * optional propertyArrayIndex {@code [2]}, and listOfElements {@code [3]}.
 *
 * <p>The listOfElements field is an opening/closing tagged value (tag 3) that
 * wraps the elements to remove from the list.
 */
public record RemoveListElementRequest(
    ObjectIdentifier objectIdentifier,
    PropertyIdentifier propertyIdentifier,
    Optional<Integer> propertyArrayIndex,
    EncodedValue listOfElements
) implements Encodable {

    /**
     * Context tag numbers used by both encode and decode; changing one changes the wire layout in
     * both directions.
     */
    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;
    private static final int LIST_OF_ELEMENTS_TAG = 3;

    /**
     * Every component is required. Only the array index may be absent, and then it must be
     * Optional.empty().
     */
    public RemoveListElementRequest {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("RemoveListElementRequest objectIdentifier cannot be null");
        }
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("RemoveListElementRequest propertyIdentifier cannot be null");
        }
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException("RemoveListElementRequest propertyArrayIndex cannot be null (use Optional.empty())");
        }
        if (listOfElements == null) {
            throw new IllegalArgumentException("RemoveListElementRequest listOfElements cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(index ->
            new UnsignedInteger(index).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        // EncodedValue is given tag 3 and produces the bracketed element list itself.
        listOfElements.encode(buffer, LIST_OF_ELEMENTS_TAG);
    }

    /** Decode a RemoveListElement-Request APDU from {@code buffer}. */
    public static RemoveListElementRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        // Optional context tag 2.
        Optional<Integer> propertyArrayIndex = Optional.empty();
        // No hasRemaining check comes before this peek. Because [3] is required, a well-formed
        // request always has at least one more tag here.
        final Tag maybeIndex = buffer.peekTag();
        // A constructed tag or another number leaves the index empty and leaves the tag in place
        // for EncodedValue.decode.
        if (maybeIndex.isPrimitive() && maybeIndex.isContextSpecific()
                && maybeIndex.number() == PROPERTY_ARRAY_INDEX_TAG) {
            final UnsignedInteger idx = UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG);
            propertyArrayIndex = Optional.of((int) idx.value());
        }

        // [3] listOfElements — opening/closing tagged raw bytes.
        final EncodedValue listOfElements = EncodedValue.decode(buffer, LIST_OF_ELEMENTS_TAG);

        return new RemoveListElementRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, listOfElements);
    }
}
