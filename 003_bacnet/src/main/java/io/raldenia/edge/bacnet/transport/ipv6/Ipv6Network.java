package io.raldenia.edge.bacnet.transport.ipv6;

import io.raldenia.edge.bacnet.exception.BacnetException;
import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.transport.AbstractNioDatagramNetwork;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BACnet/IPv6 (Annex U) network over a single UDP socket.
 *
 * <p>Annex U identifies each *virtual* device not by IP address but by a
 * three-byte <b>VMAC</b> carried in the Virtual Link Control header. This
 * network keeps the existing transport-neutral addressing by placing the VMAC
 * bytes in the MAC field: a unicast {@link Address} is
 * {@code Address(networkNumber, OctetString(vmac))}, and {@link #sendNpdu} reads
 * the VMAC back out of that MAC. The socket's IPv6 endpoint is an
 * implementation detail tracked privately; received NPDUs are delivered with a
 * source {@link Address} built from the sender's VMAC.
 *
 * <p>The socket is an {@link AbstractNioDatagramNetwork} bound to a v6 address,
 * using a {@link StandardProtocolFamily#INET6 INET6} {@link DatagramChannel},
 * listening on the BACnet link-local multicast group {@code FF02::BAC0} (the
 * IPv6 analogue of the IPv4 broadcast) for Who-Is discovery, and unicasting
 * everything else directly to the peer's IPv6 socket address.
 *
 * <p>Covered: Original-Unicast / Original-Broadcast, Address-Resolution /
 * Forwarded-Address-Resolution / Address-Resolution-Ack,
 * Virtual-Address-Resolution / ACK, Forwarded-NPDU, Secure-BVLL (the wrapped
 * BVLC is handled like a received datagram), and BBMD foreign-device
 * registration. Everything else is passed to {@link #handleOtherMessage}.
 */
public class Ipv6Network extends AbstractNioDatagramNetwork {

    /** The BACnet link-local IPv6 multicast group (IPv6 broadcast). */
    private static final String MULTICAST_GROUP = "FF02::BAC0";

    /** Length of a BACnet/IPv6 VMAC, in bytes. */
    private static final int VMAC_LENGTH = 3;

    /**
     * Maximum time a datagram may sit in {@link #pendingResolutions} before it
     * is dropped if no ACK arrives. The upper bound stops an unreachable target
     * from accumulating queue entries indefinitely.
     */
    private static final long ADDRESS_RESOLUTION_TIMEOUT_MILLIS = 5_000L;

    /** Period at which the maintenance loop reaps expired resolution queues / re-registers with BBMDs. */
    private static final long MAINTENANCE_INTERVAL_MILLIS = 1_000L;

    /** BACnet network number this node belongs to. */
    private final int networkNumber;

    /** This node's own VMAC. */
    private final Vmac localVmac;

    /**
     * Well-known / learned peers keyed by VMAC, mapped to the peer's IPv6 socket
     * address. Used to resolve a destination VMAC to an endpoint when sending,
     * and refreshed from any datagram received from the peer.
     */
    private final Map<Vmac, InetSocketAddress> peers;

    /**
     * Datagrams awaiting an Address-Resolution-Ack. While a destination VMAC is
     * unknown, {@link #sendNpdu} broadcasts an Address-Resolution and queues the
     * outgoing Original-Unicast-NPDU datagram (already-encoded BVLC bytes) under
     * the destination VMAC; once the ACK learns the endpoint, the queue is
     * flushed directly to that endpoint.
     *
     * <p>Stale entries (no ACK within {@link #ADDRESS_RESOLUTION_TIMEOUT_MILLIS})
     * are reaped by the maintenance loop.
     */
    private final Map<Vmac, List<PendingNpdu>> pendingResolutions = new ConcurrentHashMap<>();

    /** Foreign-device registrations this node keeps alive with remote BBMDs. */
    private final List<ForeignDeviceRegistration> foreignRegistrations = new CopyOnWriteArrayList<>();

    /** Membership in the {@link #MULTICAST_GROUP} group, held for the socket's lifetime. */
    private volatile MembershipKey membershipKey;

    /**
     * Maintenance thread that ticks periodically to (a) reap stale entries in
     * {@link #pendingResolutions} and (b) renew outstanding foreign-device
     * registrations before their time-to-live expires. Started by
     * {@link #start()} and stopped by {@link #stop()}.
     */
    private volatile Thread maintenanceThread;

    /**
     * @param bindAddress   the local IPv6 address and port to listen on
     * @param networkNumber the BACnet network number this node belongs to
     * @param localVmac     this node's own VMAC
     * @param peers         well-known VMAC-to-endpoint mappings (may be empty)
     */
    public Ipv6Network(final InetSocketAddress bindAddress,
            final int networkNumber,
            final Vmac localVmac,
            final Map<Vmac, InetSocketAddress> peers) {
        super(bindAddress, new Address(networkNumber, new OctetString(localVmac.bytes())));
        this.networkNumber = networkNumber;
        this.localVmac = localVmac;
        this.peers = new ConcurrentHashMap<>(peers);
    }

    /** Starts a fluent builder. */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void openChannel() throws IOException {
        closeQuietly(channel);
        closeQuietly(selector);
        if (membershipKey != null) {
            membershipKey.drop();
            membershipKey = null;
        }

        channel = DatagramChannel.open(StandardProtocolFamily.INET6);
        channel.configureBlocking(false);
        channel.socket().setReuseAddress(true);
        // Receive our own multicast broadcasts.
        channel.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
        channel.bind(bindAddress);

        // Join the BACnet multicast group (Who-Is discovery) on the interface
        // that holds the bind address. A socket without this membership still
        // receives unicasts, so a missing interface is logged, not fatal.
        final NetworkInterface iface = NetworkInterface.getByInetAddress(bindAddress.getAddress());
        if (iface != null) {
            membershipKey = channel.join(InetAddress.getByName(MULTICAST_GROUP), iface);
        } else {
            log.warn("Unable to determine network interface for {}, not joining {} multicast group",
                    bindAddress, MULTICAST_GROUP);
        }

        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);
    }

    @Override
    protected void onChannelClosed() {
        // The membership is no longer valid once the channel is closed.
        membershipKey = null;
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

        final boolean broadcast = destination.isGlobalBroadcast() || destination.macAddress().bytes().length == 0;
        if (broadcast) {
            if (!foreignRegistrations.isEmpty()) {
                // As a foreign device, hand the broadcast to each registered BBMD
                // for distribution.
                for (final ForeignDeviceRegistration registration : foreignRegistrations) {
                    sendRawDatagram(registration.bbmdAddress(),
                            Bvlc6Codec.encode(new Bvlc6Message.DistributeBroadcastToNetwork(localVmac, npduBytes)));
                }
            } else {
                // Local broadcast on the link via the BACnet multicast group.
                sendRawDatagram(broadcastAddressFor(bindAddress()),
                        Bvlc6Codec.encode(new Bvlc6Message.OriginalBroadcastNpdu(localVmac, npduBytes)));
            }
            // Let subclasses see the broadcast this node just sent.
            onLocalBroadcast(npduBytes);
            return;
        }

        final Vmac destinationVmac = vmacFromMac(destination.macAddress().bytes());
        final byte[] datagram = Bvlc6Codec.encode(
                new Bvlc6Message.OriginalUnicastNpdu(localVmac, destinationVmac, npduBytes));

        final InetSocketAddress peer = peers.get(destinationVmac);
        if (peer != null) {
            sendRawDatagram(peer, datagram);
            return;
        }

        // Unknown VMAC: queue the datagram behind an Address-Resolution broadcast,
        // flushed once the destination's Address-Resolution-Ack names its endpoint.
        pendingResolutions.compute(destinationVmac, (v, list) -> {
            final List<PendingNpdu> queue = list != null ? list : new CopyOnWriteArrayList<>();
            queue.add(new PendingNpdu(datagram, java.time.Instant.now()));
            return queue;
        });
        // No peer known yet, so the resolution request goes out on the link-local
        // multicast group.
        sendRawDatagram(broadcastAddressFor(bindAddress()),
                Bvlc6Codec.encode(new Bvlc6Message.AddressResolution(localVmac, destinationVmac)));
        log.debug("VMAC {} unknown; queued datagram and sent Address-Resolution", destinationVmac);
    }

    @Override
    protected void handleDatagram(final InetSocketAddress from, final byte[] datagram, final int offset,
            final int length) {
        Bvlc6Message message;
        byte[] data = datagram;
        int dataOffset = offset;
        int dataLength = length;
        while (true) {
            try {
                message = Bvlc6Codec.decode(data, dataOffset, dataLength);
            } catch (BacnetParseException e) {
                log.warn("Discarding malformed BACnet/IPv6 datagram from {}: {}", from, e.getMessage());
                return;
            }

            // Learn / refresh the peer's VMAC -> endpoint mapping from its BVLC6 header.
            peers.put(sourceVmacOf(message), from);

            if (message instanceof Bvlc6Message.SecureBvll secure) {
                // Handle the wrapped BVLC as if it had been received directly.
                data = secure.bvlcBytes();
                dataOffset = 0;
                dataLength = data.length;
                continue;
            }
            break;
        }

        switch (message) {
            case Bvlc6Message.OriginalUnicastNpdu m ->
                    deliverNpdu(addressFor(m.sourceVmac()), m.npduBytes());
            case Bvlc6Message.OriginalBroadcastNpdu m -> {
                // Deliver the NPDU locally first, then let subclasses react to a
                // broadcast received from a peer.
                deliverNpdu(addressFor(m.sourceVmac()), m.npduBytes());
                onRemoteBroadcast(from, m.sourceVmac(), m.npduBytes());
            }
            case Bvlc6Message.AddressResolution m -> {
                if (m.targetVmac().equals(localVmac)) {
                    sendRawDatagram(from, Bvlc6Codec.encode(
                            new Bvlc6Message.AddressResolutionAck(localVmac, m.sourceVmac())));
                }
            }
            case Bvlc6Message.ForwardedAddressResolution m -> {
                if (m.targetVmac().equals(localVmac)) {
                    // The BBMD only relayed it: learn the requester's own endpoint and reply there.
                    peers.put(m.sourceVmac(), m.originalAddress());
                    sendRawDatagram(m.originalAddress(), Bvlc6Codec.encode(
                            new Bvlc6Message.AddressResolutionAck(localVmac, m.sourceVmac())));
                }
            }
            case Bvlc6Message.AddressResolutionAck m -> flushPendingResolutions(m.sourceVmac(), from);
            case Bvlc6Message.VirtualAddressResolution m ->
                    // Addresses are static here, so acknowledge the binding.
                    sendRawDatagram(from, Bvlc6Codec.encode(
                            new Bvlc6Message.VirtualAddressResolutionAck(localVmac, m.sourceVmac())));
            case Bvlc6Message.VirtualAddressResolutionAck m ->
                    log.debug("Virtual-Address-Resolution-ACK {} from {}", m.sourceVmac(), from);
            case Bvlc6Message.ForwardedNpdu m -> {
                // Learn the originator's endpoint so return traffic can be unicast to it.
                peers.put(m.sourceVmac(), m.originalAddress());
                deliverNpdu(addressFor(m.sourceVmac()), m.npduBytes());
            }
            default -> handleOtherMessage(from, message);
        }
    }

    /**
     * Hook for subclasses to handle the BVLC6 messages not processed by
     * {@link #handleDatagram}. The default implementation logs and ignores them.
     *
     * @param from    the datagram source endpoint
     * @param message the decoded BVLC6 message
     */
    protected void handleOtherMessage(final InetSocketAddress from, final Bvlc6Message message) {
        log.debug("Ignoring BVLC6 message {} from {}", message.function(), from);
    }

    /**
     * Hook, fired after this node sends a broadcast NPDU out onto the link or to
     * its BBMDs. Fires once per broadcast. The default implementation does
     * nothing.
     *
     * @param npduBytes the broadcast NPDU bytes this node just sent
     */
    protected void onLocalBroadcast(final byte[] npduBytes) {
        // Default: nothing to do.
    }

    /**
     * Hook, fired when this node receives an Original-Broadcast-NPDU from a peer
     * at {@code from}. The transport has already decoded and delivered the NPDU
     * locally. {@code sender} is the VMAC carried in the message.
     *
     * <p>The default implementation does nothing — a plain end device does not
     * redistribute broadcasts.
     *
     * @param from      the peer endpoint the broadcast arrived from
     * @param sender    the originating device's VMAC
     * @param npduBytes the broadcast NPDU bytes received
     */
    protected void onRemoteBroadcast(final InetSocketAddress from, final Vmac sender, final byte[] npduBytes) {
        // Default: nothing to do.
    }

    /**
     * Registers this node as a foreign device with a remote BBMD, so broadcast
     * traffic is redistributed to it. The registration is re-sent automatically
     * after half its time-to-live (see {@link #renewForeignRegistrations}).
     *
     * @param bbmdAddress    the remote BBMD's IPv6 endpoint
     * @param timeToLiveSecs the requested time-to-live, in seconds
     */
    public void registerForeignDevice(final InetSocketAddress bbmdAddress, final int timeToLiveSecs) {
        final long renewAtMillis = System.currentTimeMillis() + (timeToLiveSecs * 1000L / 2L);
        foreignRegistrations.add(new ForeignDeviceRegistration(bbmdAddress, timeToLiveSecs, renewAtMillis));
        sendRawDatagram(bbmdAddress,
                Bvlc6Codec.encode(new Bvlc6Message.RegisterForeignDevice(localVmac, timeToLiveSecs)));
    }

    /**
     * Records a newly-discovered peer endpoint and flushes any datagrams that were
     * waiting for this VMAC to be resolved.
     */
    private void flushPendingResolutions(final Vmac resolved, final InetSocketAddress address) {
        peers.put(resolved, address);
        final List<PendingNpdu> pending = pendingResolutions.remove(resolved);
        if (pending == null) {
            return;
        }
        for (final PendingNpdu p : pending) {
            sendRawDatagram(address, p.datagram());
        }
        log.debug("VMAC {} resolved to {}; flushed {} pending datagram(s)",
                resolved, address, pending.size());
    }

    /**
     * Drops queued datagrams older than {@link #ADDRESS_RESOLUTION_TIMEOUT_MILLIS}
     * and removes queues left empty.
     */
    private void purgeStaleResolutions() {
        final java.time.Instant cutoff = java.time.Instant.now()
                .minusMillis(ADDRESS_RESOLUTION_TIMEOUT_MILLIS);
        pendingResolutions.keySet().forEach(vmac -> pendingResolutions.computeIfPresent(vmac, (v, list) -> {
            list.removeIf(p -> p.queuedAt().isBefore(cutoff));
            return list.isEmpty() ? null : list;
        }));
    }

    /**
     * Sends a Register-Foreign-Device for each outstanding BBMD registration whose
     * re-registration time has elapsed. Called from the maintenance thread; the
     * registration's {@code renewAtMillis} is pushed forward after each refresh
     * so the timer never fires twice within one interval.
     */
    private void renewForeignRegistrations() {
        final long now = System.currentTimeMillis();
        for (final ForeignDeviceRegistration registration : foreignRegistrations) {
            if (now >= registration.renewAtMillis()) {
                sendRawDatagram(registration.bbmdAddress(),
                        Bvlc6Codec.encode(new Bvlc6Message.RegisterForeignDevice(
                                localVmac, registration.timeToLiveSecs())));
                registration.renew();
            }
        }
    }

    /**
     * Opens the socket (via {@link AbstractNioDatagramNetwork#start}) and starts
     * the background maintenance thread that reaps unresolved VMAC queues and
     * renews outstanding BBMD foreign-device registrations.
     */
    @Override
    public void start() {
        super.start();
        maintenanceThread = Thread.ofVirtual().name("bacnet-ipv6-maintenance-" + bindAddress())
                .start(this::maintenanceLoop);
    }

    /** Stops the maintenance thread, then closes the socket via the parent. */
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
            if (!isRunning()) {
                return;
            }
            purgeStaleResolutions();
            renewForeignRegistrations();
        }
    }

    /**
     * Extracts the originating VMAC from any BVLC6 message shape. Having one
     * exhaustive total accessor here means the compiler flags a missing arm if
     * {@link Bvlc6Message} ever grows a new type.
     */
    private static Vmac sourceVmacOf(final Bvlc6Message message) {
        return switch (message) {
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

    /** This node's own VMAC, for subclasses that route or forward traffic. */
    protected final Vmac localVmac() {
        return localVmac;
    }

    /** The {@link Address} a remote device with the given VMAC is reached at. */
    protected final Address addressForSource(final Vmac vmac) {
        return addressFor(vmac);
    }

    /** Builds the native {@link Address} for a given source/local VMAC. */
    private Address addressFor(final Vmac vmac) {
        return new Address(networkNumber, new OctetString(vmac.bytes()));
    }

    /** Reconstructs a {@link Vmac} from a 3-byte BACnet MAC address. */
    private static Vmac vmacFromMac(final byte[] mac) {
        if (mac.length != VMAC_LENGTH) {
            throw new BacnetParseException("BACnet/IPv6 MAC address must be 3 bytes, got " + mac.length);
        }
        return new Vmac(mac);
    }

    /** The multicast (broadcast) endpoint on the same port as {@code bindAddress}. */
    private static InetSocketAddress broadcastAddressFor(final InetSocketAddress bindAddress) {
        try {
            return new InetSocketAddress(InetAddress.getByName(MULTICAST_GROUP), bindAddress.getPort());
        } catch (UnknownHostException e) {
            throw new io.raldenia.edge.bacnet.exception.BacnetException(
                    "Unreachable: " + MULTICAST_GROUP + " should always be valid IPv6", e);
        }
    }

    /** An outgoing NPDU datagram queued behind an in-flight Address-Resolution. */
    private record PendingNpdu(byte[] datagram, java.time.Instant queuedAt) {
    }

    /** A foreign-device registration with a remote BBMD. */
    private static final class ForeignDeviceRegistration {
        private final InetSocketAddress bbmdAddress;
        private final int timeToLiveSecs;
        private volatile long renewAtMillis;

        private ForeignDeviceRegistration(final InetSocketAddress bbmdAddress, final int timeToLiveSecs,
                final long renewAtMillis) {
            this.bbmdAddress = bbmdAddress;
            this.timeToLiveSecs = timeToLiveSecs;
            this.renewAtMillis = renewAtMillis;
        }

        private InetSocketAddress bbmdAddress() {
            return bbmdAddress;
        }

        private int timeToLiveSecs() {
            return timeToLiveSecs;
        }

        private long renewAtMillis() {
            return renewAtMillis;
        }

        private void renew() {
            this.renewAtMillis = System.currentTimeMillis() + (timeToLiveSecs * 1000L / 2L);
        }
    }

    /** Fluent builder for {@link Ipv6Network}. */
    public static final class Builder {
        private static final int DEFAULT_PORT = 0xBAC0;

        private InetAddress bindHost;
        private int port = DEFAULT_PORT;
        private int networkNumber;
        private Vmac vmac = new Vmac(0, 0, 1);
        private final Map<Vmac, InetSocketAddress> peers = new ConcurrentHashMap<>();

        private Builder() {
        }

        /** Sets the IPv6 host to bind. */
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

        /** Sets this node's VMAC (default {@code 00:00:01}). */
        public Builder vmac(final Vmac vmac) {
            this.vmac = vmac;
            return this;
        }

        /** Registers a well-known peer's VMAC-to-endpoint mapping. */
        public Builder peer(final Vmac vmac, final InetSocketAddress address) {
            this.peers.put(vmac, address);
            return this;
        }

        /** Builds an unstarted {@link Ipv6Network}. */
        public Ipv6Network build() {
            if (bindHost == null) {
                throw new IllegalStateException("bindAddress must be set");
            }
            return new Ipv6Network(new InetSocketAddress(bindHost, port), networkNumber, vmac, peers);
        }
    }
}
