/*
 * Pairs a device object identifier with its network address and converts the pair to and from
 * context tags 0 and 1. The bare encode and decode share writeFields and readFields with the
 * overloads that add an enclosing opening and closing tag, so the field order is kept in one
 * place.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

/**
 * BACnet ADDRESS-BINDING.
 *
 * <pre>
 * ADDRESS-BINDING ::= SEQUENCE {
 *     device-identifier   [0] BACnetObjectIdentifier,
 *     device-address      [1] BACnetAddress
 * }
 * </pre>
 * Maps a device object identifier to its network address.
 */
public record AddressBinding(
        ObjectIdentifier deviceIdentifier,
        Address deviceAddress) implements Encodable {

    private static final int DEVICE_IDENTIFIER_TAG = 0;
    private static final int DEVICE_ADDRESS_TAG = 1;

    public AddressBinding {
        if (deviceIdentifier == null || deviceAddress == null) {
            throw new IllegalArgumentException("AddressBinding fields cannot be null");
        }
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        writeFields(buffer);
    }

    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        writeFields(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    private void writeFields(EncodeBuffer buffer) {
        deviceIdentifier.encode(buffer, DEVICE_IDENTIFIER_TAG);
        // The address is written through Address.encode with tag 1, which brackets its network
        // number and MAC octet string in opening and closing tag 1 rather than a single primitive
        // tag.
        deviceAddress.encode(buffer, DEVICE_ADDRESS_TAG);
    }

    public static AddressBinding decode(DecodeBuffer buffer) {
        return readFields(buffer);
    }

    public static AddressBinding decode(DecodeBuffer buffer, int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AddressBinding value = readFields(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    private static AddressBinding readFields(DecodeBuffer buffer) {
        ObjectIdentifier deviceId = ObjectIdentifier.decode(buffer, DEVICE_IDENTIFIER_TAG);
        // Must mirror writeFields: the identifier at tag 0, then the bracketed address at tag 1.
        Address deviceAddress = Address.decode(buffer, DEVICE_ADDRESS_TAG);
        return new AddressBinding(deviceId, deviceAddress);
    }
}
