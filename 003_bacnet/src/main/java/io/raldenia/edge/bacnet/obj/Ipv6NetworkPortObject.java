/*
 * Models an IPv6 network port as a BACnet object whose properties are read through suppliers and
 * changed through decoders registered with the base class. The constructor passes IPV6 and
 * BACNET_APPLICATION to NetworkPortObject and stores the initial address settings. It then
 * registers a read supplier for each property and a write handler for the editable ones. Each
 * supplier reads its volatile field only when the property is requested, so the next read returns
 * whatever a write handler last stored. Two public accessors expose the mode and the UDP port.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.VmacEntry;
import io.raldenia.edge.bacnet.type.enumerated.IPMode;
import io.raldenia.edge.bacnet.type.enumerated.NetworkType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.ProtocolLevel;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.util.List;

public final class Ipv6NetworkPortObject extends NetworkPortObject {
    /**
     * Fixed APDU, BVLC and NPDU lengths; they are static final, so their suppliers report these
     * same numbers on every read.
     */
    private static final int DEFAULT_APDU_LENGTH = 1476;
    private static final int DEFAULT_MAX_BVLC_LENGTH = 1500;
    private static final int DEFAULT_MAX_NPDU_LENGTH = 1497;

    /**
     * Volatile so that a value assigned by a write handler is visible to a supplier running on
     * another thread; every write replaces the whole value rather than changing it in place.
     */
    private volatile IPMode bacnetIpv6Mode;
    private volatile int bacnetIpv6UdpPort;
    private volatile OctetString ipv6Address;
    private volatile int ipv6PrefixLength;
    private volatile OctetString ipv6DefaultGateway;
    private volatile OctetString bacnetIpv6MulticastAddress;
    private volatile List<OctetString> ipv6DnsServer;
    private volatile boolean ipv6AutoAddressingEnable;
    private volatile CharacterString ipv6ZoneIndex;
    /**
     * Starts as an empty immutable list, so its supplier streams an empty list instead of failing
     * on null.
     */
    private volatile List<VmacEntry> virtualMacAddressTable = List.of();

    public Ipv6NetworkPortObject(
            final int instanceNumber,
            final String objectName,
            final boolean outOfService,
            final OctetString macAddress,
            final IPMode bacnetIpv6Mode,
            final int bacnetIpv6UdpPort,
            final OctetString ipv6Address,
            final int ipv6PrefixLength,
            final Clock clock) {
        super(instanceNumber, objectName, outOfService, NetworkType.IPV6, ProtocolLevel.BACNET_APPLICATION,
                macAddress, clock);
        this.bacnetIpv6Mode = bacnetIpv6Mode;
        this.bacnetIpv6UdpPort = bacnetIpv6UdpPort;
        this.ipv6Address = ipv6Address;
        this.ipv6PrefixLength = ipv6PrefixLength;
        // Set to an empty list because its supplier passes the field to List.copyOf, which throws
        // on a null list.
        this.ipv6DnsServer = List.of();
        registerProperty(PropertyIdentifier.APDU_LENGTH, () -> new UnsignedInteger(DEFAULT_APDU_LENGTH));
        registerProperty(PropertyIdentifier.MAX_BVLC_LENGTH_ACCEPTED,
                () -> new UnsignedInteger(DEFAULT_MAX_BVLC_LENGTH));
        registerProperty(PropertyIdentifier.MAX_NPDU_LENGTH_ACCEPTED,
                () -> new UnsignedInteger(DEFAULT_MAX_NPDU_LENGTH));
        registerProperty(PropertyIdentifier.BACNET_IPV6_MODE, () -> this.bacnetIpv6Mode);
        // The port is kept as a plain int and wrapped in a new Unsigned16 on each read; for
        // example, a stored 5000 is returned as Unsigned16(5000).
        registerProperty(PropertyIdentifier.BACNET_IPV6_UDP_PORT, () -> new Unsigned16(this.bacnetIpv6UdpPort));
        registerProperty(PropertyIdentifier.IPV6_ADDRESS, () -> this.ipv6Address);
        registerProperty(PropertyIdentifier.IPV6_PREFIX_LENGTH, () -> new UnsignedInteger(this.ipv6PrefixLength));
        // Gateway, multicast address and zone index have no constructor argument, so these
        // suppliers return null until a write handler stores a value.
        registerProperty(PropertyIdentifier.IPV6_DEFAULT_GATEWAY, () -> ipv6DefaultGateway);
        registerProperty(PropertyIdentifier.BACNET_IPV6_MULTICAST_ADDRESS, () -> bacnetIpv6MulticastAddress);
        // Returns an unmodifiable list, so callers cannot alter the stored servers through the
        // result.
        registerListProperty(PropertyIdentifier.IPV6_DNS_SERVER, () -> List.copyOf(ipv6DnsServer));
        registerProperty(PropertyIdentifier.IPV6_AUTO_ADDRESSING_ENABLE,
                () -> new BacnetBoolean(ipv6AutoAddressingEnable));
        registerProperty(PropertyIdentifier.IPV6_ZONE_INDEX, () -> ipv6ZoneIndex);
        // Each entry is cast to Encodable, so the new list is typed as Encodable for the list
        // registration.
        registerListProperty(PropertyIdentifier.VIRTUAL_MAC_ADDRESS_TABLE,
                () -> virtualMacAddressTable.stream().map(Encodable.class::cast).toList());
        // Every write handler decodes exactly one value from the raw property bytes and assigns
        // the matching field. If decoding throws, the assignment never runs and the field keeps
        // its previous value.
        registerWritableProperty(PropertyIdentifier.BACNET_IPV6_UDP_PORT, valueBytes ->
                this.bacnetIpv6UdpPort = BacnetObject.decodeSingleValue(valueBytes, Unsigned16::decode).intValue());
        registerWritableProperty(PropertyIdentifier.IPV6_ADDRESS, valueBytes ->
                this.ipv6Address = BacnetObject.decodeSingleValue(valueBytes, OctetString::decode));
        // The decoded unsigned value is narrowed to int by a cast before it is stored.
        registerWritableProperty(PropertyIdentifier.IPV6_PREFIX_LENGTH, valueBytes ->
                this.ipv6PrefixLength = (int) BacnetObject.decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
        registerWritableProperty(PropertyIdentifier.IPV6_DEFAULT_GATEWAY, valueBytes ->
                ipv6DefaultGateway = BacnetObject.decodeSingleValue(valueBytes, OctetString::decode));
        registerWritableProperty(PropertyIdentifier.BACNET_IPV6_MULTICAST_ADDRESS, valueBytes ->
                bacnetIpv6MulticastAddress = BacnetObject.decodeSingleValue(valueBytes, OctetString::decode));
        registerWritableProperty(PropertyIdentifier.IPV6_AUTO_ADDRESSING_ENABLE, valueBytes ->
                ipv6AutoAddressingEnable = BacnetObject.decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
        registerWritableProperty(PropertyIdentifier.IPV6_ZONE_INDEX, valueBytes ->
                ipv6ZoneIndex = BacnetObject.decodeSingleValue(valueBytes, CharacterString::decode));
    }

    /**
     * Returns the current field, including any value stored by a write handler.
     */
    public IPMode bacnetIpv6Mode() {
        return bacnetIpv6Mode;
    }

    public int bacnetIpv6UdpPort() {
        return bacnetIpv6UdpPort;
    }
}
