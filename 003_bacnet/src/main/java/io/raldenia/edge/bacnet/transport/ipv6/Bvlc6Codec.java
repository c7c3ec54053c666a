/*
 * Converts between Bvlc6Message records and BACnet/IPv6 BVLC datagrams. encode writes the body
 * into a scratch buffer first, because the header's length field must include the body size. It
 * then emits type 0x82, the function code, that length, the source VMAC and the body. decode
 * checks the type, function and declared length, reads the source VMAC, then parses the body by
 * function, enforcing a per-function minimum body length before reading fixed fields. Endpoints in
 * both directions take 18 bytes.
 */
package io.raldenia.edge.bacnet.transport.ipv6;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Encoding and decoding of BACnet/IPv6 BVLC messages.
 */
public final class Bvlc6Codec
{
    /**
     * Every datagram starts with this byte, and decode rejects anything else.
     */
    private static final int BVLC_TYPE = 0x82;
    private static final int HEADER_LENGTH = 7;   // type + function + 2-byte length + 3-byte VMAC
    private static final int VMAC_LENGTH = 3;
    private static final int ENDPOINT_LENGTH = 18; // 16-byte IPv6 address + 2-byte UDP port

    private Bvlc6Codec()
    {
    }

    /**
     * Produces a complete datagram. Example: RegisterForeignDevice with TTL 60 encodes to 9 bytes:
     * 0x82, 0x09, length 9, the 3-byte source VMAC and the 2-byte TTL.
     */
    public static byte[] encode(final Bvlc6Message message)
    {
        var body = new EncodeBuffer();
        // A pattern switch over the sealed interface must be exhaustive. Adding a message record
        // therefore fails compilation here and in sourceVmacOf until it is handled.
        switch (message)
        {
            case Bvlc6Message.OriginalUnicastNpdu m ->
            {
                m.targetVmac().encode(body);
                body.writeBytes(m.npduBytes());
            }
            case Bvlc6Message.OriginalBroadcastNpdu m -> body.writeBytes(m.npduBytes());
            case Bvlc6Message.BvlcResult m -> body.writeUnsignedInt(m.resultCode(), 2);
            case Bvlc6Message.AddressResolution m -> m.targetVmac().encode(body);
            case Bvlc6Message.ForwardedAddressResolution m ->
            {
                m.targetVmac().encode(body);
                writeEndpoint(body, m.originalAddress());
            }
            case Bvlc6Message.AddressResolutionAck m -> m.targetVmac().encode(body);
            case Bvlc6Message.VirtualAddressResolution m -> { }   // no body
            case Bvlc6Message.VirtualAddressResolutionAck m -> m.targetVmac().encode(body);
            case Bvlc6Message.ForwardedNpdu m ->
            {
                writeEndpoint(body, m.originalAddress());
                body.writeBytes(m.npduBytes());
            }
            case Bvlc6Message.RegisterForeignDevice m ->
                    body.writeUnsignedInt(m.timeToLiveSeconds(), 2);
            case Bvlc6Message.DeleteForeignDeviceTableEntry m -> writeEndpoint(body, m.fdAddress());
            case Bvlc6Message.SecureBvll m -> body.writeBytes(m.bvlcBytes());
            case Bvlc6Message.DistributeBroadcastToNetwork m ->
                    body.writeBytes(m.npduBytes());
        }

        var bodyBytes = body.toByteArray();
        var buffer = new EncodeBuffer();
        buffer.writeByte(BVLC_TYPE);
        buffer.writeByte(message.function().number());
        // The length covers the whole datagram, header included. For example, an
        // Original-Broadcast-NPDU with a 10-byte NPDU gives 17.
        buffer.writeUnsignedInt(HEADER_LENGTH + bodyBytes.length, 2);
        sourceVmacOf(message).encode(buffer);
        buffer.writeBytes(bodyBytes);
        return buffer.toByteArray();
    }

    /**
     * Every record has a sourceVmac accessor, but the interface declares none, so the VMAC is
     * picked out per type.
     */
    private static Vmac sourceVmacOf(final Bvlc6Message message)
    {
        return switch (message)
        {
            case Bvlc6Message.OriginalUnicastNpdu m -> m.sourceVmac();
            case Bvlc6Message.OriginalBroadcastNpdu m -> m.sourceVmac();
            case Bvlc6Message.BvlcResult m -> m.sourceVmac();
            case Bvlc6Message.AddressResolution m -> m.sourceVmac();
            case Bvlc6Message.ForwardedAddressResolution m -> m.sourceVmac();
            case Bvlc6Message.AddressResolutionAck m -> m.sourceVmac();
            case Bvlc6Message.VirtualAddressResolution m -> m.sourceVmac();
            case Bvlc6Message.VirtualAddressResolutionAck m -> m.sourceVmac();
            case Bvlc6Message.ForwardedNpdu m -> m.sourceVmac();
            case Bvlc6Message.RegisterForeignDevice m -> m.sourceVmac();
            case Bvlc6Message.DeleteForeignDeviceTableEntry m -> m.sourceVmac();
            case Bvlc6Message.SecureBvll m -> m.sourceVmac();
            case Bvlc6Message.DistributeBroadcastToNetwork m -> m.sourceVmac();
        };
    }

    /**
     * Treats the whole array as one message.
     */
    public static Bvlc6Message decode(final byte[] bytes)
    {
        return decode(bytes, 0, bytes.length);
    }

    /**
     * Decode a single BVLC message held in {@code bytes[offset .. offset+len)}. The message
     * length in the header must not exceed {@code len}.
     */
    public static Bvlc6Message decode(final byte[] bytes, final int offset, final int len)
    {
        var buffer = DecodeBuffer.wrap(bytes, offset, len);
        var type = buffer.readUnsignedByte();
        if (type != BVLC_TYPE)
        {
            throw new BacnetParseException(
                    "Expected BACnet/IPv6 BVLC type 0x82, got 0x" + Integer.toHexString(type));
        }
        Bvlc6Function function;
        try
        {
            // This calls the int overload, not the enum's built-in valueOf(String).
            function = Bvlc6Function.valueOf(buffer.readUnsignedByte());
        }
        catch (IllegalArgumentException e)
        {
            // an unknown function code surfaces as a parse error
            throw new BacnetParseException(e.getMessage(), e);
        }
        // The declared length must cover at least the header and fit within len. For example, with
        // len 20 a declared length of 25 or 5 throws. Bytes after the declared length are never
        // read.
        var length = (int) buffer.readUnsignedInt(2);
        if (length < HEADER_LENGTH || length > len)
        {
            throw new BacnetParseException("Invalid BVLC6 length " + length + " for " + len + " bytes");
        }
        var sourceVmac = Vmac.decode(buffer);
        // The body length comes from the header, not from len, so each case reads only within the
        // declared message.
        var bodyLength = length - HEADER_LENGTH;
        return switch (function)
        {
            case ORIGINAL_UNICAST_NPDU ->
            {
                // Example: declared length 20 gives a 13-byte body, made of a 3-byte target VMAC
                // and a 10-byte NPDU.
                requireLength(function, bodyLength, VMAC_LENGTH);
                var target = Vmac.decode(buffer);
                yield new Bvlc6Message.OriginalUnicastNpdu(sourceVmac, target,
                        buffer.readBytes(bodyLength - VMAC_LENGTH));
            }
            // An empty body yields an empty NPDU.
            case ORIGINAL_BROADCAST_NPDU ->
                    new Bvlc6Message.OriginalBroadcastNpdu(sourceVmac, buffer.readBytes(bodyLength));
            case RESULT ->
            {
                // Only the first two body bytes are read, as the result code.
                requireLength(function, bodyLength, 2);
                yield new Bvlc6Message.BvlcResult(sourceVmac, (int) buffer.readUnsignedInt(2));
            }
            case ADDRESS_RESOLUTION ->
            {
                requireLength(function, bodyLength, VMAC_LENGTH);
                yield new Bvlc6Message.AddressResolution(sourceVmac, Vmac.decode(buffer));
            }
            case FORWARDED_ADDRESS_RESOLUTION ->
            {
                requireLength(function, bodyLength, VMAC_LENGTH + ENDPOINT_LENGTH);
                var target = Vmac.decode(buffer);
                yield new Bvlc6Message.ForwardedAddressResolution(sourceVmac, target,
                        readEndpoint(buffer));
            }
            case ADDRESS_RESOLUTION_ACK ->
            {
                requireLength(function, bodyLength, VMAC_LENGTH);
                yield new Bvlc6Message.AddressResolutionAck(sourceVmac, Vmac.decode(buffer));
            }
            case VIRTUAL_ADDRESS_RESOLUTION ->
                    new Bvlc6Message.VirtualAddressResolution(sourceVmac);
            case VIRTUAL_ADDRESS_RESOLUTION_ACK ->
            {
                requireLength(function, bodyLength, VMAC_LENGTH);
                yield new Bvlc6Message.VirtualAddressResolutionAck(sourceVmac, Vmac.decode(buffer));
            }
            case FORWARDED_NPDU ->
            {
                // The NPDU is whatever follows the 18-byte endpoint; for example, a 30-byte body
                // leaves 12 NPDU bytes.
                requireLength(function, bodyLength, ENDPOINT_LENGTH);
                var original = readEndpoint(buffer);
                yield new Bvlc6Message.ForwardedNpdu(sourceVmac, original,
                        buffer.readBytes(bodyLength - ENDPOINT_LENGTH));
            }
            case REGISTER_FOREIGN_DEVICE ->
            {
                // The TTL is read from two unsigned bytes, so it ranges from 0 to 65535 seconds.
                requireLength(function, bodyLength, 2);
                yield new Bvlc6Message.RegisterForeignDevice(sourceVmac,
                        (int) buffer.readUnsignedInt(2));
            }
            case DELETE_FOREIGN_DEVICE_TABLE_ENTRY ->
            {
                requireLength(function, bodyLength, ENDPOINT_LENGTH);
                yield new Bvlc6Message.DeleteForeignDeviceTableEntry(sourceVmac, readEndpoint(buffer));
            }
            // The Secure-BVLL payload is kept unparsed.
            case SECURE_BVLL ->
                    new Bvlc6Message.SecureBvll(sourceVmac, buffer.readBytes(bodyLength));
            case DISTRIBUTE_BROADCAST_TO_NETWORK ->
                    new Bvlc6Message.DistributeBroadcastToNetwork(sourceVmac,
                            buffer.readBytes(bodyLength));
        };
    }

    /**
     * Enforces only a lower bound, so a longer body passes.
     */
    private static void requireLength(final Bvlc6Function function, final int bodyLength,
                                      final int minimum)
    {
        if (bodyLength < minimum)
        {
            throw new BacnetParseException("BVLC6 " + function + " body length " + bodyLength
                    + " is shorter than the minimum " + minimum);
        }
    }

    /**
     * Writes 16 address bytes, then the 2-byte port. An IPv4 address is widened to 16 bytes, so
     * the endpoint is always 18 bytes long.
     */
    private static void writeEndpoint(final EncodeBuffer buffer, final InetSocketAddress endpoint)
    {
        var address = endpoint.getAddress().getAddress();
        if (address.length == 16)
        {
            buffer.writeBytes(address);
        }
        else if (address.length == 4)
        {
            // IPv4 stored as an IPv4-mapped IPv6 address (::ffff:a.b.c.d)
            buffer.writeBytes(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF });
            buffer.writeBytes(address);
        }
        else
        {
            throw new BacnetParseException("Cannot encode address of length " + address.length);
        }
        buffer.writeUnsignedInt(endpoint.getPort(), 2);
    }

    /**
     * Reads 16 address bytes and a 2-byte port. The address gets scope id 0 and no host name, so
     * no name lookup takes place.
     */
    private static InetSocketAddress readEndpoint(final DecodeBuffer buffer)
    {
        var address = buffer.readBytes(16);
        var port = (int) buffer.readUnsignedInt(2);
        try
        {
            return new InetSocketAddress(Inet6Address.getByAddress(null, address, 0), port);
        }
        catch (UnknownHostException e)
        {
            // Wraps the checked exception as a parse error.
            throw new BacnetParseException("Invalid IPv6 endpoint bytes", e);
        }
    }
}
