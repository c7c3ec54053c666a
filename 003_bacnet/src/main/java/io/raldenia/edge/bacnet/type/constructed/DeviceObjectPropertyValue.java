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
 * BACnetDeviceObjectPropertyValue.
 * <pre>
 * BACnetDeviceObjectPropertyValue ::= SEQUENCE {
 *     deviceIdentifier     [0] BACnetObjectIdentifier,
 *     objectIdentifier     [1] BACnetObjectIdentifier,
 *     propertyIdentifier   [2] BACnetPropertyIdentifier,
 *     propertyArrayIndex   [3] Unsigned OPTIONAL,
 *     value                [4] ABSTRACT-SYNTAX.&amp;Type
 * }
 * </pre>
 *
 * <p>A property value with context about the device and object it belongs to.
 * The {@code value} field contains the raw encoded property value bytes, written
 * after a context tag 4 that carries their length.
 *
 * @param deviceIdentifier    the device owning the object
 * @param objectIdentifier    the object containing the property
 * @param propertyIdentifier  the property identifier
 * @param propertyArrayIndex  array index, empty if absent
 * @param value               raw encoded value bytes
 */
public record DeviceObjectPropertyValue(
        ObjectIdentifier deviceIdentifier,
        ObjectIdentifier objectIdentifier,
        PropertyIdentifier propertyIdentifier,
        Optional<Integer> propertyArrayIndex,
        byte[] value
) implements Encodable {

    private static final int DEVICE_IDENTIFIER_TAG = 0;
    private static final int OBJECT_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_IDENTIFIER_TAG = 2;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 3;
    private static final int VALUE_TAG = 4;

    /**
     * Unlike the reference type, deviceIdentifier is mandatory here and not Optional; only the
     * array index may be absent.
     */
    public DeviceObjectPropertyValue {
        if (deviceIdentifier == null || objectIdentifier == null || propertyIdentifier == null
                || propertyArrayIndex == null || value == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // Defensive copy of byte array
        value = value.clone();
    }

    @Override
    public byte[] value() {
        // Returns a copy so callers cannot change the stored bytes through the returned array.
        return value.clone();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        deviceIdentifier.encode(buffer, DEVICE_IDENTIFIER_TAG);
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(i -> new UnsignedInteger(i.intValue()).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));

        // Value: raw encoded bytes with context tag value [4]
        buffer.writeTag(VALUE_TAG, TagClass.CONTEXT_SPECIFIC, value.length);
        // The bytes are copied verbatim after a context tag 4 whose length is value.length; for
        // example three bytes give tag 4 with length 3, then those three bytes. Their content is
        // not checked here.
        buffer.writeBytes(value);
    }

    /**
     * Decode a DeviceObjectPropertyValue without surrounding tags.
     *
     * @param buffer the buffer to read from
     * @return the decoded DeviceObjectPropertyValue
     */
    public static DeviceObjectPropertyValue decode(final DecodeBuffer buffer) {
        ObjectIdentifier deviceIdentifier = ObjectIdentifier.decode(buffer, DEVICE_IDENTIFIER_TAG);
        ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            // If the next tag is context tag 3 it is the array index; otherwise the value tag
            // follows immediately.
            if (tag.isContextSpecific() && tag.number() == PROPERTY_ARRAY_INDEX_TAG) {
                propertyArrayIndex = Optional.of((int) UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
            }
        }

        // Value [4]
        Tag valueTag = buffer.readTag();
        // The value must sit under context tag 4 with a non-negative length. Exactly that many raw
        // bytes are then read, so a length of 0 gives an empty array.
        if (valueTag.number() != VALUE_TAG || !valueTag.isContextSpecific() || valueTag.length() < 0) {
            throw new BacnetParseException("Expected context tag " + VALUE_TAG + " but got " + valueTag);
        }
        byte[] value = buffer.readBytes((int) valueTag.length());

        return new DeviceObjectPropertyValue(deviceIdentifier, objectIdentifier, propertyIdentifier,
                propertyArrayIndex, value);
    }
}
