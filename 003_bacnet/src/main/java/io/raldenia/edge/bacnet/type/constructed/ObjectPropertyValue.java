/*
 * Holds an object and property pair with an optional array index, a raw value body and an optional
 * priority, and encodes or decodes them as context tags 0 through 4 in that order. The value is an
 * opaque byte array: encode writes a context tag 3 whose length is the array length, followed by
 * the bytes, and decode reads exactly that many bytes back without interpreting them. The array is
 * cloned on the way in and on every read through value(), so callers can neither alter a stored
 * instance nor see later changes to their own array.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Constructed type - ObjectPropertyValue
 */
public record ObjectPropertyValue(
        ObjectIdentifier objectIdentifier,
        PropertyIdentifier propertyIdentifier,
        Optional<Integer> propertyArrayIndex,
        /** Opaque value bytes, carried verbatim. */
        byte[] value,
        Optional<Integer> priority) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;
    private static final int VALUE_TAG = 3;
    private static final int PRIORITY_TAG = 4;

    public ObjectPropertyValue(final ObjectIdentifier objectIdentifier, final PropertyIdentifier propertyIdentifier, final Optional<Integer> propertyArrayIndex, byte[] value, final Optional<Integer> priority) {
        // All five components are required, and absent optional fields are expressed as
        // Optional.empty() rather than null.
        if (objectIdentifier == null || propertyIdentifier == null || propertyArrayIndex == null || value == null || priority == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        value = value.clone();
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
        this.value = value;
        this.priority = priority;
    }

    /** Convenience constructor for the common case with no property array index or priority. */
    public ObjectPropertyValue(final ObjectIdentifier objectIdentifier, final PropertyIdentifier propertyIdentifier, final ObjectPropertyValue value) {
        // Copies only the value bytes from the given ObjectPropertyValue; its object, property,
        // index and priority are not carried over.
        this(objectIdentifier, propertyIdentifier, Optional.empty(), value.value(), Optional.empty());
    }

    @Override
    public byte[] value() {
        return value.clone();
    }

    /** Encodes without enclosing context tags. */
    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(i -> new UnsignedInteger(i).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        // The tag's length field is the byte count, followed by the raw bytes; for example, a
        // 4-byte value gives a context tag 3 of length 4 followed by those 4 bytes.
        buffer.writeTag(VALUE_TAG, TagClass.CONTEXT_SPECIFIC, value.length);
        buffer.writeBytes(value);
        priority.ifPresent(p -> new UnsignedInteger(p).encode(buffer, PRIORITY_TAG));
    }

    /** Decodes without enclosing context tags. */
    public static ObjectPropertyValue decode(final DecodeBuffer buffer) {
        ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);
        Optional<Integer> propertyArrayIndex = Optional.empty();
        // The index tag is optional, unlike the value tag, so it is read only when the peeked tag
        // is context tag 2.
        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == PROPERTY_ARRAY_INDEX_TAG) {
                propertyArrayIndex = Optional.of((int) io.raldenia.edge.bacnet.type.primitive.UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
            }
        }
        Tag valueTag = buffer.readTag();
        // The value tag is mandatory: a differently numbered tag, an application tag or a negative
        // length stops decoding with BacnetParseException.
        if (valueTag.number() != VALUE_TAG || !valueTag.isContextSpecific() || valueTag.length() < 0) {
            throw new io.raldenia.edge.bacnet.exception.BacnetParseException("Expected context tag " + VALUE_TAG + " but got " + valueTag);
        }
        byte[] value = buffer.readBytes((int) valueTag.length());
        Optional<Integer> priority = Optional.empty();
        // Priority is optional and comes last; a following tag other than context 4 is left unread
        // for the caller.
        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == PRIORITY_TAG) {
                priority = Optional.of((int) io.raldenia.edge.bacnet.type.primitive.UnsignedInteger.decode(buffer, PRIORITY_TAG).value());
            }
        }
        return new ObjectPropertyValue(objectIdentifier, propertyIdentifier, propertyArrayIndex, value, priority);
    }
}
