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
 * BACnetDeviceObjectPropertyReference.
 * <pre>
 * BACnetDeviceObjectPropertyReference ::= SEQUENCE {
 *     deviceIdentifier          [0] BACnetObjectIdentifier OPTIONAL,
 *     objectIdentifier          [1] BACnetObjectIdentifier,
 *     propertyIdentifier        [2] BACnetPropertyIdentifier,
 *     propertyArrayIndex        [3] Unsigned OPTIONAL
 * }
 * </pre>
 *
 * <p>Identifies a specific property of an object, optionally across multiple devices.
 *
 * @param deviceIdentifier   the device on which the object resides, if remote
 * @param objectIdentifier   the object to reference
 * @param propertyIdentifier the property of that object
 * @param propertyArrayIndex the array index within the property, if applicable
 */
public record DeviceObjectPropertyReference(
        Optional<ObjectIdentifier> deviceIdentifier,
        ObjectIdentifier objectIdentifier,
        PropertyIdentifier propertyIdentifier,
        Optional<Integer> propertyArrayIndex
) implements Encodable {

    private static final int DEVICE_IDENTIFIER_TAG = 0;
    private static final int OBJECT_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_IDENTIFIER_TAG = 2;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 3;

    /**
     * Absent optional fields are represented by Optional.empty(), not null, so all four components
     * must be non-null.
     */
    public DeviceObjectPropertyReference {
        if (deviceIdentifier == null || objectIdentifier == null || propertyIdentifier == null || propertyArrayIndex == null) {
            throw new IllegalArgumentException("DeviceObjectPropertyReference fields cannot be null");
        }
    }

    /**
     * Convenience ctor for a same-device reference without an array index.
     */
    public DeviceObjectPropertyReference(final ObjectIdentifier objectIdentifier,
                                         final PropertyIdentifier propertyIdentifier) {
        // Same-device reference with no array index: both optional fields are left empty and are
        // therefore omitted on the wire.
        this(Optional.empty(), objectIdentifier, propertyIdentifier, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        writeFields(buffer);
    }

    /**
     * Encodes this reference wrapped in the given context opening/closing tag.
     *
     * @param buffer           the buffer to write to
     * @param contextTagNumber the tag number
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        writeFields(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    private void writeFields(final EncodeBuffer buffer) {
        // Empty optionals are left out of the encoding entirely; the remaining fields keep tag
        // order 0 to 3, which readFields relies on.
        deviceIdentifier.ifPresent(id -> id.encode(buffer, DEVICE_IDENTIFIER_TAG));
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(index -> new UnsignedInteger(Integer.toUnsignedLong(index)).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
    }

    /**
     * Decodes a DeviceObjectPropertyReference at the buffer offset (no enclosing tags).
     *
     * @param buffer the buffer to read from
     * @return the decoded reference
     */
    public static DeviceObjectPropertyReference decode(final DecodeBuffer buffer) {
        return readFields(buffer);
    }

    /**
     * Decodes a DeviceObjectPropertyReference wrapped in the given context opening/closing tag.
     *
     * @param buffer           the buffer to read from
     * @param contextTagNumber the expected tag number
     * @return the decoded reference
     */
    public static DeviceObjectPropertyReference decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        DeviceObjectPropertyReference value = readFields(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    private static DeviceObjectPropertyReference readFields(final DecodeBuffer buffer) {
        // deviceIdentifier [0] is optional; peek to determine presence
        Optional<ObjectIdentifier> deviceIdentifier = Optional.empty();
        Tag first = buffer.peekTag();
        // The device identifier is present only if the next tag is a primitive context tag 0. Any
        // other tag, such as context tag 1 for the object, means it was omitted. The primitive
        // check keeps an opening tag 0 from being taken for this field.
        if (first.isPrimitive() && first.isContextSpecific() && first.number() == DEVICE_IDENTIFIER_TAG) {
            deviceIdentifier = Optional.of(ObjectIdentifier.decode(buffer, DEVICE_IDENTIFIER_TAG));
        }

        ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        // The array index is optional and comes last, so the buffer may already be exhausted. When
        // the reference is wrapped, the closing tag is not primitive, so it is left for
        // requireClosingTag.
        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            if (next.isPrimitive() && next.isContextSpecific()
                    && next.number() == PROPERTY_ARRAY_INDEX_TAG) {
                // Narrowed to int to fit the Optional<Integer> component; the unsigned 32-bit value is
                // kept bit for bit and restored as unsigned when written back.
                propertyArrayIndex = Optional.of((int) UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
            }
        }

        return new DeviceObjectPropertyReference(deviceIdentifier, objectIdentifier, propertyIdentifier, propertyArrayIndex);
    }
}
