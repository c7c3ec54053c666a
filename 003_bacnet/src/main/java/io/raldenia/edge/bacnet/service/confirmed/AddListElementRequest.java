/*
 * Builds and parses an AddListElement request body: the object identifier at context tag 0, the
 * property at tag 1, an optional array index at tag 2, and the list elements at tag 3 as an
 * already-encoded value. The constructor rejects null for every component, and an absent index is
 * expressed as Optional.empty() rather than null. encode skips tag 2 entirely when the index is
 * absent. decode detects the index by peeking at the next tag, so both sides agree on the optional
 * field without any length or flag.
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
 * AddListElementRequest — body for the AddListElement service.
 *
 * <pre>
 * AddListElement-Request ::= SEQUENCE {
 *     object-identifier       [0] BACnetObjectIdentifier,
 *     property-identifier     [1] BACnetPropertyIdentifier,
 *     property-array-index    [2] Unsigned OPTIONAL,
 *     list-of-elements        [3] SEQUENCE OF AnyValue
 * }
 * </pre>
 *
 * <p>The elements are raw encoded values.</p>
 *
 * @param objectIdentifier    target object identifier
 * @param propertyIdentifier  target list property
 * @param propertyArrayIndex  optional array index
 * @param listOfElements      raw encoded list element bytes
 */
public record AddListElementRequest(
        ObjectIdentifier objectIdentifier,
        PropertyIdentifier propertyIdentifier,
        Optional<Integer> propertyArrayIndex,
        EncodedValue listOfElements) implements Encodable {

    /**
     * Context tag numbers shared by encode and decode; PROPERTY_ARRAY_INDEX_TAG is also the number
     * the presence test in decode compares against.
     */
    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;
    private static final int LIST_OF_ELEMENTS_TAG = 3;

    /**
     * The null checks run before the record is built, so encode can call each component without
     * guarding; the Optional itself must be non-null even when there is no index.
     */
    public AddListElementRequest {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("AddListElementRequest objectIdentifier cannot be null");
        }
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("AddListElementRequest propertyIdentifier cannot be null");
        }
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException(
                    "AddListElementRequest propertyArrayIndex cannot be null (use Optional.empty())");
        }
        if (listOfElements == null) {
            throw new IllegalArgumentException("AddListElementRequest listOfElements cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        // When the Optional is empty nothing is written, so the next bytes on the wire are the
        // list elements at tag 3.
        propertyArrayIndex.ifPresent(idx -> new UnsignedInteger(idx.intValue()).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        listOfElements.encode(buffer, LIST_OF_ELEMENTS_TAG);
    }

    public static AddListElementRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);
        Optional<Integer> propertyArrayIndex = Optional.empty();
        // The tag is only peeked here so that UnsignedInteger.decode can then read it. For
        // example, a primitive context tag 2 yields the index, while the list-of-elements tag
        // numbered 3 leaves the Optional empty and falls through to EncodedValue.decode.
        final Tag maybeIndex = buffer.peekTag();
        if (maybeIndex.isPrimitive() && maybeIndex.isContextSpecific()
                && maybeIndex.number() == PROPERTY_ARRAY_INDEX_TAG) {
            // The decoded unsigned value is a long and is narrowed to int to fit the record's
            // Optional<Integer>.
            propertyArrayIndex = Optional.of((int) UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
        }
        final EncodedValue listOfElements = EncodedValue.decode(buffer, LIST_OF_ELEMENTS_TAG);
        return new AddListElementRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, listOfElements);
    }
}
