package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

/**
 * BACnet network source address, encoded as a {@link Address}: a network number plus a
 * MAC address.
 *
 * <p>Encoding and decoding are delegated to the wrapped address.
 */
public record NetworkSourceAddress(Address address) implements Encodable {

    public NetworkSourceAddress {
        // Rejecting null here lets every encode and decode overload delegate to address without
        // checks.
        if (address == null) {
            throw new IllegalArgumentException("address cannot be null");
        }
    }

    /**
     * Constructs a network source address from a network number and raw MAC octets.
     */
    public NetworkSourceAddress(final int networkNumber, final byte[] macAddress) {
        this(new Address(networkNumber, new OctetString(macAddress)));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The wire form is exactly that of Address. Each encode overload pairs with the decode
        // overload of the same shape.
        address.encode(buffer);
    }

    /** Encodes the address under one explicit enclosing context tag. */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        address.encode(buffer, contextTagNumber);
    }

    public static NetworkSourceAddress decode(final DecodeBuffer buffer) {
        return new NetworkSourceAddress(Address.decode(buffer));
    }

    public static NetworkSourceAddress decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Decoding builds a new wrapper each time, and the Address result goes through the null
        // check in the constructor.
        return new NetworkSourceAddress(Address.decode(buffer, contextTagNumber));
    }
}
