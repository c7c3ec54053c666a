package io.raldenia.edge.knx.client;

import io.raldenia.edge.common.codec.CodecException;
import io.raldenia.edge.common.concurrent.BackoffPolicy;
import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.common.metrics.EdgeMetrics;
import io.raldenia.edge.knx.KnxException;
import io.raldenia.edge.knx.cemi.Apci;
import io.raldenia.edge.knx.cemi.CemiFrame;
import io.raldenia.edge.knx.cemi.GroupAddress;
import io.raldenia.edge.knx.cemi.IndividualAddress;
import io.raldenia.edge.knx.codec.ConnectRequest;
import io.raldenia.edge.knx.codec.ConnectResponse;
import io.raldenia.edge.knx.codec.ConnectionStateRequest;
import io.raldenia.edge.knx.codec.ConnectionStateResponse;
import io.raldenia.edge.knx.codec.DescriptionRequest;
import io.raldenia.edge.knx.codec.DescriptionResponse;
import io.raldenia.edge.knx.codec.DisconnectRequest;
import io.raldenia.edge.knx.codec.DisconnectResponse;
import io.raldenia.edge.knx.codec.Hpai;
import io.raldenia.edge.knx.codec.KnxCodec;
import io.raldenia.edge.knx.codec.KnxPacket;
import io.raldenia.edge.knx.codec.RoutingIndication;
import io.raldenia.edge.knx.codec.SearchRequest;
import io.raldenia.edge.knx.codec.SearchResponse;
import io.raldenia.edge.knx.codec.TunnellingAck;
import io.raldenia.edge.knx.codec.TunnellingRequest;
import io.raldenia.edge.knx.dpt.DptCodec;
import io.raldenia.edge.knx.dpt.DptType;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete non-blocking KNXnet/IP tunneling client implementing {@link KnxGroupClient}.
 *
 * <p>Establishes a KNX tunnel to an IP to KNX/EIB gateway over the connectionless
 * UDP transport.  All I/O is driven from a dedicated receive loop running on the I/O
 * executor; no blocking waits are held on caller threads because every public operation
 * returns a {@link CompletableFuture}.
 *
 * <h3>NAT-aware HPAI advertising</h3>
 * HPAI endpoints encode an IPv4+port pair so the gateway knows where to send
 * TUNNELLING_ACK / CONNECT_RES frames.  When {@code natAware=true} (the default) the client
 * always advertises route-back (0.0.0.0:0) in the CONNECT_REQ Control HPAI and Data HPAI;
 * this is required when the client runs behind a Docker bridge or NAT.  When
 * {@code natAware=false} and a concrete local address was bound, that pinned address is
 * advertised instead.
 *
 * <h3>Backoff &amp; reconnect</h3>
 * On unexpected connection loss (failed heartbeat or a DISCONNECT_REQ from the gateway), the
 * client schedules a reconnect per {@link KnxClientConfig#backoffPolicy()} via the
 * {@link ScheduledExecutorService}.  No {@link Thread#sleep} is used on any caller or receive
 * thread.
 *
 * <h3>Read-loop back-pressure</h3>
 * Tunnelled frames arrive on the single receive loop.  Inbound {@code GroupValueResponse}
 * frames are routed to pending futures O(1) under a short critical section; listener fan-out
 * runs on {@link #ioExecutor} so a slow subscriber cannot stall the socket.  The number of
 * pending group reads is bounded by {@code maxPendingReads}.
 *
 * <p>Package-private {@link #connectBlocking} offers a blocking connect on top of this
 * non-blocking engine.  Public callers should prefer {@link #connectAsync(KnxClientConfig)}.
 */
public final class KnxClient implements KnxGroupClient, Closeable {

    private static final Logger log = LoggerFactory.getLogger(KnxClient.class);

    /** Maximum group payload that fits in the compact 6-bit data field. */
    private static final int MAX_COMPACT = 0x3F;

    /** Maximum payload bytes allowed in a C-EMI frame. */
    private static final int MAX_ASDU_BYTES = 254;

    // I/O resources
    private final KnxClientConfig config;
    private final InetSocketAddress localBind;
    private final boolean natAware;
    private final int maxPendingReads;
    private final DatagramSocket socket;
    /** Executor for the receive loop and listener fan-out dispatch. */
    private final ExecutorService ioExecutor;
    /** Scheduler for request deadlines, ACK retries, heartbeats, and reconnect timers. */
    private final ScheduledExecutorService scheduler;

    // Single state lock guarding every cross-field invariant.
    private final ReentrantLock stateLock = new ReentrantLock();

    // Protocol state
    // Lock-free map of TUNNELLING_REQ frames waiting for their TUNNELLING_ACK, keyed by
    // sequence counter; entries are inserted/removed on caller, timer and IO threads.
    private final ConcurrentMap<Integer, PendingTunnelTx> pendingTunnelAcks =
            new ConcurrentHashMap<>();


    /** At most one pending group-value read per group address (guarded by stateLock). */
    private final Map<GroupAddress, PendingRead> pendingGroupReads = new HashMap<>();

    // Subscription routing fields (guarded by stateLock, values snapshotted before dispatch)
    private final Map<GroupAddress, List<Subscription>> groupListeners = new HashMap<>();
    private final List<Subscription> globalListeners = new ArrayList<>();

    /**
     * Both sequence counters hold values 0..255.
     */
    private final AtomicInteger txSequence = new AtomicInteger(0);
    private final AtomicInteger expectedRxSequence = new AtomicInteger(0);
    private volatile CompletableFuture<ConnectResponse> pendingConnect;
    private volatile CompletableFuture<ConnectionStateResponse> pendingHeartbeat;
    private volatile ScheduledFuture<?> heartbeatTask;
    private volatile InetSocketAddress dataEndpoint;
    /**
     * The value is -1 until the first successful CONNECT_RES; close() only sends DISCONNECT_REQ
     * for values >= 0.
     */
    private volatile int channelId = -1;
    private volatile @org.jspecify.annotations.Nullable IndividualAddress assignedAddress;
    private volatile boolean connected;
    private volatile boolean closed;

    // Inner types

    /**
     * Represents a single pending {@code GroupValueRead} operation.
     *
     * <p>At most one {@link PendingRead} exists per group address at any time (enforced by
     * {@link #readGroupValueAsync}).
     */
    private static final class PendingRead {
        private final CompletableFuture<byte[]> future = new CompletableFuture<>();
        /** Deadline timer; guarded by {@link #stateLock}. */
        private @org.jspecify.annotations.Nullable ScheduledFuture<?> deadline;
    }

    /**
     * A registered group-address or catch-all listener subscription.
     *
     * <p>Registered via {@link #subscribe} or {@link #subscribeAll}.  The {@link #active}
     * flag is set to {@code false} atomically in {@link #unregisterSubscription}; dispatch
     * paths snapshot subscriptions under {@link #stateLock} and re-check {@link #active}
     * before invoking the listener, so a subscription removed after the snapshot is skipped.
     */
    private static final class Subscription {
        private final Consumer<CemiFrame> listener;
        private final AtomicBoolean active = new AtomicBoolean(true);

        Subscription(final Consumer<CemiFrame> listener) {
            this.listener = listener;
        }
    }

    /**
     * Tunnel request waiting for an ACK from the gateway.  A per-request
     * {@link ScheduledFuture} (created with {@code schedule(…, config.requestTimeout())}) fires
     * {@link #onTunnelTimeout} when the ACK does not arrive within the configured window.
     * Each retry re-schedules a new timer; {@link #handleInbound} cancels the current timer
     * before completing the future on receipt of the ACK.
     */
    private static final class PendingTunnelTx {
        /** Request frame kept for resending on retry. */
        private final TunnellingRequest request;
        private final CompletableFuture<Void> future;
        /** Remaining resend attempts; decremented by {@link #onTunnelTimeout}. */
        private int retriesLeft;
        /** Per-request timeout timer; replaced on each retry; cancelled by {@link #handleInbound}. */
        private volatile @org.jspecify.annotations.Nullable ScheduledFuture<?> timeoutFuture;

        private PendingTunnelTx(final TunnellingRequest request,
                                final CompletableFuture<Void> future,
                                final int retriesLeft) {
            this.request = request;
            this.future = future;
            this.retriesLeft = retriesLeft;
        }
    }

    // Constructor

    private KnxClient(
            final KnxClientConfig config,
            final InetSocketAddress localBind,
            final boolean natAware,
            final int maxPendingReads,
            final ExecutorService ioExecutor,
            final ScheduledExecutorService scheduler) throws SocketException {
        this.config = Objects.requireNonNull(config, "config must not be null");
        this.localBind = localBind;
        this.natAware = natAware;
        this.maxPendingReads = maxPendingReads;
        this.ioExecutor = Objects.requireNonNull(ioExecutor, "ioExecutor must not be null");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler must not be null");

        // A given local bind takes precedence over config.localPort().
        this.socket = localBind != null
                ? new DatagramSocket(localBind)
                : new DatagramSocket(config.localPort());

        // Until the gateway tells us where its data endpoint is, send both control and
        // data traffic to the advertised router address.
        this.dataEndpoint = config.routerAddress();
        this.assignedAddress = config.sourceAddress();

        // The receive loop starts before the handshake so it can receive the CONNECT_RES.
        this.ioExecutor.submit(this::receiveLoop);
    }

    // Static factories

    /**
     * Opens a UDP socket, sends a non-blocking CONNECT_REQ to {@code router}, and returns
     * a future that completes when the KNX tunnel is established.
     *
     * @param router KNX gateway/router address; must not be {@code null}
     * @return future resolving to the connected client
     */
    public static CompletableFuture<KnxClient> connectAsync(final InetSocketAddress router) {
        return connectAsync(KnxClientConfig.of(router));
    }

    /**
     * Opens a UDP socket, sends a non-blocking CONNECT_REQ, and returns a future that
     * completes when the tunnel is established (CONNECT_RES received with status 0).
     *
     * <p>The virtual-thread executor that drives the receive loop is created here and owned
     * by this instance; {@link #close()} shuts it down.
     *
     * @param config client configuration; must not be {@code null}
     * @return future resolving to the connected client
     */
    public static CompletableFuture<KnxClient> connectAsync(final KnxClientConfig config) {
        final KnxClient client;
        try {
            // No local bind, NAT-aware route-back HPAI, and at most 64 pending reads.
            client = new KnxClient(config, null, true, 64,
                    EdgeExecutors.newVirtualThreadPerTaskExecutor("knx-io"),
                    EdgeExecutors.newDaemonScheduler("knx-timer"));
        } catch (SocketException e) {
            return CompletableFuture.failedFuture(
                    new KnxException("Failed to bind KNX UDP socket", e));
        }
        // On failure the client is closed, releasing its socket and executors. The error still
        // propagates through thenApply.
        return client.establishTunnelAsync()
                .whenComplete((resp, err) -> {
                    if (err != null) {
                        client.close();
                    }
                })
                .thenApply(resp -> client);
    }

    /**
     * Blocking connect.  Rethrows the failure of the tunnel handshake, including the
     * {@link TimeoutException} when it does not complete within
     * {@link KnxConnectionConfig#connectTimeout()}; the client is closed in that case.
     *
     * <p>The supplied {@code ioExecutor} and {@code timers} are shut down by {@link #close()}.
     */
    static KnxClient connectBlocking(
            final KnxConnectionConfig connConfig,
            final ExecutorService ioExecutor,
            final ScheduledExecutorService timers) throws Exception {
        // A 0.0.0 source address is kept only until the gateway assigns a non-zero address in
        // CONNECT_RES.
        final var cfg = new KnxClientConfig(
                connConfig.routerAddress(),
                connConfig.localAddress() != null ? connConfig.localAddress().getPort() : 0,
                new IndividualAddress(0, 0, 0),
                connConfig.responseTimeout(),
                Duration.ofSeconds(60),
                2,
                BackoffPolicy.DEFAULT);
        final var client = new KnxClient(cfg, connConfig.localAddress(), connConfig.natAware(),
                connConfig.maxPendingReads(), ioExecutor, timers);
        try {
            // The timeout covers only the handshake. On expiry get throws TimeoutException and the
            // client is closed below.
            client.establishTunnelAsync().get(
                    connConfig.connectTimeout().toMillis(), TimeUnit.MILLISECONDS);
            return client;
        } catch (Exception e) {
            client.close();
            // The interrupt flag is restored before rethrowing.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw e;
        }
    }

    /**
     * Sends a {@code SEARCH_REQ} (unicast or multicast per {@code target}) and returns a future
     * that completes with the responses received before {@code timeout} elapses.
     *
     * <p>For multicast targets every multicast-capable, non-loopback IPv4 address is bound
     * separately so gateways on any subnet can respond, and every {@code SEARCH_RES} is
     * collected.  For unicast targets a single ephemeral-port socket is opened, a
     * {@code DESCRIPTION_REQ} is sent as well, and the first matching response is returned.
     *
     * @param target  network target to probe; must not be {@code null}
     * @param timeout how long to listen for responses; must not be {@code null}
     * @return future resolving to an ordered list of captured {@link SearchResponse} frames
     */
    public static CompletableFuture<List<SearchResponse>> discoverAsync(
            final InetSocketAddress target, final Duration timeout) {
        Objects.requireNonNull(target, "target must not be null");
        Objects.requireNonNull(timeout, "timeout must not be null");
        final var exec = discoverExecutor();
        return CompletableFuture
                .supplyAsync(() -> performUdpDiscovery(target, timeout), exec)
                .whenComplete((ok, err) -> exec.shutdown());
    }

    /** Opens sockets, sends the search request(s), waits for responses, closes sockets. */
    static List<SearchResponse> performUdpDiscovery(
            final InetSocketAddress target, final Duration timeout) {
        // An unresolved target has no address and is treated as unicast.
        final boolean multicast = target.getAddress() != null
                && target.getAddress().isMulticastAddress();
        final List<SearchResponse> responses = new ArrayList<>();

        if (multicast) {
            final List<DatagramSocket> sockets = openSearchSockets();
            try {
                final byte[] reqBytes = new SearchRequest(Hpai.nat()).encode();
                for (final var sock : sockets) {
                    try {
                        // Each socket blocks for at most 50 ms, so one pass over N sockets takes
                        // up to N × 50 ms. The deadline is checked before every receive, so the
                        // overrun is at most one slice.
                        sock.setSoTimeout(50); // 50 ms poll slice so the loop exits promptly
                        sock.send(new DatagramPacket(reqBytes, reqBytes.length, target));
                    } catch (IOException e) {
                        log.debug("Failed to send KNX SEARCH_REQ on {}: {}",
                                sock.getLocalAddress(), e.getMessage());
                    }
                }
                final long deadlineNanos = System.nanoTime() + timeout.toNanos();
                final byte[] buf = new byte[512];
                outer:
                while (System.nanoTime() < deadlineNanos && !Thread.currentThread().isInterrupted()) {
                    for (final var sock : sockets) {
                        if (System.nanoTime() >= deadlineNanos || Thread.currentThread().isInterrupted()) {
                            break outer;
                        }
                        try {
                            final var pkt = new DatagramPacket(buf, buf.length);
                            sock.receive(pkt);
                            final var peer = new InetSocketAddress(pkt.getAddress(), pkt.getPort());
                            final byte[] frame = Arrays.copyOf(pkt.getData(), pkt.getLength());
                            final KnxPacket decoded = KnxCodec.decode(frame);
                            if (decoded instanceof SearchResponse sr) {
                                // Every SEARCH_RES is kept; the same gateway answering on several
                                // interfaces appears several times.
                                responses.add(resolveRouteBack(sr, peer));
                            }
                        } catch (java.net.SocketTimeoutException ignored) {
                            // 50 ms poll slice expired on this socket; try the next one.
                        } catch (CodecException | IllegalArgumentException e) {
                            log.debug("Ignoring malformed packet during KNX search: {}", e.getMessage());
                        } catch (IOException e) {
                            log.debug("Socket receive error during KNX search: {}", e.getMessage());
                        }
                    }
                }
            } finally {
                for (final var sock : sockets) {
                    sock.close();
                }
            }
            return List.copyOf(responses);
        }

        // Unicast: send SEARCH_REQ and DESCRIPTION_REQ, wait for first DESCRIPTION_RES or SEARCH_RES.
        try (var searchSocket = new DatagramSocket(0)) {
            // The poll slice is the timeout clamped to 50..200 ms: a 1 s timeout gives 200 ms, and
            // 20 ms gives 50 ms.
            searchSocket.setSoTimeout((int) Math.max(50, Math.min(timeout.toMillis(), 200)));
            final byte[] descBytes = new DescriptionRequest(Hpai.nat()).encode();
            final byte[] searchBytes = new SearchRequest(Hpai.nat()).encode();
            // Both requests are sent, and the first DESCRIPTION_RES or SEARCH_RES ends the wait.
            searchSocket.send(new DatagramPacket(descBytes, descBytes.length, target));
            searchSocket.send(new DatagramPacket(searchBytes, searchBytes.length, target));

            final long deadlineNanos = System.nanoTime() + timeout.toNanos();
            final byte[] buf = new byte[512];
            while (System.nanoTime() < deadlineNanos) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    final var pkt = new DatagramPacket(buf, buf.length);
                    searchSocket.receive(pkt);
                    final var peer = new InetSocketAddress(pkt.getAddress(), pkt.getPort());

                    // The sender must match the target in both address and port.
                    if (!peer.equals(target)) {
                        throw new IllegalArgumentException(
                                "discovery response arrived from " + peer + " - does not match target " + target);
                    }

                    final byte[] frame = Arrays.copyOf(pkt.getData(), pkt.getLength());
                    final KnxPacket decoded = KnxCodec.decode(frame);
                    if (decoded instanceof DescriptionResponse dr) {
                        // A DESCRIPTION_RES is reported as a SearchResponse whose control endpoint
                        // is the probed target.
                        responses.add(new SearchResponse(Hpai.udp(target), dr.deviceAddress(),
                                dr.friendlyName(), dr.macAddress()));
                        break;
                    } else if (decoded instanceof SearchResponse sr) {
                        responses.add(resolveRouteBack(sr, peer));
                        break;
                    }
                } catch (java.net.SocketTimeoutException e) {
                    // continue waiting until timeout expires
                } catch (CodecException | IllegalArgumentException e) {
                    log.debug("Ignoring malformed packet during unicast KNX discovery: {}",
                            e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new KnxException("KNX unicast discovery failed", e);
        }
        return List.copyOf(responses);
    }

    /**
     * Resolves the HPAI advertised in {@code sr} to a concrete {@link InetSocketAddress}.
     *
     * <p>If the HPAI has route-back (wildcard), {@code peer} is returned.  If the HPAI carries a
     * concrete IPv4 address, it is used unless {@code peer} is a site-local address while the
     * advertised address is neither site-local nor loopback; in that case
     * {@code peer.ip:advertisedPort} is used (or the peer port when no port was advertised).
     *
     * @param sr   the discovery response to resolve
     * @param peer the actual sender of the UDP datagram
     * @return a new {@link SearchResponse} with the resolved control endpoint
     */
    static SearchResponse resolveRouteBack(final SearchResponse sr, final InetSocketAddress peer) {
        final var advertised = sr.controlEndpoint();
        // Only the IPv4/UDP host protocol code 0x01 is accepted.
        if (advertised.protocolCode() != 0x01) {
            throw new IllegalArgumentException(
                    "unsupported HPAI host protocol " + advertised.protocolCode() + " - only IPv4/UDP");
        }

        final InetSocketAddress endpoint;
        if (advertised.isRouteBack()) {
            endpoint = peer;
        } else {
            final var advSock = advertised.toSocketAddress();
            final var advAddr = advSock.getAddress();
            final var peerAddr = peer != null ? peer.getAddress() : null;
            // Example: a site-local peer advertising a public address on port 3671 resolves to the
            // peer's IP with port 3671. If the advertised port is 0, the peer's own port is used.
            if (peerAddr != null
                    && peerAddr.isSiteLocalAddress()
                    && advAddr != null
                    && !advAddr.isSiteLocalAddress()
                    && !advAddr.isLoopbackAddress()) {
                // Peer is on the local network but advertises a non-local address;
                // substitute the peer IP with the advertised port.
                endpoint = new InetSocketAddress(peerAddr,
                        advertised.port() > 0 ? advertised.port() : peer.getPort());
            } else {
                endpoint = advSock;
            }
        }

        // Round-trip through KnxConnectionConfig to validate the resolved address.
        final var validated = Hpai.udp(KnxConnectionConfig.of(endpoint).routerAddress());
        return new SearchResponse(validated, sr.deviceAddress(), sr.friendlyName(), sr.macAddress());
    }

    /** Creates one UDP socket per IPv4 address on every up, multicast-capable interface, skipping loopback. */
    private static List<DatagramSocket> openSearchSockets() {
        final List<DatagramSocket> sockets = new ArrayList<>();
        try {
            final var ifaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                final var nif = ifaces.nextElement();
                try {
                    if (!nif.isUp() || !nif.supportsMulticast()) {
                        continue;
                    }
                    final var addrs = nif.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        final var addr = addrs.nextElement();
                        if (!(addr instanceof Inet4Address)
                                || addr.isLoopbackAddress()) {
                            continue;
                        }
                        try {
                            // Each socket binds one local IPv4 address on an ephemeral port.
                            // setNetworkInterface selects the interface used for outgoing
                            // multicast.
                            final var ms = new MulticastSocket(new InetSocketAddress(addr, 0));
                            ms.setNetworkInterface(nif);
                            sockets.add(ms);
                        } catch (IOException e) {
                            // address could not be bound - skip it
                        }
                    }
                } catch (java.net.SocketException e) {
                    // skip interface that isn't queryable
                }
            }
        } catch (java.net.SocketException e) {
            // no interfaces visible; fall back to a plain ephemeral socket
        }
        // With no usable interface address, one wildcard socket is used so the request is still
        // sent.
        if (sockets.isEmpty()) {
            try {
                sockets.add(new DatagramSocket(0));
            } catch (java.net.SocketException e) {
                throw new KnxException("Unable to bind UDP socket for KNX search", e);
            }
        }
        return sockets;
    }

    /**
     * Creates the per-call virtual-thread executor used by {@link #discoverAsync}; it is shut
     * down once discovery completes.
     */
    @SuppressWarnings("EdgeExecutorForbidden")
    private static ExecutorService discoverExecutor() {
        return EdgeExecutors.newVirtualThreadPerTaskExecutor("knx-discover");
    }

    // KnxGroupClient implementation

    @Override
    public boolean isConnected() {
        return connected && !closed;
    }

    /** Returns the KNX channel id assigned by the gateway, or {@code -1} when not connected. */
    public int channelId() {
        return channelId;
    }

    /**
     * Returns the individual address the gateway assigned to this client (from CONNECT_RES CRD)
     * or the {@link KnxClientConfig#sourceAddress} provided at construction, or {@code null}
     * when the gateway did not assign an address and none was configured.
     *
     * @return the assigned or configured individual address, or {@code null}
     */
    public @org.jspecify.annotations.Nullable IndividualAddress assignedAddress() {
        return assignedAddress;
    }

    /**
     * Returns the local UDP port this client bound to.  Useful only for diagnostics or tests;
     * callers should generally not need this value.
     *
     * @return the local UDP port
     */
    public int localPort() {
        return socket.getLocalPort();
    }

    @Override
    public CompletableFuture<byte[]> readGroupValueAsync(final GroupAddress groupAddress) {
        checkGroupAddress(groupAddress);
        final var op = new PendingRead();
            // Admission is decided under the lock, but the failure is completed after unlocking,
            // so dependent callbacks never run while stateLock is held.
            RuntimeException failure = null;
            stateLock.lock();
            try {
                if (!isConnected()) {
                    failure = new KnxException("KnxClient is not connected");
                } else if (pendingGroupReads.containsKey(groupAddress)) {
                    failure = new KnxException("A GroupValueRead is already pending for " + groupAddress);
                } else if (pendingGroupReads.size() >= maxPendingReads) {
                    failure = new KnxException("maxPendingReads exceeded: " + maxPendingReads);
                } else {
                    pendingGroupReads.put(groupAddress, op);
                }
            } finally {
                stateLock.unlock();
            }
            if (failure != null) {
                op.future.completeExceptionally(failure);
                return op.future;
            }
            // Every completion path (response, timeout, send failure, close) runs this cleanup.
            // The two-argument remove deletes the map entry only if it still belongs to this
            // operation.
            op.future.whenComplete((val, err) -> {
                stateLock.lock();
                ScheduledFuture<?> deadline;
                try {
                    pendingGroupReads.remove(groupAddress, op);
                    deadline = op.deadline;
                    op.deadline = null;
                } finally {
                    stateLock.unlock();
                }
                if (deadline != null) {
                    deadline.cancel(false);
                }
            });
        try {
            // The deadline is scheduled outside the lock and attached afterwards under it.
            final var dl = scheduler.schedule(() -> {
                op.future.completeExceptionally(
                        new TimeoutException("GroupValueRead timed out for " + groupAddress));
            }, config.requestTimeout().toMillis(), TimeUnit.MILLISECONDS);
            stateLock.lock();
            boolean expired;
            try {
                // If the future finished before the deadline was attached, the cleanup above
                // already ran and saw no deadline, so the timer must be cancelled here.
                // completeExceptionally is a no-op when a value already arrived.
                expired = op.future.isDone() || closed;
                if (!expired) {
                    op.deadline = dl;
                }
            } finally {
                stateLock.unlock();
            }
            if (expired) {
                dl.cancel(false);
                op.future.completeExceptionally(new KnxException("KnxClient closed"));
                return op.future;
            }
        } catch (RuntimeException e) {
            op.future.completeExceptionally(e);
            return op.future;
        }
        // The read is sent only after the map entry and deadline exist, so a fast
        // GroupValueResponse finds its future. The value itself arrives through dispatchCemi, not
        // through the tunnel ACK.
        final var readFrame = CemiFrame.groupValueRead(assignedAddress, groupAddress);
        sendTunnellingCemiAsync(readFrame).whenComplete((ok, err) -> {
            // Only a send failure is propagated here; a successful send does not complete the
            // read.
            if (err != null) {
                op.future.completeExceptionally(err);
            }
        });
        return op.future;
    }

    @Override
    public CompletableFuture<Object> readGroupValueAsync(
            final GroupAddress groupAddress, final DptType dpt) {
        Objects.requireNonNull(dpt, "dpt must not be null");
        return readGroupValueAsync(groupAddress)
                .thenApply(bytes -> DptCodec.decode(dpt, bytes));
    }

    @Override
    public CompletableFuture<Void> writeGroupValueAsync(
            final GroupAddress groupAddress, final DptType dpt, final Object value) {
        checkGroupAddress(groupAddress);
        Objects.requireNonNull(dpt, "dpt must not be null");
        final byte[] encoded = DptCodec.encode(dpt, value);
        return writeGroupValueRawAsync(groupAddress, encoded, dpt.isSmallPayload());
    }

    @Override
    public CompletableFuture<Void> writeGroupValueRawAsync(
            final GroupAddress groupAddress, final byte[] data, final boolean smallPayload) {
        checkGroupAddress(groupAddress);
        Objects.requireNonNull(data, "data must not be null");
        if (data.length == 0 || data.length > MAX_ASDU_BYTES) {
            throw new IllegalArgumentException(
                    "write payload must contain 1.." + MAX_ASDU_BYTES + " bytes");
        }
        // A compact write must be exactly one byte in 0..0x3F: 0x3F is accepted and 0x40 is
        // rejected.
        if (smallPayload && (data.length != 1 || (data[0] & 0xFF) > MAX_COMPACT)) {
            throw new IllegalArgumentException(
                    "compact write requires exactly one byte with value 0.." + MAX_COMPACT
                            + ", got " + data.length + " byte(s)");
        }
        // Arguments are validated before the connection check, so bad input throws even while
        // disconnected. The copy keeps later caller edits out of the queued frame.
        final byte[] cloned = data.clone();
        if (!isConnected()) {
            return CompletableFuture.failedFuture(new KnxException("KnxClient is not connected"));
        }
        // 17 = cEMI L_Data.req message code
        final var frame = CemiFrame.groupValueWrite(
                17,
                assignedAddress,
                groupAddress, cloned, smallPayload);
        return sendTunnellingCemiAsync(frame);
    }

    /**
     * Sends a {@code CONNECTIONSTATE_REQ} heartbeat and returns a future completing with the
     * gateway's {@link ConnectionStateResponse}.
     *
     * @return future completing on heartbeat ack, or failing if no ack arrives within
     *         {@link KnxClientConfig#requestTimeout()}
     */
    public CompletableFuture<ConnectionStateResponse> checkConnectionStateAsync() {
        requireConnected();
        final var future = new CompletableFuture<ConnectionStateResponse>();
        // Only the most recent heartbeat future is tracked.
        pendingHeartbeat = future;
        final var req = new ConnectionStateRequest(channelId, 0, localHpai());
        try {
            sendControlPacket(req);
        } catch (IOException e) {
            pendingHeartbeat = null;
            future.completeExceptionally(new KnxException("Failed to send CONNECTIONSTATE_REQ", e));
            return future;
        }
        scheduler.schedule(() -> {
            // The identity check makes the timer a no-op once a response arrived or a newer
            // heartbeat replaced this one.
            if (pendingHeartbeat == future) {
                pendingHeartbeat = null;
                future.completeExceptionally(new KnxException("CONNECTIONSTATE_REQ timed out"));
            }
        }, config.requestTimeout().toMillis(), TimeUnit.MILLISECONDS);
        return future;
    }

    @Override
    public AutoCloseable subscribe(final GroupAddress groupAddress,
                                   final Consumer<CemiFrame> listener) {
        checkGroupAddress(groupAddress);
        return registerSubscription(groupAddress, listener);
    }

    @Override
    public AutoCloseable subscribeAll(final Consumer<CemiFrame> listener) {
        return registerSubscription(null, listener);
    }

    private AutoCloseable registerSubscription(
            final @org.jspecify.annotations.Nullable GroupAddress address, final Consumer<CemiFrame> listener) {
        final var sub = new Subscription(Objects.requireNonNull(listener, "listener must not be null"));
        stateLock.lock();
        try {
            // Subscribing requires a live tunnel; the check and the insertion happen under the
            // same lock as close().
            if (!isConnected()) {
                throw new IllegalStateException("KnxClient is not connected");
            }
            if (address == null) {
                globalListeners.add(sub);
            } else {
                groupListeners.computeIfAbsent(address, k -> new ArrayList<>()).add(sub);
            }
        } finally {
            stateLock.unlock();
        }
        return () -> unregisterSubscription(address, sub);
    }

    private void unregisterSubscription(
            final @org.jspecify.annotations.Nullable GroupAddress address, final Subscription sub) {
        // The flag flips before the list removal, so dispatch tasks already queued skip this
        // listener. A second close() returns here.
        if (!sub.active.compareAndSet(true, false)) {
            return; // idempotent close()
        }
        stateLock.lock();
        try {
            if (address == null) {
                globalListeners.remove(sub);
            } else {
                final var list = groupListeners.get(address);
                if (list != null) {
                    list.remove(sub);
                    // Empty lists are dropped so groupListeners holds only addresses with
                    // subscribers.
                    if (list.isEmpty()) {
                        groupListeners.remove(address);
                    }
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    // Helpers

    private static void checkGroupAddress(final GroupAddress ga) {
        Objects.requireNonNull(ga, "groupAddress must not be null");
        if (ga.toRaw() == 0) {
            throw new IllegalArgumentException("broadcast GA 0/0/0 is not a valid client target");
        }
    }

    /**
     * Returns the HPAI to advertise for the local end of the tunnel.
     *
     * <p>When {@code natAware} is true (default) or when no concrete local address was
     * requested, route-back is always emitted (0.0.0.0:0); this is required when the
     * client runs behind a Docker bridge or NAT where the actual reachable address is
     * unknown.  When {@code natAware=false} and a concrete address was configured, that
     * address is advertised instead.
     */
    private Hpai localHpai() {
        // A concrete address is advertised only when natAware is false and a non-wildcard bind
        // address was given. The port comes from the socket because the requested bind port may be
        // 0.
        if (!natAware && localBind != null
                && localBind.getAddress() != null
                && !localBind.getAddress().isAnyLocalAddress()) {
            return Hpai.udp(new InetSocketAddress(localBind.getAddress(), socket.getLocalPort()));
        }
        return Hpai.nat();
    }

    private CompletableFuture<ConnectResponse> establishTunnelAsync() {
        final var future = new CompletableFuture<ConnectResponse>();
        pendingConnect = future;

        // The same HPAI is advertised as both control and data endpoint.
        final var ep = localHpai();
        final var req = new ConnectRequest(ep, ep, 2);
        try {
            sendControlPacket(req);
        } catch (IOException e) {
            pendingConnect = null;
            future.completeExceptionally(new KnxException("Failed to send CONNECT_REQ", e));
            return future;
        }

        scheduler.schedule(() -> {
            // Only the connect attempt still pending times out; a CONNECT_RES clears
            // pendingConnect first.
            if (pendingConnect == future) {
                pendingConnect = null;
                future.completeExceptionally(new java.util.concurrent.TimeoutException("KNX CONNECT_REQ timed out"));
            }
        }, config.requestTimeout().toMillis(), TimeUnit.MILLISECONDS);

        return future;
    }

    private CompletableFuture<Void> sendTunnellingCemiAsync(final CemiFrame cemi) {
        // Outbound sequence numbers wrap from 255 to 0. getAndUpdate returns the old value, so the
        // first frame after each CONNECT_RES uses 0, because the counter is reset there.
        final int seq = txSequence.getAndUpdate(prev -> (prev + 1) & 0xFF);
        final var req = new TunnellingRequest(channelId, seq, cemi);

        final var result = new CompletableFuture<Void>();
        final var tx = new PendingTunnelTx(req, result, config.maxRetries());
        // The entry is registered before the timer and the send, so an ACK that arrives at once
        // still finds it. A sequence number reused after 256 sends replaces any older entry under
        // the same key.
        pendingTunnelAcks.put(seq, tx);

        try {
            // The timer is armed before sending. If the send fails, the catch below removes the
            // entry and cancels the timer, so onTunnelTimeout never resends a frame that was never
            // sent.
            tx.timeoutFuture = scheduler.schedule(
                    () -> onTunnelTimeout(seq),
                    config.requestTimeout().toMillis(),
                    TimeUnit.MILLISECONDS);
            sendDataPacket(req);
        } catch (IOException | RuntimeException e) {
            pendingTunnelAcks.remove(seq);
            if (tx.timeoutFuture != null) tx.timeoutFuture.cancel(false);
            result.completeExceptionally(e instanceof IOException
                    ? new KnxException("Failed to send TUNNELLING_REQ", e)
                    : e);
        }
        return result;
    }

    /**
     * Runs on the scheduler. Each firing either resends with a fresh timer or fails the future.
     * With maxRetries 2 there are at most 3 sends, and the failure comes after about 3 ×
     * requestTimeout.
     */
    private void onTunnelTimeout(final int seq) {
        final var tx = pendingTunnelAcks.get(seq);
        // A missing entry means the ACK already arrived or close() cleared the map, so nothing is
        // resent.
        if (tx == null) return;
        if (tx.retriesLeft > 0) {
            tx.retriesLeft--;
            try {
                sendDataPacket(tx.request);
                tx.timeoutFuture = scheduler.schedule(
                        () -> onTunnelTimeout(seq),
                        config.requestTimeout().toMillis(),
                        TimeUnit.MILLISECONDS);
            } catch (IOException | RuntimeException e) {
                pendingTunnelAcks.remove(seq);
                tx.future.completeExceptionally(new KnxException("Retry send failed", e));
            }
        } else {
            pendingTunnelAcks.remove(seq);
            EdgeMetrics.counter("edge.knx.tunnel.timeout");
            tx.future.completeExceptionally(
                    new TimeoutException("TUNNELLING_ACK timed out for sequence " + seq));
        }
    }

    // I/O

    private void receiveLoop() {
        final byte[] buf = new byte[1024];
        while (!closed && !socket.isClosed()) {
            try {
                final var datagram = new DatagramPacket(buf, buf.length);
                socket.receive(datagram);

                final var sender = datagram.getAddress();
                final var curDataEp = dataEndpoint;
                // The sender is accepted by IP alone, either the router address or the current
                // data endpoint; the port is not compared.
                if (!sender.equals(config.routerAddress().getAddress())
                        && (curDataEp == null || !sender.equals(curDataEp.getAddress()))) {
                    log.debug("Dropping KNX packet from unexpected sender {}", sender);
                    continue;
                }

                // The receive buffer is reused, so each frame is copied before decoding.
                final byte[] frame = Arrays.copyOf(datagram.getData(), datagram.getLength());
                final var packet = KnxCodec.decode(frame);
                handleInbound(packet);
            } catch (java.net.SocketException e) {
                if (!closed) {
                    log.debug("KNX socket closed: {}", e.getMessage());
                }
                return;
            } catch (IOException | CodecException e) {
                // Drop malformed frames or transient IO errors and keep listening while the
                // socket is still open so a single bad packet cannot tear down the tunnel.
                log.debug("Dropped malformed KNX frame: {}", e.getMessage());
            }
        }
    }

    // Inbound dispatch

    private void handleInbound(final KnxPacket packet) {
        if (packet instanceof ConnectResponse res) {
            // The waiter is taken and cleared first, so the connect timer's identity check becomes
            // a no-op. A successful CONNECT_RES that arrives after the timeout is still applied,
            // with no one to notify.
            final var waiter = pendingConnect;
            pendingConnect = null;
            if (res.status() == 0x00) {
                // Channel id, address and data endpoint are written before the volatile connected
                // flag. A thread that sees connected == true therefore also sees these values.
                channelId = res.channelId();
                // A zero address from the gateway keeps the configured source address.
                if (res.assignedAddress().toRaw() != 0) {
                    assignedAddress = res.assignedAddress();
                }
                final var serverData = res.dataEndpoint();
                // A route-back data HPAI means data traffic goes to the router address.
                if (serverData != null && !serverData.isRouteBack()) {
                    dataEndpoint = serverData.toSocketAddress();
                } else {
                    dataEndpoint = config.routerAddress();
                }
                connected = true;
                // Both counters restart at 0 for every new tunnel, including reconnects.
                txSequence.set(0);
                expectedRxSequence.set(0);
                // startHeartbeatWatchdog cancels any earlier task, so repeated reconnects do not
                // stack heartbeats.
                startHeartbeatWatchdog();
                if (waiter != null) {
                    waiter.complete(res);
                }
            } else if (waiter != null) {
                waiter.completeExceptionally(new KnxException(
                        "KNX CONNECT_RES failed with status 0x" + Integer.toHexString(res.status())));
            }
        } else if (packet instanceof TunnellingAck ack) {
            // ACKs carrying any other channel id are ignored.
            if (ack.channelId() != channelId) return;
            final var tx = pendingTunnelAcks.remove(ack.sequenceCounter());
            if (tx != null) {
                if (tx.timeoutFuture != null) tx.timeoutFuture.cancel(false);
                if (ack.status() == 0x00) {
                    EdgeMetrics.counter("edge.knx.tunnel.ok");
                    tx.future.complete(null);
                } else {
                    tx.future.completeExceptionally(new KnxException(
                            "TUNNELLING_ACK error status: 0x" + Integer.toHexString(ack.status())));
                }
            }
        } else if (packet instanceof TunnellingRequest req) {
            if (req.channelId() != channelId) return;
            // The sequence counter is compared modulo 256: a frame carrying the expected number is
            // acknowledged and dispatched, and a frame one behind (for example 255 when 0 is
            // expected) is a repeat of the one just delivered, so it is acknowledged again but not
            // dispatched twice. Any other number is dropped without an ACK.
            final int seq = req.sequenceCounter() & 0xFF;
            final int expected = expectedRxSequence.get();
            final int previous = (expected - 1) & 0xFF;
            if (seq == expected) {
                // The expected counter advances before the ACK is sent and the frame is
                // dispatched, so a repeat that arrives during dispatch is treated as the previous
                // sequence.
                expectedRxSequence.set((expected + 1) & 0xFF);
                sendDataQuietly(new TunnellingAck(req.channelId(), seq, 0));
                dispatchCemi(req.cemiFrame());
            } else if (seq == previous) {
                sendDataQuietly(new TunnellingAck(req.channelId(), seq, 0));
            } else {
                log.debug("Ignoring out-of-sequence TUNNELLING_REQ seq={} (expected={})",
                        seq, expected);
            }
        } else if (packet instanceof RoutingIndication routing) {
            dispatchCemi(routing.cemiFrame());
        } else if (packet instanceof ConnectionStateResponse stateRes) {
            final var waiter = pendingHeartbeat;
            pendingHeartbeat = null;
            if (waiter != null) {
                if (stateRes.status() == 0x00) {
                    waiter.complete(stateRes);
                } else {
                    waiter.completeExceptionally(new KnxException(
                            "CONNECTIONSTATE_RES status 0x" + Integer.toHexString(stateRes.status())));
                }
            }
        } else if (packet instanceof DisconnectRequest discReq) {
            // Only a DISCONNECT_REQ for the current channel is answered. The tunnel is then marked
            // down and reconnects start from backoff attempt 0.
            if (discReq.channelId() == channelId) {
                sendControlQuietly(new DisconnectResponse(discReq.channelId(), 0));
                connected = false;
                if (!closed) scheduleReconnect(0);
            }
        }
    }

    // CEMI dispatch

    /**
     * Routes an inbound CEMI frame to the appropriate pending-read future and group-address
     * listeners.
     *
     * <p>Only {@code L_DATA.ind} frames with a group-addressed destination are dispatched.
     * Other message codes and individual-address destinations are silently ignored.
     * Listener fan-out runs on {@link #ioExecutor} so the synchronous receive path is never
     * blocked by a slow subscriber.
     *
     * @param cemi inbound CEMI frame
     */
    private void dispatchCemi(final CemiFrame cemi) {
        // 41 = cEMI L_Data.ind message code
        if (cemi.messageCode() != 41) return;
        // Only forward group-destination frames; individual destinations (BIT 7 of ctrl2 clear) skipped
        if ((cemi.ctrl2() & 0x80) == 0 || cemi.destination() == null
                || cemi.destination().toRaw() == 0) return;

        // The pending read is removed and the listeners are copied under the lock. Both are
        // completed outside it.
        PendingRead completedRead = null;
        List<Subscription> subs;
        stateLock.lock();
        try {
            if (closed) return;
            // Only a GroupValueResponse completes a pending read. Other APCIs reach listeners
            // only.
            if (cemi.apci() == Apci.GROUP_VALUE_RESPONSE) {
                completedRead = pendingGroupReads.remove(cemi.destination());
            }
            subs = new ArrayList<>(
                    groupListeners.getOrDefault(cemi.destination(), List.of()));
            subs.addAll(globalListeners);
        } finally {
            stateLock.unlock();
        }

        if (completedRead != null) {
            // The future completes on the receive thread, so non-async dependents run there.
            completedRead.future.complete(cemi.data());
        }

        final var finalSubs = subs;
        for (Subscription sub : finalSubs) {
            // Activity and closed state are checked before submitting and again inside the task,
            // because unsubscribe or close() may run in between.
            if (sub.active.get() && !closed) {
                ioExecutor.submit(() -> {
                    if (sub.active.get() && !closed) {
                        try {
                            sub.listener.accept(cemi);
                        } catch (RuntimeException e) {
                            log.warn("KNX group listener threw exception: {}", e.getMessage());
                        }
                    }
                });
            }
        }
    }

    // Heartbeat watchdog and reconnect

    /**
     * Arms a fixed-delay heartbeat on the {@link #scheduler}.  Each tick sends a
     * {@code CONNECTIONSTATE_REQ}; a single failed attempt schedules reconnect.
     * The watchdog is cancelled in {@link #close()}.
     *
     * <p>All I/O is non-blocking; the scheduler tick itself never calls
     * {@link CompletableFuture#get()}.
     */
    private void startHeartbeatWatchdog() {
        if (heartbeatTask != null) heartbeatTask.cancel(false);
        final long intervalMs = config.heartbeatInterval().toMillis();
        heartbeatTask = scheduler.scheduleWithFixedDelay(() -> {
            // The first tick comes one interval after arming, and ticks are skipped while
            // disconnected or closed.
            if (!connected || closed) return;
            checkConnectionStateAsync().whenComplete((res, err) -> {
                if (err != null && !closed && connected) {
                    connected = false;
                    log.debug("KNX heartbeat failed, attempting reconnect: {}", err.getMessage());
                    // Any heartbeat failure starts reconnecting at backoff attempt 0.
                    scheduleReconnect(0);
                }
            });
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules a reconnect attempt per {@link KnxClientConfig#backoffPolicy()}.
     *
     * <p>Uses {@link ScheduledExecutorService#schedule} to wait out the delay on the
     * scheduler thread - never by sleeping on a caller or receive thread.
     *
     * @param attempt zero-based attempt number (0 = first retry)
     */
    private void scheduleReconnect(final int attempt) {
        if (closed) return;
        final Duration delay = config.backoffPolicy().delayForAttempt(attempt);
        scheduler.schedule(() -> {
            if (closed) return;
            // Each failed attempt schedules the next with attempt + 1. The chain stops only on
            // success or close().
            establishTunnelAsync().whenComplete((res, err) -> {
                if (err != null && !closed) {
                    scheduleReconnect(attempt + 1);
                }
            });
        }, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    // UDP send helpers

    /** Sends a control-channel packet ({@code CONNECT_REQ} / {@code CONNECTIONSTATE_REQ} / etc.) to the router. */
    private void sendControlPacket(final KnxPacket packet) throws IOException {
        byte[] encoded = packet.encode();
        socket.send(new DatagramPacket(encoded, encoded.length, config.routerAddress()));
    }

    /** Sends a data-channel packet ({@code TUNNELLING_REQ} / {@code TUNNELLING_ACK}) to the data endpoint. */
    private void sendDataPacket(final KnxPacket packet) throws IOException {
        byte[] encoded = packet.encode();
        // Before a data endpoint is known, data packets go to the router address.
        InetSocketAddress target = dataEndpoint != null ? dataEndpoint : config.routerAddress();
        socket.send(new DatagramPacket(encoded, encoded.length, target));
    }

    /** Sends a control-channel packet, swallowing {@link IOException}. */
    private void sendControlQuietly(final KnxPacket packet) {
        try {
            sendControlPacket(packet);
        } catch (IOException e) {
            log.debug("Failed to send KNX control packet: {}", e.getMessage());
        }
    }

    /** Sends a data-channel packet, swallowing {@link IOException}. */
    private void sendDataQuietly(final KnxPacket packet) {
        try {
            sendDataPacket(packet);
        } catch (IOException e) {
            log.debug("Failed to send KNX data packet: {}", e.getMessage());
        }
    }

    private void requireConnected() {
        if (closed) {
            throw new KnxException("KnxClient is closed");
        }
        if (!connected) {
            throw new KnxException("KnxClient is not connected");
        }
    }

    // Shutdown

    @Override
    public void close() {
        // Atomically mark closed and snapshot all state that must be torn down under the lock.
        final List<PendingRead> readsToFail;
        stateLock.lock();
        try {
            // Repeated close() calls return here.
            if (closed) return;
            closed = true;
            // Reads are collected under the lock but failed after unlocking, so their callbacks
            // never run with stateLock held.
            readsToFail = new ArrayList<>(pendingGroupReads.values());
            pendingGroupReads.clear();
            // Deactivate all subscriptions so any already-submitted dispatch tasks skip them.
            groupListeners.values().forEach(list -> list.forEach(s -> s.active.set(false)));
            globalListeners.forEach(s -> s.active.set(false));
            groupListeners.clear();
            globalListeners.clear();
        } finally {
            stateLock.unlock();
        }

        // DISCONNECT_REQ is sent only for an established tunnel, and before the socket is closed.
        if (connected && channelId >= 0) {
            sendControlQuietly(new DisconnectRequest(channelId, 0, localHpai()));
        }
        connected = false;

        if (heartbeatTask != null) heartbeatTask.cancel(false);

        pendingTunnelAcks.forEach((seq, tx) -> {
            if (tx.timeoutFuture != null) tx.timeoutFuture.cancel(false);
            tx.future.completeExceptionally(new KnxException("KnxClient closed"));
        });
        pendingTunnelAcks.clear();

        for (var r : readsToFail) {
            if (r.deadline != null) r.deadline.cancel(false);
            r.future.completeExceptionally(new KnxException("KnxClient closed"));
        }

        // Shutting the scheduler down first stops retry and heartbeat timers. Closing the socket
        // last makes the receive loop's blocked receive return.
        scheduler.shutdownNow();
        ioExecutor.shutdownNow();
        socket.close();
    }
}
