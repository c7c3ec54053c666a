package io.raldenia.edge.bacnet.transport.ip;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link IpNetwork} that acts as a BACnet Broadcast Management Device (BBMD).
 *
 * <p>The superclass owns the UDP socket and NPDU delivery. This subclass adds the BVLC side: it decodes each datagram ({@link BvlcCodec}),
 * maintains the BDT/FDT, answers BVLC control messages, and floods broadcasts to each BDT peer and each registered foreign device as a
 * {@code Forwarded-NPDU}; a foreign device's broadcast also goes to its own device and, as a {@code Forwarded-NPDU}, to the local
 * subnet.
 *
 * <p>BDT/FDT can be persisted through {@link Persistence}, so a restart keeps them.
 */
public final class BbmdIpNetwork extends IpNetwork {

    private static final Logger log = LoggerFactory.getLogger(BbmdIpNetwork.class);

    /** How often the FDT is swept for expired foreign-device registrations. */
    private static final int SWEEP_INTERVAL_SECONDS = 1;

    /** This BBMD's own endpoint, skipped when flooding to the BDT. */
    private final IpEndpoint selfEndpoint;
    private final Clock clock;

    /** Broadcast Distribution Table: the flood set. Thread-safe. */
    private final List<BdtEntry> broadcastDistributionTable = new CopyOnWriteArrayList<>();
    /** Foreign Device Table keyed by the registrant's endpoint. */
    private final Map<IpEndpoint, ForeignDeviceRegistration> foreignDeviceTable = new ConcurrentHashMap<>();

    private final ScheduledExecutorService sweeper = Executors.newScheduledThreadPool(1);

    private Persistence persistence;
    private String bdtKey;
    private String fdtKey;

    public BbmdIpNetwork(final InetSocketAddress bindAddress, final int networkNumber) {
        this(bindAddress, networkNumber, Clock.systemUTC());
    }

    public BbmdIpNetwork(final InetSocketAddress bindAddress, final int networkNumber, final Clock clock) {
        this(bindAddress, networkNumber, clock, null);
    }

    /** @param broadcastAddress the IPv4 broadcast address for this link, or {@code null} */
    public BbmdIpNetwork(final InetSocketAddress bindAddress, final int networkNumber, final Clock clock, final InetAddress broadcastAddress) {
        super(bindAddress, networkNumber, checkIpv4(broadcastAddress), clock);
        this.selfEndpoint = IpNetwork.endpointFor(bindAddress);
        this.clock = clock;
    }

    private static Inet4Address checkIpv4(final InetAddress broadcastAddress) {
        if (broadcastAddress == null) {
            return null;
        }
        if (broadcastAddress instanceof Inet4Address ipv4) {
            return ipv4;
        }
        throw new IllegalArgumentException("BACnet/IP broadcast address must be IPv4: " + broadcastAddress);
    }

    /**
     * Wire persistence for the BDT/FDT. Call before {@link #start()}, which loads the tables. When unset the tables live in memory only.
     */
    public void setPersistence(final Persistence persistence, final String bdtKey, final String fdtKey) {
        this.persistence = persistence;
        this.bdtKey = bdtKey;
        this.fdtKey = fdtKey;
    }

    @Override
    public void start() {
        super.start();
        loadBdt();
        loadFdt();
        sweeper.scheduleAtFixedRate(this::purgeExpiredForeignDevices, SWEEP_INTERVAL_SECONDS, SWEEP_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        sweeper.shutdownNow();
        super.stop();
    }

    /** A snapshot of the current Broadcast Distribution Table. */
    public List<BdtEntry> broadcastDistributionTable() {
        return List.copyOf(broadcastDistributionTable);
    }

    /** Add a BDT entry (replacing any existing entry for the same endpoint) and persist the table. */
    public void addOrUpdateBdtEntry(final BdtEntry entry) {
        Objects.requireNonNull(entry, "entry");
        broadcastDistributionTable.removeIf(e -> e.endpoint().equals(entry.endpoint()));
        broadcastDistributionTable.add(entry);
        saveBdt();
    }

    /**
     * Delete the BDT entry for {@code endpoint} and persist the table.
     *
     * @return {@code true} when an entry was removed
     */
    public boolean removeBdtEntry(final IpEndpoint endpoint) {
        Objects.requireNonNull(endpoint, "endpoint");
        final boolean removed = broadcastDistributionTable.removeIf(e -> e.endpoint().equals(endpoint));
        if (removed) {
            saveBdt();
        }
        return removed;
    }

    /** Remove every BDT entry (clearing its flood set) and persist the now-empty table. */
    public void clearBroadcastDistributionTable() {
        broadcastDistributionTable.clear();
        saveBdt();
    }

    /** A snapshot of the endpoints currently registered as foreign devices. */
    public List<IpEndpoint> registeredForeignDevices() {
        return List.copyOf(foreignDeviceTable.keySet());
    }

    /** A snapshot of the current Foreign Device Table with each entry's remaining registration lifetime. */
    public List<FdtEntry> foreignDeviceTable() {
        return currentForeignDeviceTableEntries();
    }

    @Override
    protected void handleDatagram(final InetSocketAddress from, final byte[] datagram, final int offset, final int length) {
        final BvlcMessage message;
        try {
            message = BvlcCodec.decode(datagram, offset, length);
        } catch (BacnetParseException e) {
            log.warn("Discarding malformed BACnet/IP datagram from {}: {}", from, e.getMessage());
            return;
        }
        final IpEndpoint fromEndpoint = IpNetwork.endpointFor(from);
        switch (message) {
            case BvlcMessage.OriginalUnicastNpdu m -> deliverNpdu(addressFor(from), m.npdu());
            case BvlcMessage.OriginalBroadcastNpdu m -> {
                deliverNpdu(addressFor(from), m.npdu(), true);
                distributeBroadcast(fromEndpoint, m.npdu(), null);
            }
            case BvlcMessage.ForwardedNpdu m -> {
                // Its own re-broadcast of a foreign device's NPDU, heard on the wildcard, was delivered already.
                if (!isSelfSource(addressFor(from))) {
                    deliverNpdu(addressFor(IpNetwork.inetAddressFor(m.originatingAddress())), m.npdu(), true);
                    // A peer BBMD's broadcast is relayed on to each registered foreign device.
                    if (broadcastDistributionTable.stream().anyMatch(e -> e.endpoint().equals(fromEndpoint))) {
                        final byte[] forwardedDatagram = BvlcCodec.encode(m);
                        for (IpEndpoint foreignDevice : foreignDeviceTable.keySet()) {
                            sendRawDatagram(IpNetwork.inetAddressFor(foreignDevice), forwardedDatagram);
                        }
                    }
                }
            }
            case BvlcMessage.WriteBroadcastDistributionTable m -> {
                broadcastDistributionTable.clear();
                broadcastDistributionTable.addAll(m.entries());
                saveBdt();
                sendRawDatagram(from, BvlcCodec.encode(new BvlcMessage.BvlcResult(0)));
            }
            case BvlcMessage.ReadBroadcastDistributionTable m ->
                    sendRawDatagram(from, BvlcCodec.encode(new BvlcMessage.ReadBroadcastDistributionTableAck(broadcastDistributionTable())));
            case BvlcMessage.ReadBroadcastDistributionTableAck m -> log.debug("Received unsolicited Read-BDT-Ack from {}", from);
            case BvlcMessage.RegisterForeignDevice m -> registerForeignDevice(from, fromEndpoint, m.timeToLiveSeconds());
            case BvlcMessage.ReadForeignDeviceTable m ->
                    sendRawDatagram(from, BvlcCodec.encode(new BvlcMessage.ReadForeignDeviceTableAck(currentForeignDeviceTableEntries())));
            case BvlcMessage.ReadForeignDeviceTableAck m -> log.debug("Received unsolicited Read-FDT-Ack from {}", from);
            case BvlcMessage.DeleteForeignDeviceTableEntry m -> {
                foreignDeviceTable.remove(m.endpoint());
                saveFdt();
                sendRawDatagram(from, BvlcCodec.encode(new BvlcMessage.BvlcResult(0)));
            }
            case BvlcMessage.DistributeBroadcastToNetwork m -> {
                if (!foreignDeviceTable.containsKey(fromEndpoint)) {
                    sendRawDatagram(from, BvlcCodec.encode(new BvlcMessage.BvlcResult(0x0060)));
                    return;
                }
                // A foreign device's broadcast reaches this BBMD's own device and its local subnet too.
                deliverNpdu(addressFor(from), m.npdu(), true);
                sendRawDatagram(broadcastTarget, BvlcCodec.encode(new BvlcMessage.ForwardedNpdu(fromEndpoint, m.npdu())));
                distributeBroadcast(fromEndpoint, m.npdu(), fromEndpoint);
            }
            // This BBMD has no BACnet/SC tunnel endpoint, so Secure-BVLL is only logged.
            case BvlcMessage.SecureBvll m -> log.debug("Received Secure-BVLL ({} bytes) from {} — no SC tunnel endpoint configured", m.scFrame().length,
                    from);
            case BvlcMessage.BvlcResult m -> this.handleBvlcResult(from, m);
        }
    }

    private void registerForeignDevice(final InetSocketAddress from, final IpEndpoint endpoint, final int timeToLiveSeconds) {
        final Instant expiresAt = clock.instant().plusSeconds(timeToLiveSeconds);
        foreignDeviceTable.put(endpoint, new ForeignDeviceRegistration(timeToLiveSeconds, expiresAt));
        saveFdt();
        log.debug("Registered foreign device {} until {}", endpoint, expiresAt);
        sendRawDatagram(from, BvlcCodec.encode(new BvlcMessage.BvlcResult(0)));
    }

    private void purgeExpiredForeignDevices() {
        final Instant now = clock.instant();
        final boolean removed = foreignDeviceTable.entrySet()
                .removeIf(entry -> !entry.getValue().expiresAt().isAfter(now));
        if (removed) {
            saveFdt();
        }
    }

    /** Build the Read-FDT-Ack view: each entry's {@code Remaining-Time-To-Live} is seconds until its registration expires. */
    private List<FdtEntry> currentForeignDeviceTableEntries() {
        final Instant now = clock.instant();
        final List<FdtEntry> entries = new ArrayList<>();
        foreignDeviceTable.forEach((endpoint, registration) -> {
            final long remaining = Math.max(0L, Duration.between(now, registration.expiresAt()).getSeconds());
            entries.add(new FdtEntry(endpoint, registration.timeToLiveSeconds(), (int) remaining));
        });
        return entries;
    }

    // --- persistence -------------------------------------------------------

    private synchronized void saveBdt() {
        if (persistence == null || bdtKey == null) {
            return;
        }
        final EncodeBuffer buffer = new EncodeBuffer();
        for (BdtEntry entry : broadcastDistributionTable) {
            entry.encode(buffer);
        }
        persistence.save(bdtKey, Persistence.toHex(buffer.toByteArray()));
    }

    private void loadBdt() {
        if (persistence == null || bdtKey == null) {
            return;
        }
        persistence.load(bdtKey).ifPresent(hex -> {
            final DecodeBuffer buffer = DecodeBuffer.wrap(Persistence.fromHex(hex));
            while (buffer.hasRemaining()) {
                broadcastDistributionTable.add(BdtEntry.decode(buffer));
            }
        });
    }

    private synchronized void saveFdt() {
        if (persistence == null || fdtKey == null) {
            return;
        }
        final Instant now = clock.instant();
        final EncodeBuffer buffer = new EncodeBuffer();
        for (final var entry : foreignDeviceTable.entrySet()) {
            final long remaining = Math.max(0L, Duration.between(now, entry.getValue().expiresAt()).getSeconds());
            new FdtEntry(entry.getKey(), entry.getValue().timeToLiveSeconds(), (int) remaining).encode(buffer);
        }
        persistence.save(fdtKey, Persistence.toHex(buffer.toByteArray()));
    }

    private void loadFdt() {
        if (persistence == null || fdtKey == null) {
            return;
        }
        persistence.load(fdtKey).ifPresent(hex -> {
            final DecodeBuffer buffer = DecodeBuffer.wrap(Persistence.fromHex(hex));
            final Instant now = clock.instant();
            while (buffer.hasRemaining()) {
                final FdtEntry entry = FdtEntry.decode(buffer);
                final long remaining = Math.max(0, Math.min(entry.remainingSeconds(), entry.timeToLiveSeconds()));
                final Instant expiresAt = now.plusSeconds(remaining);
                foreignDeviceTable.put(entry.endpoint(), new ForeignDeviceRegistration(entry.timeToLiveSeconds(), expiresAt));
            }
        });
    }

    /**
     * Floods {@code npduBytes} as a {@code Forwarded-NPDU} to every BDT entry except this BBMD and to every registered foreign device.
     *
     * @param originatingEndpoint the originating address presented to flooded recipients
     * @param npduBytes the NPDU to flood
     * @param excludeForeignDevice the foreign device to exclude from the FDT flood (the sender of the broadcast), or
     *                {@code null} to flood to all registered foreign devices
     */
    private void distributeBroadcast(final IpEndpoint originatingEndpoint, final byte[] npduBytes,
                                     final IpEndpoint excludeForeignDevice) {
        final byte[] forwardedDatagram = BvlcCodec.encode(new BvlcMessage.ForwardedNpdu(originatingEndpoint, npduBytes));

        for (BdtEntry entry : broadcastDistributionTable) {
            if (!entry.endpoint().equals(selfEndpoint)) {
                sendRawDatagram(IpNetwork.inetAddressFor(entry.endpoint()), forwardedDatagram);
            }
        }
        for (IpEndpoint foreignDevice : foreignDeviceTable.keySet()) {
            if (!foreignDevice.equals(excludeForeignDevice)) {
                sendRawDatagram(IpNetwork.inetAddressFor(foreignDevice), forwardedDatagram);
            }
        }
    }

    /** A foreign-device registration: the requested lifetime and the absolute expiry instant. */
    private record ForeignDeviceRegistration(int timeToLiveSeconds, Instant expiresAt) {

    }
}
