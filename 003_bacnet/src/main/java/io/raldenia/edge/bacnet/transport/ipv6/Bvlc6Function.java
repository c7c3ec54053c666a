/*
 * Pairs each BVLC function with its one-byte code. The codec writes that code as the header's
 * second byte on encode and looks the function up from it on decode.
 */
package io.raldenia.edge.bacnet.transport.ipv6;

/**
 * BACnet/IPv6 BVLC function codes.
 */
public enum Bvlc6Function
{
    RESULT(0x00),
    ORIGINAL_UNICAST_NPDU(0x01),
    ORIGINAL_BROADCAST_NPDU(0x02),
    ADDRESS_RESOLUTION(0x03),
    FORWARDED_ADDRESS_RESOLUTION(0x04),
    ADDRESS_RESOLUTION_ACK(0x05),
    VIRTUAL_ADDRESS_RESOLUTION(0x06),
    VIRTUAL_ADDRESS_RESOLUTION_ACK(0x07),
    FORWARDED_NPDU(0x08),
    REGISTER_FOREIGN_DEVICE(0x09),
    DELETE_FOREIGN_DEVICE_TABLE_ENTRY(0x0A),
    SECURE_BVLL(0x0B),
    DISTRIBUTE_BROADCAST_TO_NETWORK(0x0C);

    private final int number;

    Bvlc6Function(final int number)
    {
        this.number = number;
    }

    public int number()
    {
        return number;
    }

    /**
     * Scans the constants in order. An unknown code throws IllegalArgumentException, which
     * Bvlc6Codec.decode turns into a parse error. The message masks to the low byte, so 0x0D
     * prints as 0xd.
     */
    public static Bvlc6Function valueOf(final int number)
    {
        for (var function : values())
        {
            if (function.number == number)
            {
                return function;
            }
        }
        throw new IllegalArgumentException(
                "Unknown BACnet/IPv6 BVLC function code: 0x" + Integer.toHexString(number & 0xFF));
    }
}
