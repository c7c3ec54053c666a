/*
 * Defines the closed set of BVLC message kinds as records, each returning its function so
 * Bvlc6Codec can write the header. Because the interface is sealed, the compiler checks the
 * codec's switches over it for exhaustiveness. Records holding a byte array copy it on
 * construction and on every read. A message therefore cannot be altered through the array passed
 * in or one handed out.
 */
package io.raldenia.edge.bacnet.transport.ipv6;

import java.net.InetSocketAddress;

/**
 * A BACnet/IPv6 BVLC message.
 *
 * <p>Every message carries the 3-octet virtual MAC address of its source device.
 */
public sealed interface Bvlc6Message
        permits Bvlc6Message.OriginalUnicastNpdu,
                Bvlc6Message.OriginalBroadcastNpdu,
                Bvlc6Message.BvlcResult,
                Bvlc6Message.AddressResolution,
                Bvlc6Message.ForwardedAddressResolution,
                Bvlc6Message.AddressResolutionAck,
                Bvlc6Message.VirtualAddressResolution,
                Bvlc6Message.VirtualAddressResolutionAck,
                Bvlc6Message.ForwardedNpdu,
                Bvlc6Message.RegisterForeignDevice,
                Bvlc6Message.DeleteForeignDeviceTableEntry,
                Bvlc6Message.SecureBvll,
                Bvlc6Message.DistributeBroadcastToNetwork
{
    /**
     * Fixed for each record type. Bvlc6Codec writes its number as the header's second byte.
     */
    Bvlc6Function function();

    /**
     * Carries an NPDU destined for the device whose VMAC is {@code targetVmac}.
     */
    record OriginalUnicastNpdu(Vmac sourceVmac, Vmac targetVmac, byte[] npduBytes)
            implements Bvlc6Message
    {
        /**
         * Copying here keeps later writes to the caller's array from reaching the message. A null
         * array throws NullPointerException.
         */
        public OriginalUnicastNpdu
        {
            npduBytes = npduBytes.clone();
        }

        /**
         * Returns a fresh copy on each call, so callers may modify it; each call costs a full
         * array copy.
         */
        public byte[] npduBytes()
        {
            return npduBytes.clone();
        }

        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.ORIGINAL_UNICAST_NPDU;
        }
    }

    /**
     * Has no target VMAC; on the wire the body is the NPDU alone.
     */
    record OriginalBroadcastNpdu(Vmac sourceVmac, byte[] npduBytes) implements Bvlc6Message
    {
        public OriginalBroadcastNpdu
        {
            npduBytes = npduBytes.clone();
        }

        public byte[] npduBytes()
        {
            return npduBytes.clone();
        }

        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.ORIGINAL_BROADCAST_NPDU;
        }
    }

    /**
     * Decoding reads the code from two unsigned bytes, so decoded values lie in 0 through 65535.
     */
    record BvlcResult(Vmac sourceVmac, int resultCode) implements Bvlc6Message
    {
        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.RESULT;
        }
    }

    /**
     * The body on the wire is just the 3-byte target VMAC.
     */
    record AddressResolution(Vmac sourceVmac, Vmac targetVmac) implements Bvlc6Message
    {
        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.ADDRESS_RESOLUTION;
        }
    }

    /**
     * originalAddress is encoded as an 18-byte endpoint after the target VMAC.
     */
    record ForwardedAddressResolution(Vmac sourceVmac, Vmac targetVmac,
                                      InetSocketAddress originalAddress) implements Bvlc6Message
    {
        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.FORWARDED_ADDRESS_RESOLUTION;
        }
    }

    record AddressResolutionAck(Vmac sourceVmac, Vmac targetVmac) implements Bvlc6Message
    {
        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.ADDRESS_RESOLUTION_ACK;
        }
    }

    /**
     * Has no body; only the header and source VMAC go on the wire.
     */
    record VirtualAddressResolution(Vmac sourceVmac) implements Bvlc6Message
    {
        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.VIRTUAL_ADDRESS_RESOLUTION;
        }
    }

    record VirtualAddressResolutionAck(Vmac sourceVmac, Vmac targetVmac) implements Bvlc6Message
    {
        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.VIRTUAL_ADDRESS_RESOLUTION_ACK;
        }
    }

    /**
     * originalAddress is the endpoint recorded as the NPDU's origin. Bbmd6Ipv6Network fills in the
     * sender's endpoint or, for its own broadcasts, its bind address.
     */
    record ForwardedNpdu(Vmac sourceVmac, InetSocketAddress originalAddress, byte[] npduBytes)
            implements Bvlc6Message
    {
        public ForwardedNpdu
        {
            npduBytes = npduBytes.clone();
        }

        public byte[] npduBytes()
        {
            return npduBytes.clone();
        }

        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.FORWARDED_NPDU;
        }
    }

    /**
     * timeToLiveSeconds sets how long Bbmd6Ipv6Network keeps the table entry after registration.
     */
    record RegisterForeignDevice(Vmac sourceVmac, int timeToLiveSeconds) implements Bvlc6Message
    {
        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.REGISTER_FOREIGN_DEVICE;
        }
    }

    /**
     * fdAddress names the foreign device by endpoint, and Bbmd6Ipv6Network matches entries to
     * delete by that endpoint.
     */
    record DeleteForeignDeviceTableEntry(Vmac sourceVmac, InetSocketAddress fdAddress) implements Bvlc6Message
    {
        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.DELETE_FOREIGN_DEVICE_TABLE_ENTRY;
        }
    }

    /**
     * A Secure-BVLL message; its payload is kept as raw bytes.
     */
    record SecureBvll(Vmac sourceVmac, byte[] bvlcBytes) implements Bvlc6Message
    {
        /**
         * The same copy-in and copy-out rule as the NPDU records applies to the payload.
         */
        public SecureBvll
        {
            bvlcBytes = bvlcBytes.clone();
        }

        public byte[] bvlcBytes()
        {
            return bvlcBytes.clone();
        }

        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.SECURE_BVLL;
        }
    }

    /**
     * Only accepted from a registered foreign device. Bbmd6Ipv6Network then delivers the NPDU
     * locally and forwards it to the other foreign devices.
     */
    record DistributeBroadcastToNetwork(Vmac sourceVmac, byte[] npduBytes) implements Bvlc6Message
    {
        public DistributeBroadcastToNetwork
        {
            npduBytes = npduBytes.clone();
        }

        public byte[] npduBytes()
        {
            return npduBytes.clone();
        }

        @Override
        public Bvlc6Function function()
        {
            return Bvlc6Function.DISTRIBUTE_BROADCAST_TO_NETWORK;
        }
    }
}
