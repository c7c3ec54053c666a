package io.raldenia.edge.bacnet.transport.ip;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 + UDP port pair as encoded inside BVLC frames.
 *
 * <p>Wire format is six octets, big-endian:
 *
 * <ul>
 *   <li>octets 0..3: IPv4 address (network byte order)
 *   <li>octets 4..5: UDP port (16-bit unsigned)
 * </ul>
 */
public record IpEndpoint(Inet4Address address, int port) {

    /** Wire length in octets. */
    private static final int ENCODED_LENGTH = 6;

    private static final int PORT_LENGTH = 2;
    private static final int MAX_PORT = 0xFFFF;

    public IpEndpoint {
        if (address == null) {
            throw new IllegalArgumentException("IpEndpoint address cannot be null");
        }
        // 0..65535 is exactly what the two-octet unsigned port field can carry; port 0 is allowed.
        if (port < 0 || port > MAX_PORT) {
            throw new IllegalArgumentException("IpEndpoint port out of range [0," + MAX_PORT + "]: " + port);
        }
    }

    public void encode(EncodeBuffer buffer) {
        // An Inet4Address always yields four bytes, matching the four octets read back in decode.
        buffer.writeBytes(address.getAddress());
        buffer.writeUnsignedInt(port, PORT_LENGTH);
    }

    public static IpEndpoint decode(DecodeBuffer buffer) {
        byte[] addressBytes = buffer.readBytes(4);
        int port = (int) buffer.readUnsignedInt(PORT_LENGTH);
        try {
            // Four bytes always give an Inet4Address, so the cast holds. The checked exception is
            // turned into a parse error.
            return new IpEndpoint((Inet4Address) InetAddress.getByAddress(addressBytes), port);
        } catch (UnknownHostException e) {
            throw new BacnetParseException("Invalid IPv4 address bytes", e);
        }
    }

    /**
     * FdtEntry builds its length from this value, so a change here changes both wire sizes.
     */
    public static int encodedLength() {
        return ENCODED_LENGTH;
    }
}
