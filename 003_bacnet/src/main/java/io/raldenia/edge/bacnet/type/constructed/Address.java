package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet Address.
 *
 * <pre>
 * BACnetAddress ::= SEQUENCE {
 *     network-number Unsigned (0..65535),
 *     mac-address OCTET STRING
 * }
 * </pre>
 */
public record Address(
        int networkNumber,
        OctetString macAddress) implements Encodable {

    // Network number 0 means the local network; 0xFFFF is the
    // global-broadcast network.
    private static final int LOCAL_NETWORK = 0;
    private static final int GLOBAL_BROADCAST_NETWORK = 0xFFFF;

    /**
     * Network 0xFFFF with an empty MAC addresses every network.
     */
    public static final Address GLOBAL_BROADCAST =
            new Address(GLOBAL_BROADCAST_NETWORK, new OctetString(new byte[0]));

    /**
     * Only the MAC is checked; networkNumber is stored as given.
     */
    public Address {
        if (macAddress == null) {
            throw new IllegalArgumentException("Address macAddress cannot be null");
        }
    }

    public boolean isLocalNetwork() {
        return networkNumber == LOCAL_NETWORK;
    }

    public boolean isGlobalBroadcast() {
        return networkNumber == GLOBAL_BROADCAST_NETWORK;
    }

    /**
     * The bare form uses application tags, not the context tags the other constructed types here
     * use.
     */
    @Override
    public void encode(EncodeBuffer buffer) {
        new UnsignedInteger(networkNumber).encode(buffer);
        macAddress.encode(buffer);
    }

    /** Encode as a context-specific constructed tag (opening tag, fields, closing tag). */
    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        new UnsignedInteger(networkNumber).encode(buffer);
        macAddress.encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Decode from an application-tagged stream (no enclosing tags).
     */
    public static Address decode(DecodeBuffer buffer) {
        // Narrowing cast. The definition limits the value to 0..65535, which fits in an int.
        int networkNumber = (int) UnsignedInteger.decode(buffer).value();
        OctetString macAddress = OctetString.decode(buffer);
        return new Address(networkNumber, macAddress);
    }

    /**
     * Decode a context-specific constructed Address (opening tag,
     * fields, closing tag).
     */
    public static Address decode(DecodeBuffer buffer, int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        int networkNumber = (int) UnsignedInteger.decode(buffer).value();
        OctetString macAddress = OctetString.decode(buffer);
        // The value is built before the closing tag is checked, so a wrong closing tag still fails
        // the whole decode.
        Address value = new Address(networkNumber, macAddress);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
