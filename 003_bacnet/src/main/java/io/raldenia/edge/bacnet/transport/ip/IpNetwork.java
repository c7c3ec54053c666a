package io.raldenia.edge.bacnet.transport.ip;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.transport.AbstractNioDatagramNetwork;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A BACnet/IP (Annex J) end device over a single UDP socket.
 *
 * <p>The BACnet MAC of a B/IP node is its six-octet {@link IpEndpoint} (IPv4 address and UDP
 * port), so a unicast {@link Address} is {@code Address(networkNumber, OctetString(endpoint))}
 * and {@link #sendNpdu} reads the target endpoint straight out of that MAC.
 *
 * <p>Covered: Original-Unicast / Original-Broadcast, Forwarded-NPDU from a BBMD (delivered from
 * the originating device), and foreign-device registration with a remote BBMD, renewed at half
 * its time-to-live. While registered, broadcasts go to the BBMD as
 * Distribute-Broadcast-To-Network. A Register-Foreign-Device sent to this node is answered with a
 * NAK, since an end device is not a BBMD; other BBMD control messages are ignored.
 *
 * <p>Broadcasts go to the broadcast address on the port that the system property
 * {@value #BROADCAST_PROPERTY} names ({@code address[:port]}, e.g. {@code 127.255.255.255} to stay
 * on the loopback interface), else on this network's own UDP port. Unless the builder names an
 * address, the address comes from that property too, and otherwise is the limited broadcast
 * {@code 255.255.255.255}.
 */
public class IpNetwork extends AbstractNioDatagramNetwork {

    /** System property naming the broadcast target as {@code address[:port]}. */
    public static final String BROADCAST_PROPERTY = "bacnet.ip.broadcast";

    private static final String DEFAULT_BROADCAST = "255.255.255.255";

    /** BVLC-Result code: Register-Foreign-Device NAK. */
    private static final int REGISTER_FOREIGN_DEVICE_NAK = 0x0030;

    /** Period at which the maintenance loop renews foreign-device registrations. */
    private static final long MAINTENANCE_INTERVAL_MILLIS = 1_000L;

    /** BACnet network number this node belongs to. */
    private final int networkNumber;

    /** Where an Original-Broadcast-NPDU (or a BBMD's Forwarded-NPDU) is sent. */
    final InetSocketAddress broadcastTarget;

    /** Source of time for registration expiry. */
    private final Clock clock;

    /** Registrations accepted by a BBMD, keyed by the BBMD's endpoint. */
    private final Map<InetSocketAddress, ForeignDeviceStatus> foreignRegistrations = new ConcurrentHashMap<>();

    /** Register-Foreign-Device requests awaiting their BVLC-Result, keyed by the BBMD's endpoint. */
    private final Map<InetSocketAddress, PendingRegistration> pendingRegistrations = new ConcurrentHashMap<>();

    /** Renews foreign-device registrations; started by {@link #start()}, stopped by {@link #stop()}. */
    private volatile Thread maintenanceThread;

    /**
     * @param bindAddress      the local IPv4 address and port to listen on
     * @param networkNumber    the BACnet network number this node belongs to
     * @param broadcastAddress the IPv4 broadcast address for this link, or {@code null} for the
     *                         {@value #BROADCAST_PROPERTY} setting
     * @param clock            time source for registration expiry
     */
    protected IpNetwork(final InetSocketAddress bindAddress, final int networkNumber,
            final Inet4Address broadcastAddress, final Clock clock) {
        super(bindAddress, new Address(networkNumber, macFor(bindAddress)));
        this.networkNumber = networkNumber;
        this.broadcastTarget = broadcastTarget(broadcastAddress, bindAddress.getPort());
        this.clock = clock;
    }

    /** Starts a fluent builder. */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void openChannel() throws IOException {
        closeQuietly(channel);
        closeQuietly(selector);

        channel = DatagramChannel.open(StandardProtocolFamily.INET);
        channel.configureBlocking(false);
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        // Without it a send to a broadcast address fails.
        channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
        channel.bind(bindAddress);

        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);
    }

    @Override
    public void send(final Address destination, final byte[] apduBytes) {
        sendNpdu(destination, Npdu.forLocalApdu(apduBytes));
    }

    @Override
    public void sendNpdu(final Address destination, final Npdu npdu) {
        final EncodeBuffer npduBuffer = new EncodeBuffer();
        npdu.encode(npduBuffer);
        final byte[] npduBytes = npduBuffer.toByteArray();

        final byte[] mac = destination.macAddress().bytes();
        if (destination.isGlobalBroadcast() || mac.length == 0) {
            if (!foreignRegistrations.isEmpty()) {
                // As a foreign device, hand the broadcast to each BBMD for distribution.
                final byte[] datagram = BvlcCodec.encode(new BvlcMessage.DistributeBroadcastToNetwork(npduBytes));
                for (final InetSocketAddress bbmd : foreignRegistrations.keySet()) {
                    sendRawDatagram(bbmd, datagram);
                }
            } else {
                sendRawDatagram(broadcastTarget, BvlcCodec.encode(new BvlcMessage.OriginalBroadcastNpdu(npduBytes)));
            }
            return;
        }
        sendRawDatagram(inetAddressFor(endpointFromMac(mac)),
                BvlcCodec.encode(new BvlcMessage.OriginalUnicastNpdu(npduBytes)));
    }

    @Override
    protected void handleDatagram(final InetSocketAddress from, final byte[] datagram, final int offset,
            final int length) {
        final BvlcMessage message;
        try {
            message = BvlcCodec.decode(datagram, offset, length);
        } catch (BacnetParseException e) {
            log.warn("Discarding malformed BACnet/IP datagram from {}: {}", from, e.getMessage());
            return;
        }
        switch (message) {
            case BvlcMessage.OriginalUnicastNpdu m -> deliverNpdu(addressFor(from), m.npdu());
            case BvlcMessage.OriginalBroadcastNpdu m -> deliverNpdu(addressFor(from), m.npdu(), true);
            // Delivered from the originating device, not from the BBMD that forwarded it.
            case BvlcMessage.ForwardedNpdu m ->
                    deliverNpdu(addressFor(inetAddressFor(m.originatingAddress())), m.npdu(), true);
            case BvlcMessage.BvlcResult m -> handleBvlcResult(from, m);
            case BvlcMessage.RegisterForeignDevice m ->
                    sendRawDatagram(from, BvlcCodec.encode(new BvlcMessage.BvlcResult(REGISTER_FOREIGN_DEVICE_NAK)));
            default -> log.debug("Ignoring BVLC {} from {}: this node is not a BBMD", message.function(), from);
        }
    }

    /**
     * Completes a pending foreign-device registration with the BBMD at {@code from}: {@code true}
     * on success, {@code false} on a Register-Foreign-Device NAK. Other results are logged.
     */
    protected void handleBvlcResult(final InetSocketAddress from, final BvlcMessage.BvlcResult result) {
        final int code = result.resultCode();
        final PendingRegistration pending = pendingRegistrations.get(from);
        if (pending == null || (code != BvlcMessage.BvlcResult.SUCCESS && code != REGISTER_FOREIGN_DEVICE_NAK)) {
            log.debug("BVLC-Result 0x{} from {}", Integer.toHexString(code), from);
            return;
        }
        pendingRegistrations.remove(from, pending);
        final boolean accepted = code == BvlcMessage.BvlcResult.SUCCESS;
        if (accepted) {
            foreignRegistrations.put(from, new ForeignDeviceStatus(endpointFor(from), pending.timeToLiveSeconds(),
                    clock.instant().plusSeconds(pending.timeToLiveSeconds())));
        } else {
            foreignRegistrations.remove(from);
            log.warn("Foreign-device registration with {} refused (NAK)", from);
        }
        pending.result().complete(accepted);
    }

    /**
     * Registers this node as a foreign device with the BBMD at {@code bbmd}. The registration is
     * renewed at half its time-to-live for as long as the network runs.
     *
     * @return completes with {@code true} when the BBMD accepts, {@code false} on a NAK
     */
    public CompletableFuture<Boolean> registerAsForeignDevice(final InetSocketAddress bbmd, final int ttlSeconds) {
        final PendingRegistration pending = new PendingRegistration(ttlSeconds, new CompletableFuture<>());
        final PendingRegistration previous = pendingRegistrations.put(bbmd, pending);
        if (previous != null) {
            pending.result().thenAccept(previous.result()::complete);
        }
        sendRawDatagram(bbmd, BvlcCodec.encode(new BvlcMessage.RegisterForeignDevice(ttlSeconds)));
        return pending.result();
    }

    /**
     * Re-registers each accepted registration once half its time-to-live has passed, and drops a
     * registration whose time-to-live ran out without renewal.
     */
    private void renewForeignRegistrations() {
        final Instant now = clock.instant();
        foreignRegistrations.forEach((bbmd, status) -> {
            if (!now.isBefore(status.expiresAt())) {
                foreignRegistrations.remove(bbmd, status);
                pendingRegistrations.remove(bbmd);
                log.warn("Foreign-device registration with {} expired", bbmd);
            } else if (!now.isBefore(status.expiresAt().minusSeconds(status.timeToLiveSeconds() / 2))) {
                registerAsForeignDevice(bbmd, status.timeToLiveSeconds());
            }
        });
    }

    /** Opens the socket and starts the maintenance thread that renews foreign-device registrations. */
    @Override
    public void start() {
        super.start();
        maintenanceThread = Thread.ofVirtual().name("bacnet-ip-maintenance-" + bindAddress())
                .start(this::maintenanceLoop);
    }

    /** Stops the maintenance thread, then closes the socket. */
    @Override
    public void stop() {
        final Thread t = maintenanceThread;
        maintenanceThread = null;
        if (t != null) {
            t.interrupt();
        }
        super.stop();
    }

    private void maintenanceLoop() {
        while (isRunning()) {
            try {
                Thread.sleep(MAINTENANCE_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (isRunning()) {
                renewForeignRegistrations();
            }
        }
    }

    /**
     * Besides the local MAC, a socket bound to the wildcard address hears its own broadcasts from
     * one of this host's addresses on its own port.
     */
    @Override
    public boolean isSelfSource(final Address source) {
        if (super.isSelfSource(source)) {
            return true;
        }
        final byte[] mac = source.macAddress().bytes();
        if (mac.length != IpEndpoint.encodedLength() || !bindAddress().getAddress().isAnyLocalAddress()) {
            return false;
        }
        final IpEndpoint endpoint = endpointFromMac(mac);
        try {
            return endpoint.port() == bindAddress().getPort()
                    && NetworkInterface.getByInetAddress(endpoint.address()) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /** The {@link Address} of the node at {@code socketAddress} on this network. */
    protected Address addressFor(final InetSocketAddress socketAddress) {
        return new Address(networkNumber, macFor(socketAddress));
    }

    /** The BVLC endpoint of an IPv4 socket address. */
    static IpEndpoint endpointFor(final InetSocketAddress socketAddress) {
        if (!(socketAddress.getAddress() instanceof Inet4Address ipv4)) {
            throw new IllegalArgumentException("BACnet/IP endpoint must be IPv4: " + socketAddress);
        }
        return new IpEndpoint(ipv4, socketAddress.getPort());
    }

    /** The socket address of a BVLC endpoint. */
    static InetSocketAddress inetAddressFor(final IpEndpoint endpoint) {
        return InetAddrCache.get(endpoint.address(), endpoint.port());
    }

    private static OctetString macFor(final InetSocketAddress socketAddress) {
        final EncodeBuffer buffer = new EncodeBuffer();
        endpointFor(socketAddress).encode(buffer);
        return new OctetString(buffer.toByteArray());
    }

    /** Reads a B/IP MAC back into its endpoint. */
    private static IpEndpoint endpointFromMac(final byte[] mac) {
        if (mac.length != IpEndpoint.encodedLength()) {
            throw new BacnetParseException("BACnet/IP MAC address must be 6 bytes, got " + mac.length);
        }
        return IpEndpoint.decode(DecodeBuffer.wrap(mac));
    }

    /** The broadcast target: {@code broadcastAddress}, else the setting, on the setting's port or {@code port}. */
    private static InetSocketAddress broadcastTarget(final Inet4Address broadcastAddress, final int port) {
        final String setting = System.getProperty(BROADCAST_PROPERTY, DEFAULT_BROADCAST);
        final int colon = setting.indexOf(':');
        final String host = colon < 0 ? setting : setting.substring(0, colon);
        final int targetPort = colon < 0 ? port : Integer.parseInt(setting.substring(colon + 1));
        return broadcastAddress != null
                ? new InetSocketAddress(broadcastAddress, targetPort)
                : new InetSocketAddress(host, targetPort);
    }

    private static Inet4Address checkIpv4(final InetAddress address) {
        if (address instanceof Inet4Address ipv4) {
            return ipv4;
        }
        throw new IllegalArgumentException("BACnet/IP address must be IPv4: " + address);
    }

    /** A Register-Foreign-Device request awaiting its BVLC-Result. */
    private record PendingRegistration(int timeToLiveSeconds, CompletableFuture<Boolean> result) {
    }

    /** Fluent builder for {@link IpNetwork}. */
    public static final class Builder {
        private static final int DEFAULT_PORT = 0xBAC0;

        private InetAddress bindHost;
        private int port = DEFAULT_PORT;
        private int networkNumber;
        private Inet4Address advertisedAddress;
        private Inet4Address broadcastAddress;

        private Builder() {
        }

        /** Sets the IPv4 host to bind ({@code 0.0.0.0} to hear broadcasts). */
        public Builder bindAddress(final InetAddress bindHost) {
            this.bindHost = bindHost;
            return this;
        }

        /** Sets the UDP port (default {@code 0xBAC0}). */
        public Builder port(final int port) {
            this.port = port;
            return this;
        }

        /** Sets the BACnet network number (default {@code 0}). */
        public Builder networkNumber(final int networkNumber) {
            this.networkNumber = networkNumber;
            return this;
        }

        /** Sets the IPv4 address carried in this node's MAC, when the bind address is the wildcard. */
        public Builder advertisedAddress(final InetAddress advertisedAddress) {
            this.advertisedAddress = checkIpv4(advertisedAddress);
            return this;
        }

        /** Sets the IPv4 broadcast address of this link (default: the {@value IpNetwork#BROADCAST_PROPERTY} setting). */
        public Builder broadcastAddress(final InetAddress broadcastAddress) {
            this.broadcastAddress = checkIpv4(broadcastAddress);
            return this;
        }

        /** Builds an unstarted {@link IpNetwork}. */
        public IpNetwork build() {
            if (bindHost == null) {
                throw new IllegalStateException("bindAddress must be set");
            }
            final IpNetwork network = new IpNetwork(new InetSocketAddress(bindHost, port), networkNumber,
                    broadcastAddress, Clock.systemUTC());
            if (advertisedAddress != null) {
                network.localAddress = network.addressFor(new InetSocketAddress(advertisedAddress, port));
            }
            return network;
        }
    }
}
