/*
 * Adds IPv4 settings to a network port. The constructor passes the fixed network type IPV4 and the
 * BACnet application protocol level to the base class, stores the initial settings, then registers
 * a read supplier per property and write handlers for a subset. Suppliers read the volatile fields
 * at read time, so a value stored by a write handler is what later reads and the public accessors
 * return. Mode, DNS servers and both BBMD tables get no write handler here, and the three length
 * limits are constants.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.constructed.BDTEntry;
import io.raldenia.edge.bacnet.type.constructed.FDTEntry;
import io.raldenia.edge.bacnet.type.constructed.HostNPort;
import io.raldenia.edge.bacnet.type.enumerated.IPMode;
import io.raldenia.edge.bacnet.type.enumerated.NetworkType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.ProtocolLevel;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.util.List;

/**
 * BACnet Network Port object for IPv4.
 *
 * <p>IPv4-specific properties (BACnet/IP, IP addressing, BBMD tables) are
 * registered in addition to the base network-port properties.</p>
 */
public final class IpNetworkPortObject extends NetworkPortObject {

    /** APDU length for BACnet/IPv4. */
    private static final int DEFAULT_APDU_LENGTH = 1476;

    /** Maximum BVLC length accepted. */
    private static final int DEFAULT_MAX_BVLC_LENGTH = 1500;

    /** Maximum NPDU length accepted. */
    private static final int DEFAULT_MAX_NPDU_LENGTH = 1497;

    // IPv4-specific properties.

    private volatile IPMode bacnetIpMode;
    /**
     * Held as an int but published as an Unsigned16, both when read and when decoded from a write.
     */
    private volatile int bacnetIpUdpPort;
    private volatile OctetString ipAddress;
    private volatile OctetString ipSubnetMask;
    private volatile OctetString ipDefaultGateway;
    /**
     * Replaced only as a whole list, never changed in place, so the read supplier can copy it
     * safely.
     */
    private volatile List<OctetString> ipDnsServer;
    /**
     * Not set in the constructor, so DHCP starts disabled until a write sets it.
     */
    private volatile boolean ipDhcpEnable;
    private volatile List<BDTEntry> bbmdBroadcastDistributionTable;
    private volatile List<FDTEntry> bbmdForeignDeviceTable;
    private volatile boolean bbmdAcceptFdRegistrations;
    /**
     * Like the default gateway, this starts null because the constructor does not set it, and its
     * supplier returns that null until a write stores an address.
     */
    private volatile HostNPort fdBbmdAddress;
    /**
     * Defaults to 0 until a write decodes an Unsigned16 lifetime.
     */
    private volatile int fdSubscriptionLifetime;

    /**
     * Creates a new IPv4 Network Port object.
     *
     * @param instanceNumber the object instance number
     * @param objectName the human-readable object name
     * @param outOfService the out-of-service flag
     * @param macAddress the MAC address
     * @param bacnetIpMode the BACnet/IP operating mode
     * @param bacnetIpUdpPort the BACnet/IP UDP port number
     * @param ipAddress the IPv4 address
     * @param ipSubnetMask the IPv4 subnet mask
     * @param clock the clock passed to the base network port
     */
    public IpNetworkPortObject(int instanceNumber, String objectName,
                                boolean outOfService,
                                OctetString macAddress,
                                IPMode bacnetIpMode,
                                int bacnetIpUdpPort,
                                OctetString ipAddress,
                                OctetString ipSubnetMask,
                                java.time.Clock clock) {
        // The base constructor runs first, so its own properties are registered before the IPv4
        // ones below.
        super(instanceNumber, objectName, outOfService,
              NetworkType.IPV4, ProtocolLevel.BACNET_APPLICATION,
              macAddress, clock);
        this.bacnetIpMode = bacnetIpMode;
        this.bacnetIpUdpPort = bacnetIpUdpPort;
        this.ipAddress = ipAddress;
        this.ipSubnetMask = ipSubnetMask;
        // Empty lists rather than null, so the list suppliers' List.copyOf calls have something to
        // copy before any table is filled.
        this.ipDnsServer = List.of();
        this.bbmdBroadcastDistributionTable = List.of();
        this.bbmdForeignDeviceTable = List.of();

        // These three suppliers return fixed values from the class constants; with no write
        // handler, writes cannot change them.
        registerProperty(PropertyIdentifier.APDU_LENGTH,
                () -> new UnsignedInteger(DEFAULT_APDU_LENGTH));
        registerProperty(PropertyIdentifier.MAX_BVLC_LENGTH_ACCEPTED,
                () -> new UnsignedInteger(DEFAULT_MAX_BVLC_LENGTH));
        registerProperty(PropertyIdentifier.MAX_NPDU_LENGTH_ACCEPTED,
                () -> new UnsignedInteger(DEFAULT_MAX_NPDU_LENGTH));
        registerProperty(PropertyIdentifier.BACNET_IP_MODE,
                () -> this.bacnetIpMode);
        // A new Unsigned16 is built from the field on every read, so a port written as 47809 reads
        // back as 47809.
        registerProperty(PropertyIdentifier.BACNET_IP_UDP_PORT,
                () -> new Unsigned16(this.bacnetIpUdpPort));
        registerProperty(PropertyIdentifier.IP_ADDRESS,
                () -> this.ipAddress);
        registerProperty(PropertyIdentifier.IP_SUBNET_MASK,
                () -> this.ipSubnetMask);
        registerProperty(PropertyIdentifier.IP_DEFAULT_GATEWAY,
                () -> this.ipDefaultGateway);
        // Each read takes a fresh copy, giving the caller a snapshot that a later replacement of
        // the field does not alter.
        registerListProperty(PropertyIdentifier.IP_DNS_SERVER,
                () -> List.copyOf(this.ipDnsServer));
        registerProperty(PropertyIdentifier.IP_DHCP_ENABLE,
                () -> new BacnetBoolean(this.ipDhcpEnable));
        registerListProperty(PropertyIdentifier.BBMD_BROADCAST_DISTRIBUTION_TABLE,
                () -> List.copyOf(this.bbmdBroadcastDistributionTable));
        registerListProperty(PropertyIdentifier.BBMD_FOREIGN_DEVICE_TABLE,
                () -> List.copyOf(this.bbmdForeignDeviceTable));
        registerProperty(PropertyIdentifier.BBMD_ACCEPT_FD_REGISTRATIONS,
                () -> new BacnetBoolean(this.bbmdAcceptFdRegistrations));
        registerProperty(PropertyIdentifier.FD_BBMD_ADDRESS,
                () -> this.fdBbmdAddress);
        registerProperty(PropertyIdentifier.FD_SUBSCRIPTION_LIFETIME,
                () -> new Unsigned16(this.fdSubscriptionLifetime));

        // Every write handler decodes a single value of the property's type and assigns the field
        // directly; the IP address, mask and gateway are stored as the decoded OctetString.
        registerWritableProperty(PropertyIdentifier.BACNET_IP_UDP_PORT,
                valueBytes -> this.bacnetIpUdpPort = decodeSingleValue(
                        valueBytes, Unsigned16::decode).intValue());
        registerWritableProperty(PropertyIdentifier.IP_ADDRESS,
                valueBytes -> this.ipAddress = decodeSingleValue(
                        valueBytes, OctetString::decode));
        registerWritableProperty(PropertyIdentifier.IP_SUBNET_MASK,
                valueBytes -> this.ipSubnetMask = decodeSingleValue(
                        valueBytes, OctetString::decode));
        registerWritableProperty(PropertyIdentifier.IP_DEFAULT_GATEWAY,
                valueBytes -> this.ipDefaultGateway = decodeSingleValue(
                        valueBytes, OctetString::decode));
        registerWritableProperty(PropertyIdentifier.IP_DHCP_ENABLE,
                valueBytes -> this.ipDhcpEnable = decodeSingleValue(
                        valueBytes, BacnetBoolean::decode).value());
        registerWritableProperty(PropertyIdentifier.BBMD_ACCEPT_FD_REGISTRATIONS,
                valueBytes -> this.bbmdAcceptFdRegistrations =
                        decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
        registerWritableProperty(PropertyIdentifier.FD_BBMD_ADDRESS,
                valueBytes -> this.fdBbmdAddress = decodeSingleValue(
                        valueBytes, HostNPort::decode));
        registerWritableProperty(PropertyIdentifier.FD_SUBSCRIPTION_LIFETIME,
                valueBytes -> this.fdSubscriptionLifetime = decodeSingleValue(
                        valueBytes, Unsigned16::decode).intValue());
    }

    /**
     * Returns the BACnet/IP mode.
     *
     * @return the BACnet/IP mode
     */
    public IPMode bacnetIpMode() {
        // Returns the mode given to the constructor, as no write handler changes it.
        return bacnetIpMode;
    }

    /**
     * Returns the BACnet/IP UDP port.
     *
     * @return the UDP port number
     */
    public int bacnetIpUdpPort() {
        // Reflects the latest value written through BACNET_IP_UDP_PORT, or the constructor's value
        // if none.
        return bacnetIpUdpPort;
    }
}
