package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.Optional;

/**
 * BACnetDeviceObjectReference.
 * <pre>
 * BACnetDeviceObjectReference ::= SEQUENCE {
 *     deviceIdentifier    [0] BACnetObjectIdentifier OPTIONAL,
 *     objectIdentifier    [1] BACnetObjectIdentifier
 * }
 * </pre>
 *
 * <p>A reference to a BACnet object, optionally on a specific device.
 *
 * @param deviceIdentifier  the device on which the object resides, if remote
 * @param objectIdentifier  the object being referenced
 */
public record DeviceObjectReference(
        Optional<ObjectIdentifier> deviceIdentifier,
        ObjectIdentifier objectIdentifier
) implements Encodable {

    private static final int DEVICE_IDENTIFIER_TAG = 0;
    private static final int OBJECT_IDENTIFIER_TAG = 1;

    /**
     * A same-device reference is expressed as Optional.empty(), never null.
     */
    public DeviceObjectReference {
        if (deviceIdentifier == null || objectIdentifier == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    /**
     * Create a same-device reference (no device identifier).
     *
     * @param objectIdentifier the object identifier
     */
    public DeviceObjectReference(final ObjectIdentifier objectIdentifier) {
        // Use this for a same-device reference: the device identifier is empty and is omitted on
        // the wire.
        this(Optional.empty(), objectIdentifier);
    }

    /**
     * Create a remote-device reference.
     *
     * @param deviceIdentifier  the device identifier
     * @param objectIdentifier  the object identifier
     */
    public DeviceObjectReference(final ObjectIdentifier deviceIdentifier, final ObjectIdentifier objectIdentifier) {
        // Optional.of throws NullPointerException on null, so this overload cannot build a
        // same-device reference; use the single-argument constructor for that.
        this(Optional.of(deviceIdentifier), objectIdentifier);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // An absent device identifier is simply not written, so the encoding is then only the [1]
        // object identifier.
        deviceIdentifier.ifPresent(id -> id.encode(buffer, DEVICE_IDENTIFIER_TAG));
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
    }

    /**
     * Encode with a context opening/closing wrapper.
     *
     * @param buffer           the buffer to write to
     * @param contextTagNumber the context tag number
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // Same field sequence as encode(buffer), placed between opening and closing tags that
        // carry contextTagNumber.
        buffer.writeOpeningTag(contextTagNumber);
        deviceIdentifier.ifPresent(id -> id.encode(buffer, DEVICE_IDENTIFIER_TAG));
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Decode without surrounding tags.
     *
     * @param buffer the buffer to read from
     * @return the decoded DeviceObjectReference
     */
    public static DeviceObjectReference decode(final DecodeBuffer buffer) {
        Optional<ObjectIdentifier> deviceIdentifier = Optional.empty();
        Tag first = buffer.peekTag();
        // Presence is decided by peeking for context tag 0; otherwise the object identifier under
        // tag 1 must come next.
        if (first.isContextSpecific() && first.number() == DEVICE_IDENTIFIER_TAG) {
            deviceIdentifier = Optional.of(ObjectIdentifier.decode(buffer, DEVICE_IDENTIFIER_TAG));
        }
        ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        return new DeviceObjectReference(deviceIdentifier, objectIdentifier);
    }

    /**
     * Decode from opening-tag-wrapped wrapper.
     *
     * @param buffer           the buffer to read from
     * @param contextTagNumber the expected tag number
     * @return the decoded DeviceObjectReference
     */
    public static DeviceObjectReference decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        // The content between the wrapper tags is decoded exactly as the untagged form, including
        // the optional device identifier.
        DeviceObjectReference value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
