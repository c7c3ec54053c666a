/*
 * Implements the BACnet Secure Connect transport behind the Network interface. start() launches,
 * on one executor, an optional WebSocket server (for the hub function or for accepting direct
 * connections), a hub client loop with primary/failover fallback, an optional direct-peer client
 * loop, a heartbeat loop and, when the server acts as a hub with a positive accepting heartbeat
 * timeout, a registry prune loop; stop() tears them down and restart() rebuilds them. Each
 * established link goes into the connections map keyed by peer VMAC, and its close listener
 * removes it again. sendNpdu routes outbound traffic over those links or the hub, while
 * handleMessage and handleControlMessage relay or deliver inbound frames. Atomic fields shared by
 * all loops hold the hub role, status records and address-resolution caches, and connection
 * changes and failed requests push a fresh status snapshot to listeners.
 */
package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.transport.ApduListener;
import io.raldenia.edge.bacnet.transport.Network;
import io.raldenia.edge.bacnet.transport.NetworkListener;
import io.raldenia.edge.bacnet.transport.ScNetworkStatus;
import io.raldenia.edge.bacnet.transport.sc.security.DefaultScCrlFetcher;
import io.raldenia.edge.bacnet.transport.sc.security.ScCertificateSource;
import io.raldenia.edge.bacnet.transport.sc.security.ScTlsContext;
import io.raldenia.edge.bacnet.transport.sc.websocket.ScJavaWebSocketClient;
import io.raldenia.edge.bacnet.transport.sc.websocket.ScJavaWebSocketServer;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.HostAddress;
import io.raldenia.edge.bacnet.type.constructed.HostNPort;
import io.raldenia.edge.bacnet.type.constructed.SCDirectConnection;
import io.raldenia.edge.bacnet.type.constructed.SCFailedConnectionRequest;
import io.raldenia.edge.bacnet.type.constructed.SCHubConnection;
import io.raldenia.edge.bacnet.type.constructed.SCHubFunctionConnection;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.SCConnectionState;
import io.raldenia.edge.bacnet.type.enumerated.SCHubConnectorState;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.cert.X509CRL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lifecycle methods are synchronized with each other; every other path relies on the
 * concurrent maps and atomic references below, because the loops, the WebSocket callbacks and
 * callers of send run on different threads.
 */
public final class ScNetwork implements Network {
    private static final Logger log = LoggerFactory.getLogger(ScNetwork.class);
    private static final int DEFAULT_WSS_PORT = 443;
    private static final int DEFAULT_WS_PORT = 80;
    private static final String HUB_SUBPROTOCOL = "hub.bsc.bacnet.org";
    private static final String DIRECT_SUBPROTOCOL = "dc.bsc.bacnet.org";
    private static final List<URI> EMPTY_URIS = List.of();
    /**
     * Besides pacing the heartbeat loop, this is also the shortest wait the failover-return loop
     * uses between attempts on the primary hub.
     */
    private static final long HEARTBEAT_TICK_MILLIS = 500L;
    /**
     * Caps failedRequests; recordFailedRequest drops the oldest entries first once the list grows
     * past this size.
     */
    private static final int MAX_FAILED_REQUESTS = 64;
    /** Placeholder for unspecified date/time fields: every field set to {@code 255}. */
    private static final DateTime UNSPECIFIED_DATETIME = new DateTime(
        new BacnetDate(0xFF, 0xFF, 0xFF, 0xFF),
        new BacnetTime(0xFF, 0xFF, 0xFF, 0xFF));

    /**
     * Called on every getConfig, so most settings are re-read at each use; only the VMAC and UUID
     * are pinned by pinVmacAndUuid.
     */
    private final Supplier<ScConfig> configSupplier;
    /**
     * Links keyed by peer VMAC. A later link with the same VMAC replaces the earlier one on put,
     * and removeConnection uses remove(key, value) so that a stale link closing afterwards does
     * not evict its replacement.
     */
    private final ConcurrentMap<ScVmac, ScConnection> connections = new ConcurrentHashMap<>();
    /**
     * The link currently used as our hub. connectToPeer and the failover-return loop set it, and
     * removeConnection clears it by compareAndSet only while it still points at the closing link.
     */
    private final AtomicReference<ScConnection> hubConnection = new AtomicReference<>();
    /**
     * Opened by the first addConnection and never re-armed except by restart, so sendNpdu only
     * waits before the first link comes up; stop counts it down so blocked senders are released.
     */
    private final AtomicReference<CountDownLatch> anyConnectionLatch = new AtomicReference<>(new CountDownLatch(1));
    /**
     * Serves as an interruptible sleep for every loop: counting it down in stop wakes them all at
     * once. restart installs a fresh latch because a counted-down latch would make every later
     * await return immediately.
     */
    private final AtomicReference<CountDownLatch> stopSignal = new AtomicReference<>(new CountDownLatch(1));
    /**
     * start() refuses to run twice, and after stop() it refuses to run until restart() has cleared
     * stopped.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicReference<ApduListener> apduListener = new AtomicReference<>();
    private final AtomicReference<NetworkListener> networkListener = new AtomicReference<>();
    private final AtomicReference<ScHubRegistry> scHubRegistry = new AtomicReference<>();
    /**
     * Answers from Address-Resolution-ACKs (or NAKs) with their receipt time, checked against the
     * freshness window in resolvePeerAddress.
     */
    private final ConcurrentMap<ScVmac, AddressResolution> resolutions = new ConcurrentHashMap<>();
    /**
     * At most one in-flight resolution future per VMAC; concurrent callers share it through
     * computeIfAbsent, and it is removed once it completes or times out.
     */
    private final ConcurrentMap<ScVmac, CompletableFuture<List<URI>>> pendingResolutions = new ConcurrentHashMap<>();
    private final ConcurrentMap<ScVmac, ScPayloadAdvertisement> peerAdvertisements = new ConcurrentHashMap<>();
    /**
     * Entries are only updated with a disconnect time, never removed, when a link closes, so
     * statusSnapshot keeps reporting closed links until stop clears this map.
     */
    private final ConcurrentMap<ScConnection, ConnectionMeta> connectionMeta = new ConcurrentHashMap<>();
    private final List<SCFailedConnectionRequest> failedRequests = new CopyOnWriteArrayList<>();
    private final List<Consumer<ScNetworkStatus>> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * 0 means no hub link, 1 connected to the primary hub, 2 connected to the failover hub, as
     * mapped by hubConnectorState.
     */
    private final AtomicInteger hubRole = new AtomicInteger(0);
    private final AtomicReference<URI> connectedHubUri = new AtomicReference<>();
    private final AtomicReference<SCHubConnection> primaryHubStatus = new AtomicReference<>();
    private final AtomicReference<SCHubConnection> failoverHubStatus = new AtomicReference<>();
    /**
     * Volatile because stop sets it to null and start may create a new one; each loop task blocks
     * on its own virtual thread.
     */
    private volatile ExecutorService executor;
    private volatile ScJavaWebSocketServer server;
    /**
     * Kept only so refreshRevocation can push new CRLs into a running server.
     */
    private volatile ScTlsContext serverTlsContext;
    private volatile Persistence persistence;
    private volatile String persistenceKey;
    /**
     * Pinned identity: null until the first getConfig call fills it, then reused on every call so
     * stop/start cycles keep the same VMAC and UUID.
     */
    private final AtomicReference<ScVmac> persistedVmac = new AtomicReference<>();
    private final AtomicReference<UUID> persistedUuid = new AtomicReference<>();

    public ScNetwork(final Supplier<ScConfig> configSupplier) {
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier cannot be null");
    }

    /**
     * The null check sits inside the supplier, so a null config fails at its first use rather than
     * at construction.
     */
    public ScNetwork(final ScConfig config) {
        this(() -> Objects.requireNonNull(config, "config cannot be null"));
    }

    /**
     * Enables VMAC/UUID persistence: the network's identity is loaded from {@code persistence}
     * under {@code key}, or the configured identity is saved there when none is stored yet.
     */
    public void setPersistence(final Persistence persistence, final String key) {
        // Both values must be set before the first getConfig call (start, localAddress, send);
        // once persistedVmac has been filled, the stored identity is never consulted again.
        this.persistence = persistence;
        this.persistenceKey = key;
    }

    /**
     * The network number and VMAC both come from getConfig, so the address reflects the pinned or
     * persisted VMAC rather than necessarily the supplied one.
     */
    @Override
    public Address localAddress() {
        // The local VMAC serves as the MAC address.
        return new Address(getConfig().getNetworkNumber(), new OctetString(getConfig().getVmac().toBytes()));
    }

    @Override
    public synchronized void start() {
        // The started flag is checked before stopped; a call after stop() sets started and then
        // throws, so only restart() can bring the network back.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("SC network already started");
        }
        if (stopped.get()) {
            throw new IllegalStateException("SC network already stopped");
        }
        // Recreate the executor when needed so the network can be restarted after stop().
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newVirtualThreadPerTaskExecutor();
        }
        ScConfig config = getConfig();
        // A server runs when a hub-function bind URI is configured, or when direct connect is
        // enabled with its own bind URI; bindAddress then decides which URI to use.
        if (config.getHubFunctionBindUri() != null || (config.isDirectConnectEnabled() && config.getDirectConnectBindUri() != null)) {
            startServer(config);
        }
        // The hub client loop only starts with a primary hub URI; a failover URI alone never
        // triggers it.
        if (config.getPrimaryHubUri() != null) {
            executor.submit(this::runHubClientLoop);
        }
        if (config.getDirectConnectPeerUri() != null) {
            executor.submit(this::runDirectClientLoop);
        }
        // The heartbeat loop always runs, even with no server and no outbound peer.
        executor.submit(this::runHeartbeatLoop);
    }

    @Override
    public synchronized void stop() {
        // Idempotent: only the first call after a start does the teardown.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        started.set(false);
        // Counting down first wakes every loop sleeping on the stop signal so it sees stopped=true
        // before links start closing under it.
        stopSignal.get().countDown();
        // Closing a link fires its close listener, which runs removeConnection and notifies status
        // listeners; the maps are cleared afterwards in case listeners left entries behind.
        for (final ScConnection conn : connections.values()) {
            conn.disconnect();
            conn.close();
        }
        connections.clear();
        connectionMeta.clear();
        hubConnection.set(null);
        connectedHubUri.set(null);
        hubRole.set(0);
        // Pending resolutions fail at once instead of waiting for their timeout, since no reply
        // can arrive after the links are gone.
        pendingResolutions.values().forEach(f -> f.completeExceptionally(
            new IllegalStateException("SC network stopped")));
        pendingResolutions.clear();
        resolutions.clear();
        peerAdvertisements.clear();
        scHubRegistry.set(null);
        if (server != null) {
            try {
                server.stop(1000);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
        }
        serverTlsContext = null;
        // Releases any sendNpdu caller still waiting for a first link; it then finds no route and
        // logs the drop.
        anyConnectionLatch.get().countDown();
        if (executor != null) {
            // shutdownNow interrupts the loop threads, which end through their
            // InterruptedException handlers; termination is awaited for at most five seconds.
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    /** Stops the network, refreshes the certificate source, and starts again. */
    public synchronized void restart() {
        // stop() runs first so the certificate refresh happens while no TLS context is in use;
        // startServer and establishConnection build new contexts from the source on each call, so
        // they pick up the refreshed material.
        stop();
        // Pick up refreshed certificates before reconnecting.
        final ScCertificateSource source = getConfig().getCertificateSource();
        if (source != null) {
            source.refresh();
        }
        // stop() leaves stopped=true and both latches counted down; without these resets start()
        // would throw and every loop's wait would return immediately, making the loops spin.
        stopped.set(false);
        started.set(false);
        anyConnectionLatch.set(new CountDownLatch(1));
        stopSignal.set(new CountDownLatch(1));
        start();
    }

    @Override
    public void setApduListener(final ApduListener listener) {
        apduListener.set(listener);
    }

    @Override
    public void setNetworkListener(final NetworkListener listener) {
        networkListener.set(listener);
    }

    @Override
    public boolean supportsNpduRouting() {
        return true;
    }

    @Override
    public void send(final Address destination, final byte[] apduBytes) {
        Objects.requireNonNull(apduBytes, "apduBytes cannot be null");
        // The APDU is wrapped in a local NPDU and goes through the same routing as a caller-built
        // NPDU.
        sendNpdu(destination, Npdu.forLocalApdu(apduBytes));
    }

    @Override
    public void sendNpdu(final Address destination, final Npdu npdu) {
        Objects.requireNonNull(destination, "destination cannot be null");
        Objects.requireNonNull(npdu, "npdu cannot be null");
        // The connection timeout doubles as the bound for waiting on the first link.
        final long timeout = getConfig().getConnectionTimeoutMillis();
        // Wait (bounded) until at least one connection has been established.
        try {
            if (!anyConnectionLatch.get().await(timeout, TimeUnit.MILLISECONDS)) {
                log.warn("SC network {} dropping NPDU; no connection available", getConfig().getVmac());
                return;
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        final EncodeBuffer npduBuffer = new EncodeBuffer();
        npdu.encode(npduBuffer);
        final byte[] npduBytes = npduBuffer.toByteArray();
        // A MAC that is not exactly one VMAC long is mapped to the broadcast VMAC by vmacFrom.
        final ScVmac destVmac = vmacFrom(destination);
        // Route by the destination mac so peer-to-peer traffic uses an established peer connection.
        final ScConnection conn = connections.get(destVmac);
        // A direct link to the destination VMAC wins over every other route, including the hub.
        if (conn != null && conn.isConnected()) {
            conn.sendNpdu(destination, npduBytes);
            return;
        }
        // Broadcast handling: the NPDU goes to every attached node when we act as a hub, and also
        // upward to our own hub link if one is up.
        if (destVmac.isBroadcast()) {
            // As a hub, relay the broadcast to the attached nodes; also send it to our own hub if any.
            final ScConnection hub = hubConnection.get();
            boolean delivered = false;
            // Only a hub (registry present) relays to attached peers. The hub link is skipped here
            // because it gets the NPDU through sendNpdu just below, and the relay carries our own
            // VMAC as source.
            if (scHubRegistry.get() != null) {
                for (final ScConnection peer : connections.values()) {
                    if (peer.isConnected() && peer != hub) {
                        peer.relay(getConfig().getVmac(), destVmac, npduBytes);
                        delivered = true;
                    }
                }
            }
            if (hub != null && hub.isConnected()) {
                hub.sendNpdu(destination, npduBytes);
                delivered = true;
            }
            if (!delivered) {
                log.warn("SC network {} dropping broadcast NPDU; no hub or attached peers", getConfig().getVmac());
            }
            return;
        }
        // Unicast with no direct peer link: forward via the hub.
        final ScConnection hub = hubConnection.get();
        if (hub != null && hub.isConnected()) {
            hub.sendNpdu(destination, npduBytes);
            return;
        }
        log.warn("SC network {} dropping NPDU; no route to {}", getConfig().getVmac(), destination);
    }

    /** Returns the actually-bound server port, or {@code -1} if no server is running. */
    public int serverPort() {
        return server == null ? -1 : server.getPort();
    }

    /**
     * Replaces the revocation lists (CRLs) used by the server-side TLS context. Returns
     * {@code true} if a running server was updated.
     */
    public boolean refreshRevocation(final List<X509CRL> crls) {
        // Reads the volatile field once, so a concurrent stop() that nulls it cannot cause a
        // failure between the check and the update.
        final ScTlsContext context = serverTlsContext;
        if (context == null) {
            return false;
        }
        context.updateCrls(crls);
        return true;
    }

    /** Returns the hub-function registry, or {@code null} if this network is not a hub. */
    public ScHubRegistry hubRegistry() {
        return scHubRegistry.get();
    }

    /** Returns the configured certificate source. */
    public ScCertificateSource certificateSource() {
        return getConfig().getCertificateSource();
    }

    /** Returns the count of currently registered SC connections. */
    public int activeConnectionCount() {
        return connections.size();
    }

    /** Returns the VMAC of every currently registered SC connection peer. */
    public List<ScVmac> activeConnectionPeers() {
        // Returns an immutable copy, so callers do not see later changes to the map.
        return List.copyOf(connections.keySet());
    }

    /**
     * Resolves the effective config, pinning the VMAC and UUID so they remain unchanged across
     * stop/start/restart. Persists the identity per the configured {@link Persistence}.
     */
    private ScConfig getConfig() {
        // Every config read passes through pinning, so all code paths see the same VMAC and UUID,
        // including a VMAC regenerated after a duplicate-VMAC rejection.
        return pinVmacAndUuid(configSupplier.get());
    }

    private ScConfig pinVmacAndUuid(final ScConfig config) {
        // First call only: a persisted identity takes precedence; without one, the configured
        // identity is saved (persistence on) or simply pinned (persistence off).
        if (persistedVmac.get() == null) {
            // With persistence configured, reuse a stored identity or store the configured one;
            // otherwise pin the configured identity.
            if (persistence != null && persistenceKey != null) {
                loadPersistedIdentity().ifPresentOrElse(loaded -> {
                    persistedVmac.set(loaded.vmac);
                    persistedUuid.set(loaded.uuid);
                }, () -> {
                    persistedVmac.set(config.getVmac());
                    persistedUuid.set(config.getUuid());
                    savePersistedIdentity();
                });
            } else {
                persistedVmac.set(config.getVmac());
                persistedUuid.set(config.getUuid());
            }
        }
        final ScVmac vmac = persistedVmac.get();
        final UUID uuid = persistedUuid.get();
        // A supplied config that already matches is returned as is; otherwise a copy is built.
        // Example: supplied VMAC A with persisted VMAC B yields a copy carrying B and the pinned
        // UUID.
        if (config.getVmac().equals(vmac) && config.getUuid().equals(uuid)) {
            return config;
        }
        return config.toBuilder().setVmac(vmac).setUuid(uuid).build();
    }

    /** Loads a persisted {@code vmac|uuid} identity, or empty if none/corrupt. */
    private Optional<PersistedIdentity> loadPersistedIdentity() {
        // The stored value has the form "vmac|uuid", as written by savePersistedIdentity.
        final Optional<String> value = persistence.load(persistenceKey);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        // A limit of -1 keeps trailing empty fields, so "x|" gives two parts and fails UUID
        // parsing, while "a|b|c" gives three and is rejected by the length check.
        final String[] parts = value.get().split("\\|", -1);
        if (parts.length != 2) {
            return Optional.empty();
        }
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed UUID; whatever is
            // caught here makes the stored value count as absent, so pinVmacAndUuid then
            // overwrites it with the configured identity.
            return Optional.of(new PersistedIdentity(ScVmac.fromHex(parts[0]), UUID.fromString(parts[1])));
        } catch (final IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private void savePersistedIdentity() {
        final ScVmac vmac = persistedVmac.get();
        final UUID uuid = persistedUuid.get();
        // Saves only once both parts are pinned and persistence is configured; otherwise the call
        // does nothing.
        if (vmac != null && uuid != null && persistence != null && persistenceKey != null) {
            persistence.save(persistenceKey, vmac.toString() + "|" + uuid);
        }
    }

    /** A persisted SC identity: the node {@link ScVmac} plus its {@link UUID}. */
    private record PersistedIdentity(ScVmac vmac, UUID uuid) {
    }

    private void startServer(final ScConfig config) {
        final InetSocketAddress address = bindAddress(config);
        // The hub subprotocol is offered when the hub function is enabled, otherwise the
        // direct-connect one.
        final String subprotocol = config.isHubFunctionEnabled() ? HUB_SUBPROTOCOL : DIRECT_SUBPROTOCOL;
        // The TLS context is built fresh from the certificate source at every start and kept in
        // serverTlsContext for later CRL updates.
        final ScTlsContext tlsContext = ScTlsContext.fromSource(config.getCertificateSource(),
            config.getTlsVersion(), config.isNoValidation(),
            config.getCrlUris(), config.isCrlFailClosed(), new DefaultScCrlFetcher(), config.isTlsVerifyHostname());
        serverTlsContext = tlsContext;
        // With the hub function enabled, a registry tracks attached nodes; accepted connections
        // whose VMAC is already registered are rejected.
        if (config.isHubFunctionEnabled()) {
            // The registry is created before the server starts, so the accept callback below
            // always sees it when the hub function is on.
            final ScHubRegistry registry = new ScHubRegistry(config.getAcceptingHeartbeatTimeoutMillis());
            scHubRegistry.set(registry);
            // Pruning is tied to the accepting heartbeat timeout; with zero or a negative value no
            // prune loop runs.
            if (config.getAcceptingHeartbeatTimeoutMillis() > 0) {
                executor.submit(this::runHubPruneLoop);
            }
        }
        server = new ScJavaWebSocketServer(
            address,
            subprotocol,
            tlsContext,
            socket -> {
                // Accepted links are created as non-initiators, and they use the config captured
                // at server start, so a VMAC regenerated later does not reach them until restart.
                final ScConnection conn = new ScConnection(
                    config.getVmac(),
                    config.getUuid(),
                    config.getMaxBvlcLengthAccepted(),
                    config.getMaxNpduLengthAccepted(),
                    false);
                final ScHubRegistry registry = scHubRegistry.get();
                if (registry != null) {
                    // The validator returns a nonzero result code when the requesting VMAC is
                    // already registered, which rejects the Connect-Request; 0 lets it through.
                    conn.setConnectValidator(request -> registry.contains(request.vmac()) ? 0x0097 : 0);
                }
                configureConnection(conn);
                // Binding completes asynchronously; only a successful bind registers the link, and
                // a failed one is just logged.
                conn.bind(socket)
                    .whenComplete((result, error) -> {
                        if (error != null) {
                            log.warn("SC network {} failed to accept connection", config.getVmac(), error);
                            return;
                        }
                        addConnection(result);
                        log.info("SC network {} accepted connection from {}", config.getVmac(), result.peerVmac());
                    });
            },
            config.getWebSocketLimits());
        server.start();
        log.info("SC network {} listening on {}", config.getVmac(), address);
    }

    private void runHubClientLoop() {
        // Connect to a hub, preferring the primary and falling back to the failover hub
        // only if the primary is unreachable.
        long reconnectDelay = getConfig().getMinReconnectMillis();
        // Each pass re-reads the config so a regenerated VMAC or changed hub URIs apply on the
        // next attempt.
        while (!stopped.get()) {
            final ScConfig config = getConfig();
            final ScConnection current = hubConnection.get();
            // A hub link can already be up here when the failover-return loop has switched to the
            // primary; this loop then waits on that link instead of opening another one.
            if (current != null && current.isConnected()) {
                try {
                    awaitDisconnect(current);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }

            // The primary URI is always tried first, so each new cycle starts over with the
            // primary even after a session on the failover hub.
            final List<URI> hubUris = config.getFailoverHubUri() == null
                ? List.of(config.getPrimaryHubUri())
                : List.of(config.getPrimaryHubUri(), config.getFailoverHubUri());
            boolean connectedThisCycle = false;
            for (final URI hubUri : hubUris) {
                if (stopped.get()) {
                    return;
                }
                try {
                    // connectToPeer blocks for the whole session and returns only after the link
                    // drops, so connectedThisCycle then means a session ended and the loop
                    // reconnects without waiting.
                    connectToPeer(config, hubUri, HUB_SUBPROTOCOL, true);
                    connectedThisCycle = true;
                    break;
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (final ScConnectRejectedException rejected) {
                    // On a duplicate-VMAC rejection the fresh VMAC is pinned and persisted; the
                    // next getConfig call returns it, and marking the cycle connected skips the
                    // backoff wait.
                    if (rejected.isDuplicateVmac()) {
                        // A duplicate VMAC means re-generating our address: mint a fresh random
                        // VMAC, persist it, and retry the hub without delay.
                        final ScVmac fresh = ScVmac.random();
                        log.warn("SC network {} Connect-Request rejected as duplicate VMAC; regenerating VMAC to {}",
                            config.getVmac(), fresh);
                        persistedVmac.set(fresh);
                        savePersistedIdentity();
                        connectedThisCycle = true;
                        break;
                    }
                    // Any other rejection is recorded in the status and the next URI in the list
                    // is tried.
                    recordFailedRequest(hubUri, rejected);
                    log.warn("SC network {} Connect-Request to hub {} rejected: {}", config.getVmac(), hubUri,
                        rejected.getMessage());
                } catch (final RuntimeException e) {
                    recordFailedRequest(hubUri, e);
                    log.warn("SC network {} failed to connect to hub {}: {}", config.getVmac(), hubUri, e.getMessage(), e);
                }
            }
            // Backoff example with min 1000 ms and max 8000 ms: failed cycles wait about 1000,
            // 2000, 4000, 8000, 8000 ms (each ±25%), and a successful session resets the delay to
            // 1000.
            if (connectedThisCycle) {
                reconnectDelay = config.getMinReconnectMillis();
            } else {
                if (stopped.get()) {
                    return;
                }
                try {
                    // Waiting on the stop signal works as a sleep that stop() cuts short.
                    stopSignal.get().await(jitteredDelay(reconnectDelay, config.getMaxReconnectMillis()), TimeUnit.MILLISECONDS);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Exponential backoff: double the wait on each failed cycle, capped at max.
                reconnectDelay = Math.min(reconnectDelay * 2, config.getMaxReconnectMillis());
            }
        }
    }

    /**
     * Unlike the hub loop, this loop always waits before reconnecting, even after a successful
     * session, though with the delay reset to the minimum.
     */
    private void runDirectClientLoop() {
        long reconnectDelay = getConfig().getMinReconnectMillis();
        while (!stopped.get()) {
            final ScConfig config = getConfig();
            final URI peerUri = config.getDirectConnectPeerUri();
            try {
                // connectToPeer blocks until the direct link drops; rejected Connect-Requests are
                // unchecked and end up in the RuntimeException handler as ordinary failures,
                // without VMAC regeneration.
                connectToPeer(config, peerUri, DIRECT_SUBPROTOCOL, false);
                // A successful session resets the backoff on the next reconnect.
                reconnectDelay = config.getMinReconnectMillis();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (final RuntimeException e) {
                log.warn("SC network {} failed to connect to direct peer {}: {}", config.getVmac(), peerUri, e.getMessage(), e);
            }
            if (stopped.get()) {
                return;
            }
            try {
                stopSignal.get().await(jitteredDelay(reconnectDelay, config.getMaxReconnectMillis()), TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Exponential backoff: double the wait on each attempt, capped at max.
            reconnectDelay = Math.min(reconnectDelay * 2, config.getMaxReconnectMillis());
        }
    }

    /** Connects to {@code peerUri}, tracks it (as hub when {@code isHub}), and blocks until it disconnects. */
    private void connectToPeer(final ScConfig config, final URI peerUri, final String subprotocol, final boolean isHub)
        throws InterruptedException {
        // establishConnection has already registered the link in connections and opened the send
        // latch before the hub bookkeeping below.
        final ScConnection conn = establishConnection(config, peerUri, subprotocol);
        if (isHub) {
            // Primary versus failover is decided purely by URI equality with the configured
            // primary hub URI.
            final boolean primary = peerUri.equals(config.getPrimaryHubUri());
            // The hub fields must be set before sendAdvertisement, which reports the hub role only
            // when the link equals hubConnection.
            hubConnection.set(conn);
            connectedHubUri.set(peerUri);
            hubRole.set(primary ? 1 : 2);
            updateHubStatus(conn, peerUri, primary, SCConnectionState.CONNECTED, null);
            // Advertise our node state to the new hub.
            sendAdvertisement(conn, conn.peerVmac());
            notifyStatusListeners();
            // Connected to a failover hub: monitor the primary and return to it when it is reachable.
            if (!primary) {
                // Runs on its own task because this thread stays blocked in awaitDisconnect for
                // the failover session.
                executor.submit(() -> runFailoverReturnLoop(conn));
            }
        }
        log.info("SC network {} connected to {}", config.getVmac(), peerUri);
        // removeConnection also runs from the close listener that addConnection registered; this
        // second call finds the map and hub entries already cleared and only refreshes the
        // disconnect time.
        awaitDisconnect(conn);
        removeConnection(conn);
        log.info("SC network {} lost connection to {}", config.getVmac(), peerUri);
    }

    private void awaitDisconnect(final ScConnection conn) throws InterruptedException {
        // Blocks without a timeout; the wait ends when the link closes or when stop() interrupts
        // the thread through shutdownNow.
        final CompletableFuture<Void> disconnected = new CompletableFuture<>();
        conn.addCloseListener(() -> disconnected.complete(null));
        try {
            disconnected.get();
        } catch (final ExecutionException e) {
            log.warn("SC network {} peer connection error", getConfig().getVmac(), e.getCause());
        }
    }

    private ScConnection establishConnection(final ScConfig config, final URI peerUri, final String subprotocol)
        throws InterruptedException {
        // A new TLS context is built per attempt, so certificate or CRL settings read from the
        // config apply to each reconnect.
        final ScTlsContext tlsContext = ScTlsContext.fromSource(config.getCertificateSource(),
            config.getTlsVersion(), config.isNoValidation(),
            config.getCrlUris(), config.isCrlFailClosed(), new DefaultScCrlFetcher(), config.isTlsVerifyHostname());
        final ScJavaWebSocketClient socket = new ScJavaWebSocketClient(peerUri, subprotocol, tlsContext,
            config.getWebSocketLimits());
        // Outbound links are initiators, which selects the initiating heartbeat policy in
        // configureConnection.
        final ScConnection conn = new ScConnection(
            config.getVmac(),
            config.getUuid(),
            config.getMaxBvlcLengthAccepted(),
            config.getMaxNpduLengthAccepted(),
            true);
        configureConnection(conn);
        try {
            // The bind is bounded by the connection timeout; on timeout the link is neither
            // registered nor returned.
            conn.bind(socket).get(config.getConnectionTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (final ExecutionException e) {
            // Surface a rejected Connect-Request as its typed exception so the connect loop can act on
            // it (e.g. VMAC re-generation); wrap anything else as a plain connection failure.
            if (e.getCause() instanceof ScConnectRejectedException rejected) {
                throw rejected;
            }
            throw new IllegalStateException("SC connection to " + peerUri + " failed", e);
        } catch (final TimeoutException e) {
            throw new IllegalStateException("SC connection to " + peerUri + " failed", e);
        }
        // Registration happens before returning, so the link is routable and counted in the status
        // as soon as the handshake succeeds.
        addConnection(conn, peerUri, true);
        return conn;
    }

    /**
     * While connected to a failover hub, periodically retry the primary hub. Once the primary is
     * reachable again, switch back to it and disconnect the failover; on failure keep the failover.
     */
    private void runFailoverReturnLoop(final ScConnection failoverConn) {
        // The loop ends as soon as the failover link stops being the current hub link, for example
        // when it drops and the hub client loop takes over.
        while (!stopped.get() && hubConnection.get() == failoverConn) {
            final ScConfig config = getConfig();
            try {
                // Waits the maximum reconnect delay between attempts, but never less than 500 ms.
                stopSignal.get().await(Math.max(config.getMaxReconnectMillis(), HEARTBEAT_TICK_MILLIS),
                    TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (stopped.get() || hubConnection.get() != failoverConn) {
                return;
            }
            final URI primaryUri = config.getPrimaryHubUri();
            if (primaryUri == null) {
                return;
            }
            try {
                // The primary link is fully established and installed as the hub before the
                // failover is disconnected. removeConnection for the failover then fails its
                // compareAndSet and leaves the new hub state untouched, and the hub client loop
                // wakes to find the primary connected.
                final ScConnection primary = establishConnection(config, primaryUri, HUB_SUBPROTOCOL);
                hubConnection.set(primary);
                connectedHubUri.set(primaryUri);
                hubRole.set(1);
                updateHubStatus(primary, primaryUri, true, SCConnectionState.CONNECTED, null);
                sendAdvertisement(primary, primary.peerVmac());
                notifyStatusListeners();
                log.info("SC network {} returned to primary hub {}", config.getVmac(), primaryUri);
                failoverConn.disconnect();
                return;
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (final RuntimeException e) {
                // Each failed retry of the primary is recorded in the status; the failover link
                // stays in use and the loop tries again after the next wait.
                recordFailedRequest(primaryUri, e);
                log.debug("SC network {} primary hub {} still unreachable: {}", config.getVmac(), primaryUri,
                    e.getMessage());
            }
        }
    }

    /** Applies +/-25% jitter to a reconnect delay so nodes do not reconnect in lock-step. */
    private static long jitteredDelay(final long delay, final long maxDelay) {
        // Example: delay 8000 with max 5000 gives capped 5000, jitter 1250 and a result in [3750,
        // 6250). Delay 0 gives jitter 1 and a result of -1 or 0, which the latch await treats as
        // no wait.
        final long capped = Math.min(delay, maxDelay);
        final long jitter = Math.max(1, capped / 4);
        return capped - jitter + ThreadLocalRandom.current().nextLong(0, 2 * jitter);
    }

    /**
     * Accepted links carry no URI and are marked as not initiated, which puts them in the
     * hub-function list of the status snapshot.
     */
    private void addConnection(final ScConnection conn) {
        addConnection(conn, null, false);
    }

    private void addConnection(final ScConnection conn, final URI peerUri, final boolean initiated) {
        final ScVmac peer = conn.peerVmac();
        // A link without a peer VMAC cannot be routed to or registered, but still gets status
        // metadata and a close listener.
        if (peer != null) {
            connections.put(peer, conn);
            final ScHubRegistry registry = scHubRegistry.get();
            if (registry != null) {
                registry.register(peer, conn);
            }
        }
        connectionMeta.put(conn, new ConnectionMeta(peerUri,
            conn.remoteAddress().orElse(null), Instant.now(), null, initiated));
        // For accepted links this listener is the only cleanup path, since no loop thread blocks
        // on them.
        conn.addCloseListener(() -> removeConnection(conn));
        // The first registered link releases any senders waiting in sendNpdu.
        anyConnectionLatch.get().countDown();
        notifyStatusListeners();
    }

    private void removeConnection(final ScConnection conn) {
        final ScVmac peer = conn.peerVmac();
        if (peer != null) {
            // Removes the entry only while it still maps to this link, so a replacement link with
            // the same VMAC stays registered.
            connections.remove(peer, conn);
            final ScHubRegistry registry = scHubRegistry.get();
            if (registry != null) {
                registry.deregister(peer, conn);
            }
        }
        // Metadata is kept with a disconnect timestamp so the status can report the closed link.
        connectionMeta.computeIfPresent(conn, (c, m) ->
            new ConnectionMeta(m.peerUri(), m.remoteAddress(), m.connectedAt(), Instant.now(), m.initiated()));
        // Only the link that is still the current hub clears the hub state; a failover link closed
        // after a switch back to the primary leaves the new hub fields alone.
        if (hubConnection.compareAndSet(conn, null)) {
            final URI uri = connectedHubUri.getAndSet(null);
            // The closed hub's status record goes to the primary or failover slot by comparing its
            // URI with the configured primary.
            updateHubStatus(conn, uri,
                uri != null && uri.equals(getConfig().getPrimaryHubUri()),
                SCConnectionState.NOT_CONNECTED, null);
            hubRole.set(0);
        }
        conn.close();
        notifyStatusListeners();
    }

    /** Ticks the heartbeat/timeout supervision for all live connections. */
    private void runHeartbeatLoop() {
        // Every half second each registered link checks its own heartbeat and timeout deadlines
        // against the same timestamp.
        while (!stopped.get()) {
            try {
                stopSignal.get().await(HEARTBEAT_TICK_MILLIS, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (stopped.get()) {
                return;
            }
            final Instant now = Instant.now();
            for (final ScConnection conn : connections.values()) {
                conn.checkHeartbeat(now);
            }
            // A hub connection can be registered in both fields; supervise it once.
            final ScConnection hub = hubConnection.get();
            // The hub link is normally in connections under its VMAC; it is checked separately
            // only when it is not, such as when its peer VMAC is null or another link has replaced
            // its map entry.
            if (hub != null && !connections.containsValue(hub)) {
                hub.checkHeartbeat(now);
            }
        }
    }

    /**
     * Hub-function registry prune loop: periodically prunes the registry, once per accepting
     * heartbeat timeout. Runs only while that timeout is positive.
     */
    private void runHubPruneLoop() {
        while (!stopped.get()) {
            // The timeout is re-read each cycle, so changing it to zero or less ends the loop
            // after the current wait.
            final long timeout = getConfig().getAcceptingHeartbeatTimeoutMillis();
            if (timeout <= 0) {
                return;
            }
            try {
                stopSignal.get().await(timeout, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            final ScHubRegistry registry = scHubRegistry.get();
            if (registry != null) {
                registry.prune();
            }
        }
    }

    /**
     * The hub-function bind URI is used only when the hub function is enabled and the URI is set;
     * otherwise the direct-connect bind URI is used, and having neither is an error.
     */
    private static InetSocketAddress bindAddress(final ScConfig config) {
        final URI bindUri = config.isHubFunctionEnabled() && config.getHubFunctionBindUri() != null
            ? config.getHubFunctionBindUri()
            : config.getDirectConnectBindUri();
        if (bindUri == null) {
            throw new IllegalStateException("No bind URI configured for SC server role");
        }
        final String host = bindUri.getHost() == null ? "0.0.0.0" : bindUri.getHost();
        int port = bindUri.getPort();
        if (port == -1) {
            port = "wss".equalsIgnoreCase(bindUri.getScheme()) ? DEFAULT_WSS_PORT : DEFAULT_WS_PORT;
        }
        return new InetSocketAddress(host, port);
    }

    private void configureConnection(final ScConnection conn) {
        final ScConfig config = getConfig();
        // Data frames go to handleMessage and control frames to handleControlMessage for every
        // link, accepted or initiated.
        conn.setMessageRouter(this::handleMessage);
        conn.setControlMessageListener(this::handleControlMessage);
        conn.setDisconnectWaitTimeout(config.getDisconnectTimeoutMillis());
        // Initiating connections use the initiating heartbeat timeout; accepted connections only
        // supervise incoming traffic with the accepting timeout.
        if (conn.isInitiator()) {
            // Worked values: an initiating timeout of 30000 gives the policy (30000, 60000); a
            // timeout of 0 gives (0, 1) because of the max with 1.
            conn.setHeartbeatPolicy(config.getInitiatingHeartbeatTimeoutMillis(),
                Math.max(config.getInitiatingHeartbeatTimeoutMillis() * 2, 1L));
        } else {
            conn.setHeartbeatPolicy(0, config.getAcceptingHeartbeatTimeoutMillis());
        }
    }

    /** Handles inbound control-plane messages (advertisement, address resolution). */
    private void handleControlMessage(final ScConnection conn, final ScMessage message) {
        // Handling has two stages: first relaying for frames not addressed to us, then local
        // processing of the function.
        final ScConfig config = getConfig();
        final ScVmac localVmac = config.getVmac();
        // Relay a unicast control message addressed to another node.
        final ScVmac destination = message.destination().orElse(null);
        // A unicast frame for another node is only forwarded and never processed locally; without
        // a live link to that VMAC it is dropped.
        if (destination != null && !destination.equals(localVmac)) {
            if (!destination.isBroadcast()) {
                final ScConnection target = connections.get(destination);
                if (target != null && target.isConnected()) {
                    target.forward(message);
                } else {
                    log.debug("SC network {} has no route for control message to {}", localVmac, destination);
                }
                return;
            }
            // A broadcast control message reaches every peer except the one it came from.
            for (final ScConnection peer : connections.values()) {
                if (peer != conn && peer.isConnected()) {
                    peer.forward(message);
                }
            }
        }
        final ScFunction function = message.standardFunction().orElse(null);
        // When the frame has no originating VMAC, the VMAC of the link it arrived on stands in as
        // the source.
        final ScVmac source = message.originating().orElse(conn.peerVmac());
        if (function == null) {
            log.debug("SC network {} ignoring unknown function {}", config.getVmac(), message.function());
            return;
        }
        switch (function) {
            case ADDRESS_RESOLUTION:
                handleAddressResolution(conn, message, config);
                break;
            case ADDRESS_RESOLUTION_ACK:
                handleAddressResolutionAck(message);
                break;
            case ADVERTISEMENT_SOLICITATION:
                sendAdvertisement(conn, source);
                break;
            case ADVERTISEMENT:
                if (source != null) {
                    // A later advertisement from the same source replaces the earlier one.
                    peerAdvertisements.put(source, new ScPayloadAdvertisement(DecodeBuffer.wrap(message.payload())));
                }
                break;
            case BVLC_RESULT:
                handleBvlcResult(message);
                break;
            default:
                log.debug("SC network {} ignoring control message {}", config.getVmac(), function.label());
                break;
        }
    }

    private void handleAddressResolution(final ScConnection conn, final ScMessage message, final ScConfig config) {
        final ScVmac source = message.originating().orElse(conn.peerVmac());
        // Direct connects are advertised only when enabled with at least one accept URI; the ACK
        // goes back on the arriving link, addressed to the requester and carrying the request's
        // message id.
        if (config.isDirectConnectEnabled() && !config.getDirectConnectAcceptUris().isEmpty()) {
            final String[] urls = config.getDirectConnectAcceptUris().stream()
                .map(URI::toString).toArray(String[]::new);
            conn.sendControlMessage(ScFunction.ADDRESS_RESOLUTION_ACK, source,
                new ScPayloadAddressResolutionAck(urls).toByteArray(), message.messageId());
        } else {
            // Otherwise a NAK BVLC-Result for Address-Resolution is returned with a communication
            // error class.
            conn.sendBvlcResult(new ScPayloadBvlcResult(ScFunction.ADDRESS_RESOLUTION.id(), 0,
                ErrorClass.COMMUNICATION.number(), 45,
                "node does not accept direct connections"));
        }
    }

    private void handleAddressResolutionAck(final ScMessage message) {
        // The originating VMAC is required because both the cache and the pending futures are
        // keyed by it.
        final ScVmac source = message.originating().orElse(null);
        if (source == null) {
            log.debug("SC network {} ignoring Address-Resolution-ACK without originating VMAC",
                getConfig().getVmac());
            return;
        }
        final ScPayloadAddressResolutionAck ack = new ScPayloadAddressResolutionAck(
            DecodeBuffer.wrap(message.payload()));
        // Malformed URIs are logged and skipped, so an answer with only bad entries resolves to an
        // empty list.
        final List<URI> urls = parseUriList(ack.urls());
        // The answer is cached first, then any waiting future completes with the same list.
        resolutions.put(source, new AddressResolution(urls, Instant.now()));
        completeResolution(source, urls);
    }

    private static List<URI> parseUriList(final String[] urls) {
        final List<URI> result = new ArrayList<>(urls.length);
        for (final String url : urls) {
            try {
                result.add(new URI(url));
            } catch (final URISyntaxException e) {
                log.warn("Ignoring malformed address-resolution URI {}", url, e);
            }
        }
        // List.copyOf returns an unmodifiable list, which is shared between the cache and callers.
        return List.copyOf(result);
    }

    private void handleBvlcResult(final ScMessage message) {
        final ScPayloadBvlcResult result = new ScPayloadBvlcResult(DecodeBuffer.wrap(message.payload()));
        // Only NAKs to Address-Resolution change state; every other BVLC-Result is logged and
        // otherwise ignored.
        if (result.isNak() && result.forFunction() == ScFunction.ADDRESS_RESOLUTION.id()) {
            // A NAK to Address-Resolution resolves the peer to no URIs.
            final ScVmac source = message.originating().orElse(null);
            if (source != null) {
                // The empty answer is cached like a normal one, so repeated requests within the
                // freshness window complete without asking again.
                resolutions.put(source, new AddressResolution(List.of(), Instant.now()));
                completeResolution(source, List.of());
            }
            return;
        }
        log.debug("SC network {} received BVLC-Result {}", getConfig().getVmac(), result);
    }

    private void completeResolution(final ScVmac vmac, final List<URI> urls) {
        // The future is removed before completing, so a request issued after this point starts a
        // new resolution.
        final CompletableFuture<List<URI>> pending = pendingResolutions.remove(vmac);
        if (pending != null) {
            pending.complete(urls);
        }
    }

    /**
     * Resolves the direct-connect URIs of a peer via hub Address-Resolution. A fresh cached answer
     * completes immediately; otherwise the request is sent through the connected hub and completes
     * when the peer answers (or faults on timeout).
     */
    public CompletableFuture<List<URI>> resolvePeerAddress(final ScVmac vmac) {
        Objects.requireNonNull(vmac, "vmac cannot be null");
        final ScConfig config = getConfig();
        final AddressResolution cached = resolutions.get(vmac);
        // Example: an answer received at T with a freshness of 60000 ms is served from the cache
        // until T plus 60 s.
        if (cached != null && cached.timestamp().plusMillis(config.getAddressResolutionFreshnessMillis())
            .isAfter(Instant.now())) {
            return CompletableFuture.completedFuture(cached.urls());
        }
        final ScConnection hub = hubConnection.get();
        // Without a live hub link the call fails immediately instead of creating a pending entry.
        if (hub == null || !hub.isConnected()) {
            return CompletableFuture.failedFuture(new IllegalStateException("no hub connection for address resolution"));
        }
        // Concurrent callers for the same VMAC share one future; orTimeout completes it
        // exceptionally with a TimeoutException if no answer arrives in time.
        final CompletableFuture<List<URI>> result = pendingResolutions.computeIfAbsent(vmac,
            key -> new CompletableFuture<List<URI>>().orTimeout(
                config.getAddressResolutionTimeoutMillis(), TimeUnit.MILLISECONDS));
        // The entry is removed on timeout too, and remove(key, value) leaves a newer future for
        // the same VMAC in place.
        result.whenComplete((urls, error) -> pendingResolutions.remove(vmac, result));
        // Every call that reaches this point sends a request through the hub, even one that joined
        // an existing pending future.
        hub.sendControlMessage(ScFunction.ADDRESS_RESOLUTION, vmac, new byte[0]);
        return result;
    }

    /** Returns the latest received advertisement for a peer, or empty if none known. */
    public Optional<ScPayloadAdvertisement> peerAdvertisement(final ScVmac vmac) {
        return Optional.ofNullable(peerAdvertisements.get(vmac));
    }

    /** Advertises our node state to a peer. */
    private void sendAdvertisement(final ScConnection conn, final ScVmac destination) {
        final ScConfig config = getConfig();
        // Advertise our current hub role (1 primary, 2 failover) on the hub connection, 0 otherwise,
        // together with our capabilities.
        final int status = conn == hubConnection.get() ? hubRole.get() : 0;
        final ScPayloadAdvertisement advertisement = new ScPayloadAdvertisement(status,
            config.isDirectConnectEnabled(), config.getMaxBvlcLengthAccepted(),
            config.getMaxNpduLengthAccepted());
        conn.sendControlMessage(ScFunction.ADVERTISEMENT, destination, advertisement.toByteArray());
    }

    /** Solicits advertisements from all peers via the hub (broadcast solicitation). */
    public void sendAdvertisementSolicitation() {
        // Solicitation needs a live hub link; without one the call does nothing.
        final ScConnection hub = hubConnection.get();
        if (hub != null && hub.isConnected()) {
            hub.sendControlMessage(ScFunction.ADVERTISEMENT_SOLICITATION, ScVmac.BROADCAST, new byte[0]);
        }
    }

    private void handleMessage(final ScMessage message) {
        final ScConfig config = getConfig();
        final ScVmac localVmac = config.getVmac();
        final ScVmac source = message.originating().orElse(null);
        final ScVmac destination = message.destination().orElse(null);
        // A broadcast received as a hub is relayed to all other attached nodes and still delivered
        // locally. A plain client simply consumes it.
        if (destination != null && destination.isBroadcast() && scHubRegistry.get() != null) {
            deliverToApduListener(message);
            for (final ScConnection peer : connections.values()) {
                // Exclude the originating connection so the broadcast is not echoed back to its source.
                if (peer.isConnected() && (source == null || !source.equals(peer.peerVmac()))) {
                    // A frame without an originating VMAC is relayed with our own VMAC as source.
                    peer.relay(source == null ? localVmac : source, destination, message.payload());
                }
            }
            return;
        }
        // A unicast for another node is relayed over a live link to that VMAC and never delivered
        // locally.
        if (destination != null && !destination.isBroadcast() && !destination.equals(localVmac)) {
            final ScConnection peer = connections.get(destination);
            if (peer != null && peer.isConnected()) {
                peer.relay(source == null ? localVmac : source, destination, message.payload());
                return;
            }
            // As a hub with no connection for the destination, reply to the source with a NAK
            // "no route" instead of forwarding.
            if (scHubRegistry.get() != null && source != null) {
                final ScConnection srcConn = connections.get(source);
                if (srcConn != null && srcConn.isConnected()) {
                    final ScPayloadBvlcResult result = new ScPayloadBvlcResult(
                        ScFunction.ENCAPSULATED_NPDU.id(), 0, 0, 0, "No route to " + destination);
                    srcConn.sendBvlcResult(result);
                }
            }
            log.debug("SC network {} has no route to destination {}", config.getVmac(), destination);
            return;
        }
        // Reached for frames with no destination, broadcasts received as a plain node, and frames
        // addressed to our VMAC.
        deliverToApduListener(message);
    }

    /** Returns the current SC connection-status snapshot. */
    public ScNetworkStatus statusSnapshot() {
        final List<SCHubFunctionConnection> hubFunction = new ArrayList<>();
        final List<SCDirectConnection> direct = new ArrayList<>();
        // Iterates all metadata, including closed links, so disconnected entries appear as
        // NOT_CONNECTED with their disconnect time.
        for (final Map.Entry<ScConnection, ConnectionMeta> entry : connectionMeta.entrySet()) {
            final ScConnection conn = entry.getKey();
            final ConnectionMeta meta = entry.getValue();
            // A link counts as connected only when no disconnect time is recorded and it still
            // reports itself connected.
            final Enumerated state = meta.disconnectedAt() == null && conn.isConnected()
                ? new Enumerated(SCConnectionState.CONNECTED.number())
                : new Enumerated(SCConnectionState.NOT_CONNECTED.number());
            final DateTime disconnected = meta.disconnectedAt() == null
                ? UNSPECIFIED_DATETIME : toDateTime(meta.disconnectedAt());
            final Optional<BacnetError> error = meta.error() == null
                ? Optional.empty()
                : Optional.of(new BacnetError(ErrorClass.COMMUNICATION, ErrorCode.OPERATIONAL_PROBLEM));
            final Optional<CharacterString> errorDetails = meta.error() == null
                ? Optional.empty()
                : Optional.of(new CharacterString(String.valueOf(meta.error().getMessage())));
            if (meta.initiated()) {
                // Initiated links appear as direct connections only with a known URI and only
                // while they are not the current hub link; the hub link is reported separately
                // through the primary and failover records.
                if (meta.peerUri() != null && conn != hubConnection.get()) {
                    direct.add(new SCDirectConnection(
                        new CharacterString(meta.peerUri().toString()),
                        state,
                        toDateTime(meta.connectedAt()),
                        disconnected,
                        Optional.ofNullable(toHostNPort(meta.remoteAddress())),
                        Optional.ofNullable(conn.peerVmac() == null ? null
                            : new OctetString(conn.peerVmac().toBytes())),
                        Optional.ofNullable(conn.peerUuid() == null ? null
                            : new OctetString(uuidBytes(conn.peerUuid()))),
                        error, errorDetails));
                }
            } else {
                // Accepted links are listed as hub-function connections, with zero-filled VMAC and
                // UUID octets when the peer has not supplied them.
                hubFunction.add(new SCHubFunctionConnection(
                    state,
                    toDateTime(meta.connectedAt()),
                    disconnected,
                    toHostNPort(meta.remoteAddress()),
                    new OctetString(conn.peerVmac() == null ? new byte[ScVmac.VMAC_LENGTH] : conn.peerVmac().toBytes()),
                    new OctetString(conn.peerUuid() == null ? new byte[16] : uuidBytes(conn.peerUuid())),
                    error, errorDetails));
            }
        }
        return new ScNetworkStatus(
            hubConnectorState(),
            Optional.ofNullable(primaryHubStatus.get()),
            Optional.ofNullable(failoverHubStatus.get()),
            List.copyOf(hubFunction),
            List.copyOf(direct),
            List.copyOf(failedRequests));
    }

    /** Registers a listener notified whenever the connection status changes. */
    public void addStatusListener(final Consumer<ScNetworkStatus> listener) {
        statusListeners.add(Objects.requireNonNull(listener, "listener cannot be null"));
    }

    private void notifyStatusListeners() {
        // No snapshot is built when nobody listens; a listener that throws is logged and the
        // remaining listeners still run.
        if (statusListeners.isEmpty()) {
            return;
        }
        final ScNetworkStatus snapshot = statusSnapshot();
        for (final Consumer<ScNetworkStatus> listener : statusListeners) {
            try {
                listener.accept(snapshot);
            } catch (final RuntimeException e) {
                log.warn("SC status listener failed", e);
            }
        }
    }

    private SCHubConnectorState hubConnectorState() {
        return switch (hubRole.get()) {
            case 1 -> SCHubConnectorState.CONNECTED_TO_PRIMARY;
            case 2 -> SCHubConnectorState.CONNECTED_TO_FAILOVER;
            default -> SCHubConnectorState.NO_HUB_CONNECTION;
        };
    }

    private void updateHubStatus(final ScConnection conn, final URI hubUri, final boolean primary,
                                 final SCConnectionState state, final Throwable error) {
        // The connect time comes from the link; the disconnect time is the current time when the
        // link is down and unspecified while it is up.
        final SCHubConnection status = new SCHubConnection(
            new Enumerated(state.number()),
            conn.connectedAt() == null ? UNSPECIFIED_DATETIME : toDateTime(conn.connectedAt()),
            conn.isConnected() ? UNSPECIFIED_DATETIME : toDateTime(Instant.now()),
            error == null ? Optional.empty()
                : Optional.of(new BacnetError(ErrorClass.COMMUNICATION, ErrorCode.OPERATIONAL_PROBLEM)),
            error == null ? Optional.empty()
                : Optional.of(new CharacterString(String.valueOf(error.getMessage()))));
        // Each slot keeps only the latest record for its hub, so the primary and failover
        // histories stay apart.
        if (primary) {
            primaryHubStatus.set(status);
        } else {
            failoverHubStatus.set(status);
        }
    }

    private void recordFailedRequest(final URI peerUri, final Throwable error) {
        final SCFailedConnectionRequest failed = new SCFailedConnectionRequest(
            toDateTime(Instant.now()),
            new HostNPort(new HostAddress.Name(new CharacterString(
                peerUri.getHost() == null ? peerUri.toString() : peerUri.getHost())),
                peerUri.getPort() == -1 ? Optional.empty() : Optional.of(peerUri.getPort())),
            Optional.empty(),
            Optional.empty(),
            new BacnetError(ErrorClass.COMMUNICATION, ErrorCode.OPERATIONAL_PROBLEM),
            Optional.of(new CharacterString(String.valueOf(error.getMessage()))));
        failedRequests.add(failed);
        // Trims from the front, so the list keeps the newest 64 failures.
        while (failedRequests.size() > MAX_FAILED_REQUESTS) {
            failedRequests.remove(0);
        }
        notifyStatusListeners();
    }

    /** Bookkeeping for a live or recently-closed SC connection. */
    private record ConnectionMeta(URI peerUri, InetSocketAddress remoteAddress, Instant connectedAt,
                                  Instant disconnectedAt, boolean initiated) {
        private Throwable error() {
            return null;
        }
    }

    private void deliverToApduListener(final ScMessage message) {
        final Npdu npdu;
        try {
            // A payload that is not a valid NPDU is logged and dropped without reaching either
            // listener.
            npdu = Npdu.decode(DecodeBuffer.wrap(message.payload()));
        } catch (final BacnetParseException e) {
            log.warn("SC network {} discarding malformed NPDU", getConfig().getVmac(), e);
            return;
        }
        final ScVmac source = message.originating().orElse(null);
        // The source address is the originating node's VMAC, consistent with localAddress().
        final Address sourceAddress = new Address(getConfig().getNetworkNumber(),
            new OctetString(source == null ? new byte[ScVmac.VMAC_LENGTH] : source.toBytes()));
        // A frame without a destination or with the broadcast VMAC counts as a broadcast.
        final ScVmac frameDestination = message.destination().orElse(null);
        final boolean broadcast = frameDestination == null || frameDestination.isBroadcast();
        final NetworkListener network = networkListener.get();
        // A network listener takes precedence and receives every NPDU, network-layer messages
        // included; the APDU listener is used only when none is set.
        if (network != null) {
            network.onNpduReceived(this, sourceAddress, npdu, broadcast);
            return;
        }
        // Fallback: deliver to the local APDU listener, ignoring network-layer messages.
        if (npdu.networkLayerMessage()) {
            log.debug("SC network {} ignoring network-layer message", getConfig().getVmac());
            return;
        }
        final ApduListener listener = apduListener.get();
        if (listener != null) {
            listener.onApduReceived(sourceAddress, npdu.payload());
        }
    }

    private record AddressResolution(List<URI> urls, Instant timestamp) {
    }

    /** Converts an {@link Instant} to a connectivity-status {@link DateTime} in the system time zone. */
    private static DateTime toDateTime(final Instant instant) {
        // Uses the JVM default zone, so reported times shift with the host's zone setting.
        final ZonedDateTime zoned = instant.atZone(ZoneId.systemDefault());
        return new DateTime(BacnetDate.of(zoned.toLocalDate()), BacnetTime.of(zoned.toLocalTime()));
    }

    /**
     * Converts a peer socket address to a {@link HostNPort}: an IP address with port when resolved,
     * otherwise a host name (empty when no address is available) without port.
     */
    private static HostNPort toHostNPort(final InetSocketAddress address) {
        // A null address gives an empty host name; an unresolved one gives its host string; both
        // are reported without port.
        if (address == null || address.getAddress() == null) {
            return new HostNPort(new HostAddress.Name(
                new CharacterString(address == null ? "" : address.getHostString())), Optional.empty());
        }
        return new HostNPort(
            new HostAddress.IpAddress(new OctetString(address.getAddress().getAddress())),
            Optional.of(address.getPort()));
    }

    /** Returns the 16 big-endian bytes of a UUID. */
    private static byte[] uuidBytes(final UUID uuid) {
        final ByteBuffer buffer = ByteBuffer.allocate(16);
        // Most significant bits first, then least significant, giving the 16 bytes in the UUID's
        // canonical order.
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    /**
     * Maps the MAC of a BACnet {@link Address} to an {@link ScVmac}: a 6-octet MAC is used
     * directly, anything else is treated as broadcast.
     */
    private static ScVmac vmacFrom(final Address destination) {
        final byte[] mac = destination.macAddress().bytes();
        // Example: a 6-octet MAC becomes that VMAC, while an empty or 1-octet MAC, such as a
        // BACnet broadcast address, maps to the broadcast VMAC.
        if (mac.length == ScVmac.VMAC_LENGTH) {
            return new ScVmac(mac);
        }
        return ScVmac.BROADCAST;
    }
}
