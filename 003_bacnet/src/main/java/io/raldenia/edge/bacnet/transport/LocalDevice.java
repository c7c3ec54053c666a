package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.apdu.AbortApdu;
import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ApduCodec;
import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.apdu.ConfirmedRequestApdu;
import io.raldenia.edge.bacnet.apdu.ErrorApdu;
import io.raldenia.edge.bacnet.apdu.RejectApdu;
import io.raldenia.edge.bacnet.apdu.SegmentAckApdu;
import io.raldenia.edge.bacnet.apdu.SimpleAckApdu;
import io.raldenia.edge.bacnet.apdu.UnconfirmedRequestApdu;
import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.npdu.NetworkLayerMessage;
import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.AbortReason;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.EnableDisable;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.RejectReason;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.util.Encodings;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade wiring one or more {@link Network}s, a {@link TransactionStateMachine}, a
 * {@link RoutingTable}, and a {@link ServiceHandlerRegistry} together. The public API
 * consumed by clients.
 *
 * <p>Transports are attached statically at construction via
 * {@link Builder#addTransport(Network)}; each {@link Network} carries its own
 * {@code localAddress()}, so the device exposes the full attached set through
 * {@link #localAddresses()}. A single-transport caller is just a one-element list.</p>
 */
public final class LocalDevice implements NetworkListener {

    private static final Logger log = LoggerFactory.getLogger(LocalDevice.class);

    /** Maximum APDU length advertised in originated confirmed requests. */
    private static final int DEFAULT_MAX_APDU_LENGTH = 1476;
    /** Starting hop count for non-forwarded NPDUs. */
    private static final int INITIAL_HOP_COUNT = 255;
    /** Header overhead inside a ComplexACK that leaves room for service parameters. */
    private static final int UNSEGMENTED_COMPLEX_ACK_HEADER_SIZE = 3; // PDU type + control + invoke id
    /** Header overhead inside a segmented ComplexACK (PDU type + control + invoke id + seq + window). */
    private static final int SEGMENTED_COMPLEX_ACK_HEADER_SIZE = 5;
    /** Actual window size reported in SegmentACKs for incoming segmented requests. */
    private static final int SERVER_REQUEST_WINDOW_SIZE = 1;
    /** Proposed server window size for segmented ComplexACK responses. */
    private static final int SERVER_RESPONSE_WINDOW_SIZE = 1;
    /** BACnet global broadcast network number. */
    private static final int GLOBAL_BROADCAST_NETWORK = 65535;

    private final List<Network> networks;
    private final TransactionStateMachine transactionStateMachine;
    private final RoutingTable routingTable = new RoutingTable();
    private final ServiceHandlerRegistry serviceHandlerRegistry = new ServiceHandlerRegistry();
    private final Map<Integer, IncomingSegmentedRequest> incomingRequests = new ConcurrentHashMap<>();
    private final Map<Integer, OutgoingSegmentedResponse> outgoingResponses = new ConcurrentHashMap<>();
    /** Injected clock used for all segmented-transfer age/timeout bookkeeping. */
    private final Clock clock;
    /** Idle timeout after which an incomplete segmented transfer is expired. */
    private final Duration segmentedTransferTimeout;
    /** Broadcast forwarding budget: relayed broadcasts allowed per second. */
    private final int broadcastForwardBudgetPerSecond;
    /** Start of the current broadcast-forward accounting window (epoch millis). */
    private final AtomicLong broadcastWindowStartMs = new AtomicLong(Long.MIN_VALUE);
    /** Broadcasts forwarded within the current window. */
    private final AtomicInteger broadcastWindowCount = new AtomicInteger();
    private final AtomicBoolean running = new AtomicBoolean();
    /** Lazily-created single-thread housekeeping executor that periodically expires abandoned segmented transfers. */
    private volatile ScheduledExecutorService segmentedSweeper;
    private volatile ScheduledFuture<?> segmentedSweepTask;
    /** DeviceCommunicationControl state (a requested DISABLE is stored as {@link EnableDisable#DISABLE_INITIATION}). */
    private volatile EnableDisable communicationControl = EnableDisable.ENABLE;
    private volatile ScheduledFuture<?> communicationControlExpiryTask;
    /** Optional password operators may set; validated against incoming requests when present. Empty disables enforcement. */
    private volatile Optional<String> communicationControlPassword = Optional.empty();
    /** Optional sink notified of every APDU crossing the wire; {@code null} when no observer is registered. */
    private volatile ApduObserver apduObserver;

    private LocalDevice(final List<Network> networks,
                        final Clock clock,
                        final Duration timeout,
                        final int maxRetries,
                        final Duration segmentedTransferTimeout,
                        final io.raldenia.edge.bacnet.persistence.Persistence persistence,
                        final int broadcastForwardBudgetPerSecond) {

        this.networks = List.copyOf(networks);
        this.clock = clock;
        this.broadcastForwardBudgetPerSecond = broadcastForwardBudgetPerSecond;
        this.segmentedTransferTimeout = segmentedTransferTimeout;

        transactionStateMachine = new TransactionStateMachine(
                (destination, apduBytes) -> routeSend(destination, apduBytes, true),
                clock, timeout, maxRetries);

        // Opt-in persistence: the learned routing table is restored on start() so a restart
        // does not need to re-learn the network topology.
        if (persistence != null) {
            routingTable.setPersistence(persistence, "routingTable");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Starts the transaction state machine and all underlying datalinks. */
    public void start() {
        running.set(true);
        transactionStateMachine.start();
        routingTable.load();

        // Wire every attached network to this device, start it, and register its direct route.
        //
        // A failure to bind one datalink (e.g. the BACnet/IP UDP port is already taken)
        // must not leave the device half-running: stop() the whole device before
        // propagating.
        try {
            // With two or more datalinks, start them concurrently so their bind latencies
            // overlap; a single network skips the parallel-stream overhead.
            if (networks.size() > 1) {
                networks.parallelStream().forEach(network -> {
                    network.setApduListener(this::onApduReceived);
                    network.setNetworkListener(this);
                    network.start();
                });
            } else {
                for (final Network network : networks) {
                    network.setApduListener(this::onApduReceived);
                    network.setNetworkListener(this);
                    network.start();
                }
            }
            // Routing-table population stays sequential; it runs only after every network
            // started, so a failed start unwinds through the catch below with no direct
            // routes added.
            for (final Network network : networks) {
                routingTable.addDirectRoute(network.localAddress());
            }
        } catch (RuntimeException e) {
            // stop() closes the transaction state machine and stops and unwires every
            // network, so any that did start are unwound along with the failed one.
            running.set(false);
            stop();
            throw e;
        }

        // Announce the device's networks to its peers (I-Am-Router-To-Network) on every
        // datalink that can carry it. A no-op for datalinks without NPDU routing.
        for (final Network network : networks) {
            advertiseRouter(network);
        }
    }

    /** Stops all underlying datalinks and shuts down the housekeeping tasks. */
    public void stop() {
        // Flip running first so sends racing with this shutdown become no-ops
        // (routeSend gates on running).
        running.set(false);

        transactionStateMachine.close();

        // Cancel segmented-transfer housekeeping before shutting the datalinks.
        // shutdownNow is fine — abandoned segmented transfers are torn down with the device.
        final ScheduledFuture<?> task = segmentedSweepTask;
        if (task != null) {
            task.cancel(false);
        }
        final ScheduledExecutorService sweeper = segmentedSweeper;
        if (sweeper != null) {
            sweeper.shutdownNow();
            segmentedSweeper = null;
        }

        // Cancel any pending DCC duration-expiry task.
        final ScheduledFuture<?> dcc = communicationControlExpiryTask;
        if (dcc != null) {
            dcc.cancel(false);
            communicationControlExpiryTask = null;
        }

        for (final Network network : networks) {
            network.stop();
            network.setApduListener(null);
            // Unwire the routed-NPDU callback; a subsequent start() rebinds it.
            network.setNetworkListener(null);
        }
    }

    /** @return the number of in-flight incoming segmented requests eligible for sweeping (testing). */
    int pendingSegmentedRequestCount() {
        return incomingRequests.size();
    }

    /** @return the number of in-flight segmented server responses eligible for sweeping (testing). */
    int pendingSegmentedResponseCount() {
        return outgoingResponses.size();
    }

    /**
     * Lazily starts the segmented-transfer sweeper the first time it is needed.
     * The sweeper runs on its own single-threaded {@link ScheduledExecutorService} so the
     * abandonment timeout doesn't depend on any caller submitting work to drive housekeeping —
     * even an isolated incomplete transfer is reclaimed within one sweep interval of its deadline.
     */
    private ScheduledExecutorService ensureSegmentedSweeper() {
        ScheduledExecutorService sweeper = segmentedSweeper;
        if (sweeper == null || sweeper.isShutdown()) {
            synchronized (this) {
                sweeper = segmentedSweeper;
                if (sweeper == null || sweeper.isShutdown()) {
                    sweeper = Executors.newSingleThreadScheduledExecutor(
                            Thread.ofPlatform().name("bacnet-segmented-sweeper").daemon(true).factory());
                    segmentedSweeper = sweeper;
                    // Sweep once per second.
                    segmentedSweepTask = sweeper.scheduleWithFixedDelay(
                            this::sweepSegmentedTransfers, 1, 1, TimeUnit.SECONDS);
                }
            }
        }
        return sweeper;
    }

    /**
     * Expires any in-flight segmented transfer (incoming reassembly or outgoing server response)
     * whose idle deadline has elapsed. Cleared entries are logged at WARN with enough detail to
     * diagnose the abandoned transfer (remote address, invoke id, last activity).
     */
    private void sweepSegmentedTransfers() {
        final Instant now = clock.instant();
        incomingRequests.values().removeIf(state -> {
            if (now.isAfter(state.expiresAt)) {
                log.warn("Expiring incomplete incoming segmented request from {} invokeId {} (last segment received at {})",
                        state.source, state.invokeId, state.lastActivity);
                return true;
            }
            return false;
        });
        outgoingResponses.values().removeIf(state -> {
            if (now.isAfter(state.expiresAt)) {
                log.warn("Expiring incomplete outgoing segmented response to {} invokeId {} (last ack at {})",
                        state.destination, state.invokeId, state.lastActivity);
                return true;
            }
            return false;
        });
    }

    /**
     * The BACnet addresses of every attached transport, one per network.
     *
     * @return an unmodifiable list of local addresses, in attachment order
     */
    public List<Address> localAddresses() {
        return networks.stream()
                .map(Network::localAddress)
                .toList();
    }

    /**
     * Exposes the routing table for integration and diagnostics — both to query the learned
     * routes and to install pre-configured routes up front rather than relying entirely on
     * Who-Is-Router discovery.
     *
     * @return the device's routing table
     */
    public RoutingTable routingTable() {
        return routingTable;
    }

    // --- Confirmed service handling ---

    /**
     * Registers a handler for an incoming confirmed service request.
     *
     * @param serviceChoice the confirmed service choice to handle
     * @param handler       the handler to invoke
     */
    public void registerConfirmedServiceHandler(final int serviceChoice, final ConfirmedServiceHandler handler) {
        serviceHandlerRegistry.registerConfirmed(serviceChoice, handler);
    }

    /**
     * Registers a handler for an incoming unconfirmed service request.
     *
     * @param serviceChoice the unconfirmed service choice to handle
     * @param handler       the handler to invoke
     */
    public void registerUnconfirmedServiceHandler(final int serviceChoice, final UnconfirmedServiceHandler handler) {
        serviceHandlerRegistry.registerUnconfirmed(serviceChoice, handler);
    }

    /**
     * Observer notified of APDUs crossing the device's network boundary.
     * {@link #onApduReceived received} fires for each inbound APDU once it is decoded, before it
     * is dispatched; {@link #onApduSent sent} fires for each outbound APDU just before it is
     * handed to the routing layer.
     *
     * <p>Observers are invoked synchronously on the dispatching thread; an observer that throws
     * is caught and logged so it cannot break APDU processing.</p>
     *
     * @see #setApduObserver
     */
    public interface ApduObserver {
        /**
         * Called for each inbound APDU received from {@code source}.
         *
         * @param source the originating device address
         * @param apdu   the decoded APDU
         */
        void onApduReceived(Address source, Apdu apdu);

        /**
         * Called for each outbound APDU toward {@code destination}, immediately before it is
         * transmitted. Observers see requests, responses, acks, and aborts alike.
         *
         * @param destination the destination device address
         * @param apdu        the decoded APDU
         */
        void onApduSent(Address destination, Apdu apdu);
    }

    /**
     * Sets or clears the single APDU observer that receives inbound and outbound APDUs.
     *
     * @param observer the observer, or {@code null} to remove observation
     */
    public void setApduObserver(final ApduObserver observer) {
        this.apduObserver = observer;
    }

    private void fireApduReceived(final Address source, final Apdu apdu) {
        final ApduObserver observer = apduObserver;
        if (observer == null) {
            return;
        }
        try {
            observer.onApduReceived(source, apdu);
        } catch (RuntimeException e) {
            log.warn("ApduObserver threw for inbound {} from {}: {}", apdu.pduType(), source, e.getMessage());
        }
    }

    private void fireApduSent(final Address destination, final byte[] apduBytes) {
        final ApduObserver observer = apduObserver;
        if (observer == null) {
            return;
        }
        try {
            // Decode the encoded APDU we just built so observers see the same typed APDU the
            // inbound side reports, without changing the byte-level send path.
            observer.onApduSent(destination, ApduCodec.decode(DecodeBuffer.wrap(apduBytes)));
        } catch (BacnetParseException e) {
            // Unparseable bytes — shouldn't normally occur since we encode them ourselves,
            // but skip rather than throw so observation can't affect dispatching.
            log.trace("ApduObserver skipped undecodable outbound APDU to {}: {}", destination, e.getMessage());
        } catch (RuntimeException e) {
            log.warn("ApduObserver threw for outbound APDU to {}: {}", destination, e.getMessage());
        }
    }

    /**
     * Sends a confirmed service request asynchronously.
     *
     * <p>This method always builds an unsegmented originating request.</p>
     *
     * @param destination the destination device address
     * @param serviceChoice the confirmed service choice
     * @param serviceParameters the encoded service parameter bytes
     * @return a future that completes with the response APDU
     */
    public CompletableFuture<Apdu> sendConfirmedRequest(final Address destination,
                                                         final int serviceChoice,
                                                         final byte[] serviceParameters) {
        if (!running.get()) {
            throw new IllegalStateException("LocalDevice is not running");
        }

        if (communicationControl != EnableDisable.ENABLE) {
            throw new io.raldenia.edge.bacnet.exception.CommunicationDisabledException(
                    "Device communication is disabled");
        }

        final var template = ConfirmedRequestApdu.unsegmented(
                true, 65, DEFAULT_MAX_APDU_LENGTH, 0, serviceChoice, serviceParameters);

        return transactionStateMachine.sendConfirmedRequest(destination, template);
    }

    /**
     * Sends an unconfirmed service request.
     *
     * <p>I-Am is permitted even while communication is disabled so the device remains
     * discoverable; every other service is suppressed silently.</p>
     *
     * @param destination the destination device address
     * @param serviceChoice the unconfirmed service choice
     * @param serviceParameters the encoded service parameter bytes
     */
    public void sendUnconfirmedRequest(final Address destination,
                                        final int serviceChoice,
                                        final byte[] serviceParameters) {
        if (!running.get()) {
            throw new IllegalStateException("LocalDevice is not running");
        }

        if (communicationControl != EnableDisable.ENABLE
                && serviceChoice != UnconfirmedServiceChoice.I_AM.number()) {
            log.debug("Unconfirmed request {} suppressed: device communication is disabled", serviceChoice);
            return;
        }

        final byte[] encoded = Encodings.encode(new UnconfirmedRequestApdu(serviceChoice, serviceParameters));
        routeSend(destination, encoded, false);
    }

    /**
     * Applies a DeviceCommunicationControl service call. {@link EnableDisable#DISABLE} maps to
     * {@link EnableDisable#DISABLE_INITIATION} so I-Am remains emittable and the device's presence
     * stays discoverable; {@link EnableDisable#DISABLE_INITIATION} is applied verbatim. A positive
     * {@code minutes} starts a one-shot expiry timer that auto-restores {@link EnableDisable#ENABLE};
     * a non-positive value leaves the disable in place until another DCC call.
     *
     * @param enableDisable the requested state
     * @param minutes       duration before automatic restoration to ENABLE (0 = no timer)
     * @param password      supplied password, or {@link Optional#empty()} when none is included
     *                      in the request APDU
     * @throws ServiceException with {@code ErrorCode.PASSWORD_FAILURE} when a device password
     *                          is configured (see {@link #setCommunicationControlPassword(Optional)})
     *                          and the supplied value does not match
     */
    public void setCommunicationControl(final EnableDisable enableDisable, final int minutes,
                                        final Optional<String> password) throws ServiceException {
        final Optional<String> expected = communicationControlPassword;
        if (expected.isPresent() && !expected.equals(password)) {
            throw new ServiceException(ErrorClass.SERVICES, ErrorCode.PASSWORD_FAILURE,
                    "DeviceCommunicationControl password mismatch");
        }

        final EnableDisable effective = enableDisable == EnableDisable.DISABLE
                ? EnableDisable.DISABLE_INITIATION
                : enableDisable;
        communicationControl = effective;

        // Replace any pending expiry timer regardless of outcome so the most recent DCC call wins.
        final ScheduledFuture<?> existing = communicationControlExpiryTask;
        if (existing != null) {
            existing.cancel(false);
            communicationControlExpiryTask = null;
        }

        if (effective != EnableDisable.ENABLE && minutes > 0) {
            final ScheduledExecutorService scheduler = ensureSegmentedSweeper();
            communicationControlExpiryTask = scheduler.schedule(
                    () -> communicationControl = EnableDisable.ENABLE, minutes, TimeUnit.MINUTES);
        }

        log.info("Device communication control set to {} (duration {} min)", effective, minutes);
    }

    /** Current DeviceCommunicationControl state. */
    public EnableDisable communicationControlState() {
        return communicationControl;
    }

    /**
     * Configures the device password required by DeviceCommunicationControl requests.
     * Pass {@link Optional#empty()} to disable password enforcement (the default).
     *
     * @param password the expected password, or empty to disable enforcement
     */
    public void setCommunicationControlPassword(final Optional<String> password) {
        this.communicationControlPassword = password;
    }

    // --- NetworkListener callback ---

    /**
     * An NPDU arrived on {@code network}; handled as a non-broadcast frame.
     */
    @Override
    public void onNpduReceived(final Network network, final Address source, final Npdu npdu) {
        onNpduReceived(network, source, npdu, false);
    }

    /**
     * An NPDU arrived on {@code network}. Network-layer messages are dispatched to the
     * appropriate handler; NPDUs carrying a destination network go through the routing
     * function; ordinary APDUs are decoded and dispatched locally. A datalink broadcast is
     * additionally relayed to every other attached network whose datalink supports NPDU routing.
     */
    @Override
    public void onNpduReceived(final Network network, final Address source, final Npdu npdu,
                               final boolean broadcast) {
        if (!running.get()) {
            return;
        }

        // Loop-avoidance: drop any NPDU this device originated. A relayed broadcast keeps the
        // originator's SNET/SADR, so the originator recognises it when it loops back around; the
        // hop count bounds it everywhere else.
        if (isSelfSource(network, source, npdu)) {
            log.trace("Dropping NPDU originated by this device (source {})", source);
            return;
        }

        if (npdu.networkLayerMessage()) {
            handleNetworkLayerMessage(network, source, npdu);
            return;
        }

        final Optional<Integer> destinationNetwork = npdu.destinationNetwork();
        if (destinationNetwork.isPresent()) {
            // DNET present: the NPDU is for us (if DADR is absent/empty or addresses our device) or
            // needs forwarding (routing function).
            handleRoutedNpdu(network, source, npdu);
            return;
        }

        // No destination network component: addressed directly at this datalink. A broadcast
        // is dispatched locally and relayed to the other attached networks.
        if (broadcast) {
            forwardBroadcast(network, source, npdu);
        }
        final Address resolvedSource = resolveSource(network, source, npdu);
        onApduReceived(resolvedSource, npdu.payload());
    }

    /**
     * Relays a broadcast {@code npdu} received on {@code ingress} to every other attached
     * network whose datalink supports NPDU routing, as a global broadcast (DNET 0xFFFF), so a device
     * takes it whatever number it knows its own network by. The hop count is decremented
     * first; a broadcast whose hop count is already exhausted is not forwarded, which also bounds
     * any routing loop. The source is SNET/SADR when the NPDU already carries it (a broadcast that
     * has been routed before) or the ingress network's number and the originator's MAC
     * ({@code source}, the datalink source) otherwise, so that answers route back to the
     * originator.
     *
     * <p>The relay is subject to a forward budget ({@code broadcastForwardBudgetPerSecond}) so a
     * broadcast storm cannot force unbounded relay fan-out. Excess broadcasts within the budget
     * window are dropped.</p>
     */
    private void forwardBroadcast(final Network ingress, final Address source, final Npdu npdu) {
        if (networks.size() < 2 || !allowBroadcastForward()) {
            return;
        }
        final int hopCount = npdu.hopCount().map(h -> h - 1).orElse(INITIAL_HOP_COUNT);
        if (hopCount <= 0) {
            return;
        }
        for (final Network out : networks) {
            if (out == ingress || !out.supportsNpduRouting()) {
                continue;
            }
            final Optional<Integer> sourceNetwork = npdu.sourceNetwork()
                    .or(() -> Optional.of(ingress.localAddress().networkNumber()));
            final Optional<io.raldenia.edge.bacnet.type.primitive.OctetString> sourceAddress = npdu.sourceAddress()
                    .or(() -> Optional.of(source.macAddress()));
            final Npdu forwarded = new Npdu(npdu.networkLayerMessage(), npdu.expectingReply(), npdu.priority(),
                    Optional.of(GLOBAL_BROADCAST_NETWORK), Optional.empty(),
                    sourceNetwork, sourceAddress,
                    Optional.of(hopCount), npdu.payload());
            final Address broadcastDest = new Address(out.localAddress().networkNumber(),
                    new io.raldenia.edge.bacnet.type.primitive.OctetString(new byte[0]));
            try {
                out.sendNpdu(broadcastDest, forwarded);
            } catch (RuntimeException e) {
                log.warn("Failed forwarding broadcast from network {} to {}: {}",
                        ingress.localAddress().networkNumber(), out.localAddress().networkNumber(), e.getMessage());
            }
        }
    }

    /**
     * Consumes one unit of the broadcast-forward budget. Returns {@code true} when the relay
     * may proceed; {@code false} (and warns) once the per-second budget is exhausted. The window
     * rolls once a full second elapses, resetting the counter.
     */
    private boolean allowBroadcastForward() {
        if (broadcastForwardBudgetPerSecond <= 0) {
            return false;
        }
        final long now = clock.millis();
        final long windowStart = broadcastWindowStartMs.get();
        if (windowStart == Long.MIN_VALUE || now - windowStart >= 1_000L) {
            broadcastWindowStartMs.set(now);
            broadcastWindowCount.set(0);
        }
        if (broadcastWindowCount.incrementAndGet() > broadcastForwardBudgetPerSecond) {
            log.warn("Broadcast forward budget exhausted ({} /s) — dropping excess relays",
                    broadcastForwardBudgetPerSecond);
            return false;
        }
        return true;
    }

    /** Decodes a local (non-routed) APDU and dispatches it. */
    private void onApduReceived(final Address source, final byte[] apduBytes) {
        final Apdu apdu;
        try {
            apdu = ApduCodec.decode(DecodeBuffer.wrap(apduBytes));
        } catch (io.raldenia.edge.bacnet.exception.BacnetParseException e) {
            log.warn("Discarding malformed APDU from {}: {}", source, e.getMessage());
            return;
        }

        fireApduReceived(source, apdu);

        switch (apdu) {
            case ConfirmedRequestApdu request -> handleConfirmedRequest(source, request);
            case UnconfirmedRequestApdu request -> handleUnconfirmedRequest(source, request);
            case SegmentAckApdu ack -> handleSegmentAck(ack);
            case AbortApdu abort -> handleAbort(source, abort);
            default -> transactionStateMachine.handleApdu(apdu);
        }
    }

    // --- Internal routing ---

    /**
     * Routes an APDU via the configured network(s) or the routing table.
     *
     * <ul>
     *   <li>Global broadcast — every network broadcasts</li>
     *   <li>Direct send — when the destination network matches one of this device's
     *       localAddresses</li>
     *   <li>Routed delivery — use the routing table when present</li>
     *   <li>Who-Is-Router discovery — when nothing matches and a Network supports it</li>
     * </ul>
     *
     * @param expectingReply {@code true} for confirmed requests, whose sender awaits a
     *                      response, and {@code false} for everything that needs no response
     */
    private void routeSend(final Address destination, final byte[] apduBytes, final boolean expectingReply) {
        if (!running.get()) {
            return; // shutting down
        }

        fireApduSent(destination, apduBytes);

        if (destination.isGlobalBroadcast()) {
            // With two or more datalinks the broadcast is sent on all of them concurrently, so
            // its latency does not sum across datalinks; a single network keeps the serial path.
            if (networks.size() > 1) {
                networks.parallelStream().forEach(
                        network -> sendBroadcastOn(network, destination, apduBytes));
            } else {
                for (final Network network : networks) {
                    sendBroadcastOn(network, destination, apduBytes);
                }
            }
            return;
        }

        for (final Network network : networks) {
            if (network.localAddress().networkNumber() == destination.networkNumber()) {
                network.send(destination, apduBytes);
                return;
            }
        }

        // Out of local networks — consult routing table
        final Optional<RoutingTable.Route> route = routingTable.lookup(destination.networkNumber());
        if (route.isPresent()) {
            final RoutingTable.Route r = route.orElseThrow();
            // A route may reference a datalink this device does not attach — drop rather than NPE.
            final Network out = networkForAddress(r.localAddress());
            if (out == null) {
                log.debug("Route to network {} references an unattached datalink; dropping",
                        destination.networkNumber());
                return;
            }
            if (r.nextHop().isEmpty()) {
                // Directly reachable on the route's datalink — deliver the original APDU as-is.
                out.send(destination, apduBytes);
            } else if (out.supportsNpduRouting()) {
                // Reached via a next-hop router — wrap in an NPDU addressed to it.
                log.debug("Routing {} to network {} via nextHop {} on datalink {}",
                        destination, destination.networkNumber(), r.nextHop().orElseThrow(), out.localAddress());
                final Npdu npdu = buildRoutedNpdu(out, destination, apduBytes, expectingReply);
                out.sendNpdu(r.nextHop().orElseThrow(), npdu);
            } else {
                log.debug("Route to network {} exists but the outgoing datalink does not support NPDU routing",
                        destination.networkNumber());
            }
            return;
        }

        // No route — broadcast Who-Is-Router on all routing-capable networks; the APDU is not sent.
        if (anyNetworkSupportsNpduRouting()) {
            log.debug("No route to network {}; broadcasting Who-Is-Router", destination.networkNumber());
            discoverRoute(destination.networkNumber(), null);
            return;
        }

        // Fall through: try the first network
        if (!networks.isEmpty()) {
            networks.get(0).send(destination, apduBytes);
        }
    }

    /** Sends a global-broadcast APDU on one datalink, logging (not throwing) a per-link failure. */
    private void sendBroadcastOn(final Network network, final Address destination, final byte[] apduBytes) {
        try {
            network.send(destination, apduBytes);
        } catch (RuntimeException e) {
            // A send failure on one datalink must not abort the fan-out to the others.
            log.warn("Broadcast to {} failed on datalink {}: {}",
                    destination, network.localAddress().networkNumber(), e.getMessage());
        }
    }

    /**
     * Wraps an APDU in an NPDU destined for {@code destination} so the next-hop router can
     * forward it. The source carries this datalink's network and address so responses can
     * be routed back.
     *
     * @param expectingReply {@code true} for a confirmed request (expecting a response),
     *                       {@code false} for everything else
     */
    private Npdu buildRoutedNpdu(final Network network, final Address destination, final byte[] payload,
                                 final boolean expectingReply) {
        final int sourceNetwork = network.localAddress().networkNumber();
        final io.raldenia.edge.bacnet.type.primitive.OctetString sourceAddress = network.localAddress().macAddress();
        final io.raldenia.edge.bacnet.type.primitive.OctetString destAddress = destination.macAddress();
        return new Npdu(false, expectingReply, /* priority (Normal) */ 0,
                Optional.of(destination.networkNumber()), Optional.of(destAddress),
                Optional.of(sourceNetwork), Optional.of(sourceAddress),
                Optional.of(INITIAL_HOP_COUNT), payload);
    }

    /**
     * Handles an NPDU that carries a destination network component. DNET is checked against
     * each attached datalink's network number: the NPDU is dispatched locally when DADR is absent,
     * empty or addresses that datalink, and is forwarded to the matching network otherwise.
     * Unattached networks are forwarded via the routing table or trigger Who-Is-Router discovery.
     */
    private void handleRoutedNpdu(final Network network, final Address source, final Npdu npdu) {
        final int destinationNetwork = npdu.destinationNetwork().orElseThrow();
        final Optional<io.raldenia.edge.bacnet.type.primitive.OctetString> destinationAddress = npdu.destinationAddress();

        // DNET == 0xFFFF is a global broadcast: relay it to the other attached networks and
        // dispatch it locally.
        if (destinationNetwork == GLOBAL_BROADCAST_NETWORK) {
            forwardBroadcast(network, source, npdu);
            final Address resolvedSource = resolveSource(network, source, npdu);
            onApduReceived(resolvedSource, npdu.payload());
            return;
        }

        final Network out = networkForNumber(destinationNetwork);
        if (out != null) {
            // DNET names a network this device is attached to.
            if (isLocalDelivery(out, destinationAddress)) {
                // Local delivery: absent or empty DADR, or DADR naming this datalink.
                if (isBroadcastDestination(destinationAddress) && networks.size() > 1) {
                    // A broadcast on a multi-network device is also relayed to the peer networks.
                    forwardBroadcast(network, source, npdu);
                }
                final Address resolvedSource = resolveSource(network, source, npdu);
                onApduReceived(resolvedSource, npdu.payload());
            } else if (out == network && networks.size() <= 1) {
                // A single-network device cannot forward a routed frame back out the datalink it
                // arrived on, and DADR is not addressed to it — drop.
                log.debug("Dropping routed NPDU for {} on incoming network {}; not locally addressed",
                        destinationNetwork, network.localAddress().networkNumber());
            } else {
                forwardNpdu(out, npdu);
            }
            return;
        }

        // DNET names a network reachable through another router — forward via the route's datalink.
        final Optional<RoutingTable.Route> route = routingTable.lookup(destinationNetwork);
        if (route.isPresent()) {
            final RoutingTable.Route r = route.orElseThrow();
            final Network forward = networkForAddress(r.localAddress());
            if (forward != null && forward.supportsNpduRouting()) {
                forwardNpdu(forward, npdu);
                return;
            }
        }
        // Unknown / unreachable destination network — broadcast a Who-Is-Router-To-Network on the
        // other routing-capable networks so a router that knows it answers.
        discoverRoute(destinationNetwork, network);
    }

    /**
     * Whether {@code source} (with {@code npdu}) identifies a frame this device itself originated.
     * Checked against the arrival datalink first, then against the NPDU's SNET/SADR, which is how
     * a frame this device re-flooded ({@code forwardBroadcast}) appears once it loops around.
     * Self-sourced NPDUs are dropped to break forwarding loops.
     */
    private boolean isSelfSource(final Network network, final Address source, final Npdu npdu) {
        if (network.isSelfSource(source)) {
            return true;
        }
        if (npdu.sourceNetwork().isPresent() && npdu.sourceAddress().isPresent()) {
            final int sourceNetwork = npdu.sourceNetwork().get();
            final io.raldenia.edge.bacnet.type.primitive.OctetString sourceAddress = npdu.sourceAddress().get();
            for (final Network attached : networks) {
                final Address local = attached.localAddress();
                if (local.networkNumber() == sourceNetwork && local.macAddress().equals(sourceAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A frame is a broadcast when its DADR is absent or zero-length. */
    private static boolean isBroadcastDestination(final Optional<io.raldenia.edge.bacnet.type.primitive.OctetString> destinationAddress) {
        return destinationAddress.isEmpty() || destinationAddress.get().bytes().length == 0;
    }

    /** Whether a routed frame is addressed to this device on {@code network}: broadcast or DADR == local MAC. */
    private boolean isLocalDelivery(final Network network,
                                    final Optional<io.raldenia.edge.bacnet.type.primitive.OctetString> destinationAddress) {
        if (isBroadcastDestination(destinationAddress)) {
            return true;
        }
        return network.localAddress().macAddress().equals(destinationAddress.get());
    }

    /**
     * Forwards a routed NPDU one hop: decrements the hop count, rebuilds the NPDU keeping the
     * original SNET/SADR so the end device can route its response back, and sends it toward the
     * destination network — to the known next-hop router when there is one, otherwise via
     * {@code network}. Onto the destination network itself it goes as a local NPDU that carries
     * SNET/SADR only. A missing hop count is dropped and an exhausted hop count is dropped to
     * bound routing loops.
     */
    private void forwardNpdu(final Network network, final Npdu npdu) {
        final Optional<Integer> hopCount = npdu.hopCount();
        if (hopCount.isEmpty()) {
            return; // routed NPDUs must carry a hop count
        }
        final int nextHop = hopCount.get() - 1;
        if (nextHop <= 0) {
            log.debug("Dropping NPDU; hop count exhausted");
            return;
        }

        final io.raldenia.edge.bacnet.type.primitive.OctetString destMac = npdu.destinationAddress().orElseGet(() ->
                new io.raldenia.edge.bacnet.type.primitive.OctetString(new byte[0]));
        final Address dest = new Address(npdu.destinationNetwork().orElseThrow(), destMac);
        if (network.localAddress().networkNumber() == dest.networkNumber()) {
            network.sendNpdu(dest, new Npdu(npdu.networkLayerMessage(), npdu.expectingReply(), npdu.priority(),
                    Optional.empty(), Optional.empty(), npdu.sourceNetwork(), npdu.sourceAddress(),
                    Optional.empty(), npdu.payload()));
            return;
        }
        final Npdu forwarded = new Npdu(npdu.networkLayerMessage(), npdu.expectingReply(), npdu.priority(),
                npdu.destinationNetwork(), npdu.destinationAddress(),
                npdu.sourceNetwork(), npdu.sourceAddress(),
                Optional.of(nextHop), npdu.payload());

        // When the intermediate router for the destination network is known, unicast to it.
        // Otherwise send onto the forwarding datalink addressed to DNET/DADR.
        final Optional<RoutingTable.Route> route = routingTable.lookup(npdu.destinationNetwork().orElseThrow());
        if (route.isPresent() && route.orElseThrow().nextHop().isPresent()) {
            final RoutingTable.Route r = route.orElseThrow();
            final Network out = networkForAddress(r.localAddress());
            if (out != null) {
                out.sendNpdu(r.nextHop().orElseThrow(), forwarded);
                return;
            }
        }
        network.sendNpdu(dest, forwarded);
    }

    /**
     * Dispatches a network-layer message arriving from an adjacent device — a Who-Is/I-Am
     * router exchange, a routing-table exchange, or a routing warning. These messages carry no
     * APDU and are answered or recorded here rather than delivered to the APDU TSM.
     */
    private void handleNetworkLayerMessage(final Network network, final Address source, final Npdu npdu) {
        final byte[] payload = npdu.payload();
        if (payload.length == 0) {
            return; // malformed, a network-layer message always carries its type octet
        }
        final int messageType = payload[0] & 0xFF;
        try {
            switch (messageType) {
                case NetworkLayerMessage.WHO_IS_ROUTER_TO_NETWORK -> // Who-Is-Router-To-Network
                        handleWhoIsRouter(network, source, payload);
                case NetworkLayerMessage.I_AM_ROUTER_TO_NETWORK -> // I-Am-Router-To-Network
                        handleIAmRouter(network, payload);
                case NetworkLayerMessage.I_COULD_BE_ROUTER_TO_NETWORK -> // I-Could-Be-Router-To-Network
                        handleICouldBeRouter(network, source, payload);
                case NetworkLayerMessage.REJECT_MESSAGE_TO_NETWORK -> // Reject-Message-To-Network
                        handleRejectMessage(source, payload);
                case NetworkLayerMessage.ROUTER_BUSY_TO_NETWORK -> // Router-Busy-To-Network
                        log.debug("Router {} busy for networks {}", source,
                                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeNetworkList(payload));
                case NetworkLayerMessage.ROUTER_AVAILABLE_TO_NETWORK -> // Router-Available-To-Network
                        log.debug("Router {} available again for networks {}", source,
                                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeNetworkList(payload));
                case NetworkLayerMessage.INITIALIZE_ROUTING_TABLE -> // Initialize-Routing-Table
                        handleInitializeRoutingTable(network, source, payload);
                case NetworkLayerMessage.INITIALIZE_ROUTING_TABLE_ACK -> // Initialize-Routing-Table-Ack
                        handleInitializeRoutingTableAck(network, source, payload);
                case NetworkLayerMessage.ESTABLISH_CONNECTION_TO_NETWORK,
                     NetworkLayerMessage.DISCONNECT_CONNECTION_TO_NETWORK ->
                        // PTP connection-management messages are recognised but ignored.
                        log.debug("Ignoring PTP connection-management message type {} from {}", messageType, source);
                case NetworkLayerMessage.WHAT_IS_NETWORK_NUMBER -> // What-Is-Network-Number
                        handleWhatIsNetworkNumber(network, source);
                case NetworkLayerMessage.NETWORK_NUMBER_IS ->
                        // Network-Number-Is: only logged.
                        log.debug("Peer {} reported network number {}", source,
                                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeSingleNetwork(payload, -1));
                default -> log.debug("Ignoring unsupported network-layer message type {}", messageType);
            }
        } catch (io.raldenia.edge.bacnet.exception.BacnetParseException e) {
            log.warn("Malformed network-layer message type {} from {}: {}",
                    messageType, source, e.getMessage());
        }
    }

    /**
     * Responds to a Who-Is-Router-To-Network. An unfiltered Who-Is is answered with an
     * I-Am-Router covering every network this device knows how to reach; a filtered one only
     * when the named network is among them. The reply is sent back to the requester.
     */
    private void handleWhoIsRouter(final Network network, final Address source, final byte[] payload) {
        final java.util.OptionalInt requested =
                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeWhoIsRouterToNetwork(payload);
        final Set<Integer> reachable = knownNetworks(network);
        if (requested.isPresent()) {
            final int networkNumber = requested.getAsInt();
            if (reachable.contains(networkNumber)) {
                sendIAmRouter(network, source, Set.of(networkNumber));
            }
            return;
        }
        sendIAmRouter(network, source, reachable);
    }

    /**
     * Learns routes from a received I-Am-Router-To-Network: each advertised network is reachable
     * via the advertising router on the arrival datalink. The arrival datalink's own network and
     * networks that already have a route are left untouched.
     */
    private void handleIAmRouter(final Network network, final byte[] payload) {
        final List<io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.RouteAdvertisement> advertisements =
                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeIAmRouterToNetwork(payload);
        final int incomingNetworkNumber = network.localAddress().networkNumber();
        boolean changed = false;
        for (final var advertisement : advertisements) {
            final int destinationNetwork = advertisement.networkNumber();
            if (destinationNetwork == incomingNetworkNumber
                    || routingTable.lookup(destinationNetwork).isPresent()) {
                continue;
            }
            final Address nextHop = new Address(incomingNetworkNumber, advertisement.routerAddress());
            routingTable.addRoute(destinationNetwork, network.localAddress(), nextHop);
            log.debug("Learned route to network {} via {} on datalink {}",
                    destinationNetwork, nextHop, network.localAddress());
            changed = true;
        }
        if (changed) {
            // A newly learnt route changes what this device can reach, so re-announce so further
            // peers learn it too.
            for (final Network attached : networks) {
                advertiseRouter(attached);
            }
        }
    }

    /**
     * Notes a tentative route from an I-Could-Be-Router-To-Network: the advertising device can
     * possibly route to the network, so a route via it is recorded only when the network has no
     * routing-table entry yet.
     */
    private void handleICouldBeRouter(final Network network, final Address source, final byte[] payload) {
        final var route =
                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeICouldBeRouter(payload);
        if (route.networkNumber() == network.localAddress().networkNumber()) {
            return;
        }
        if (routingTable.lookup(route.networkNumber()).isEmpty()) {
            routingTable.addRoute(route.networkNumber(), network.localAddress(), source);
            log.debug("Learned tentative route to network {} via {} on datalink {}",
                    route.networkNumber(), source, network.localAddress());
        }
    }

    /**
     * Applies a Reject-Message-To-Network: when the rejecting router is the next hop of our route
     * to that network, the route is removed so a later Who-Is-Router can rediscover a working path.
     */
    private void handleRejectMessage(final Address source, final byte[] payload) {
        final var rejection =
                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeRejectMessage(payload);
        final Optional<RoutingTable.Route> route = routingTable.lookup(rejection.destinationNetwork());
        if (route.isPresent()
                && route.orElseThrow().nextHop().map(source::equals).orElse(false)) {
            routingTable.removeRoute(rejection.destinationNetwork());
            log.warn("Removed route to network {}: router {} rejected our message (reason {})",
                    rejection.destinationNetwork(), source, rejection.reason());
        } else {
            log.warn("Reject-Message-To-Network from {} for network {} (reason {}); no matching route to remove",
                    source, rejection.destinationNetwork(), rejection.reason());
        }
    }

    /**
     * Installs the routing table a peer router sent in an Initialize-Routing-Table and replies
     * with an Initialize-Routing-Table-Ack listing this device's attached networks, unicast back
     * to the initialiser.
     */
    private void handleInitializeRoutingTable(final Network network, final Address source, final byte[] payload) {
        installRoutingPorts(network, source,
                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeRoutingTable(payload, 6));

        // Reply with one port per attached network (port ids numbered 0..n-1); the port-info
        // string is empty.
        final List<io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.RoutingPort> ports = new ArrayList<>();
        int portId = 0;
        for (final Network attached : networks) {
            ports.add(new io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.RoutingPort(
                    attached.localAddress().networkNumber(), portId++, new byte[0]));
        }
        final Npdu ack = new Npdu(true, false, 0, Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(),
                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.routingTable(7, ports));
        network.sendNpdu(source, ack);
    }

    /** Installs a peer's routing table from an Initialize-Routing-Table-Ack. */
    private void handleInitializeRoutingTableAck(final Network network, final Address source,
                                                 final byte[] payload) {
        installRoutingPorts(network, source,
                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.decodeRoutingTable(payload, 7));
    }

    /**
     * Adds each advertised port as a route via {@code source} on the arrival datalink, keyed by
     * the port's network number. This device's own attached networks are skipped.
     */
    private void installRoutingPorts(final Network network, final Address source,
                                     final List<io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.RoutingPort> ports) {
        for (final var port : ports) {
            if (port.networkNumber() == network.localAddress().networkNumber()) {
                continue;
            }
            if (networkForNumber(port.networkNumber()) != null) {
                continue;
            }
            routingTable.addRoute(port.networkNumber(), network.localAddress(), source);
            log.debug("Learned route to network {} via {} from routing table on datalink {}",
                    port.networkNumber(), source, network.localAddress());
        }
    }

    /**
     * Answers a What-Is-Network-Number by unicasting a Network-Number-Is back to the requesting
     * node, carrying the network number of the datalink the request arrived on.
     */
    private void handleWhatIsNetworkNumber(final Network network, final Address source) {
        if (!network.supportsNpduRouting()) {
            return;
        }
        final Npdu npdu = new Npdu(true, false, 0, Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(),
                io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.networkNumberIs(network.localAddress().networkNumber()));
        network.sendNpdu(source, npdu);
    }

    /**
     * Broadcasts an I-Am-Router-To-Network describing every network this device knows how to
     * reach onto {@code network}, so routers on that datalink learn how to reach them without a
     * Who-Is query. A no-op for datalinks without NPDU routing or when nothing beyond the local
     * network is known.
     */
    private void advertiseRouter(final Network network) {
        if (!network.supportsNpduRouting()) {
            return;
        }
        final Set<Integer> reachable = knownNetworks(network);
        if (reachable.isEmpty()) {
            return;
        }
        final byte[] payload = io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.iAmRouterToNetwork(
                network.localAddress().macAddress(), reachable);
        final Npdu npdu = new Npdu(true, false, 0, Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), payload);
        // Broadcast the announcement so reachable routers learn it.
        network.sendNpdu(Address.GLOBAL_BROADCAST, npdu);
    }

    /**
     * Sends an I-Am-Router-To-Network advertising {@code networksToAdvertise} to {@code destination}
     * on {@code network}.
     */
    private void sendIAmRouter(final Network network, final Address destination,
                               final Set<Integer> networksToAdvertise) {
        if (!network.supportsNpduRouting() || networksToAdvertise.isEmpty()) {
            return;
        }
        final byte[] payload = io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.iAmRouterToNetwork(
                network.localAddress().macAddress(), networksToAdvertise);
        final Npdu npdu = new Npdu(true, false, 0, Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), payload);
        network.sendNpdu(destination, npdu);
    }

    /**
     * The networks this device can advertise in an I-Am-Router: every network in the routing
     * table (attached networks get direct routes at start, learned routes are added by discovery)
     * except this datalink's own number.
     */
    private Set<Integer> knownNetworks(final Network network) {
        final int ownNetwork = network.localAddress().networkNumber();
        return routingTable.allNetworks().stream()
                .filter(n -> n != ownNetwork)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Broadcasts a Who-Is-Router-To-Network for {@code destinationNetwork} on every
     * routing-capable datalink except {@code except} (the network the unroutable frame arrived
     * on; may be {@code null}). When a router knows the network it answers with an I-Am-Router,
     * populating the routing table. A no-op when no attached datalink supports NPDU routing.
     */
    private void discoverRoute(final int destinationNetwork, final Network except) {
        if (!anyNetworkSupportsNpduRouting()) {
            return;
        }
        final byte[] payload = io.raldenia.edge.bacnet.npdu.NetworkLayerMessage.whoIsRouterToNetwork(
                Optional.of(destinationNetwork));
        final Npdu npdu = new Npdu(true, false, 0, Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), payload);
        for (final Network network : networks) {
            if (network != except && network.supportsNpduRouting()) {
                network.sendNpdu(Address.GLOBAL_BROADCAST, npdu);
            }
        }
    }

    private boolean anyNetworkSupportsNpduRouting() {
        for (final Network network : networks) {
            if (network.supportsNpduRouting()) {
                return true;
            }
        }
        return false;
    }

    /** The attached datalink whose local network number is {@code networkNumber}, or {@code null}. */
    private Network networkForNumber(final int networkNumber) {
        for (final Network network : networks) {
            if (network.localAddress().networkNumber() == networkNumber) {
                return network;
            }
        }
        return null;
    }

    /** The attached datalink whose local {@link Address} equals {@code address}, or {@code null}. */
    private Network networkForAddress(final Address address) {
        for (final Network network : networks) {
            if (network.localAddress().equals(address)) {
                return network;
            }
        }
        return null;
    }

    /**
     * Resolves the originating address for a received NPDU: SNET/SADR when both are present,
     * otherwise the datalink source the frame arrived from. An SNET that is neither attached nor
     * routed yet is learned as reachable through the router the frame came from, so the answer
     * finds its way back.
     */
    private Address resolveSource(final Network network, final Address localSource, final Npdu npdu) {
        if (npdu.sourceNetwork().isPresent() && npdu.sourceAddress().isPresent()) {
            final int sourceNetwork = npdu.sourceNetwork().get();
            if (networkForNumber(sourceNetwork) == null && routingTable.lookup(sourceNetwork).isEmpty()) {
                routingTable.addRoute(sourceNetwork, network.localAddress(), localSource);
            }
            return new Address(sourceNetwork, npdu.sourceAddress().get());
        }
        return localSource;
    }

    // --- Segmentation handling ---

    /**
     * Routes a SegmentACK sent by a server to the transaction state machine; a SegmentACK sent
     * by a client advances the matching outgoing segmented response.
     */
    private void handleSegmentAck(final SegmentAckApdu ack) {
        if (ack.server()) {
            // Sent by a server: it acknowledges segments of a request this device originated.
            transactionStateMachine.handleApdu(ack);
        } else {
            continueSegmentedResponse(ack);
        }
    }

    private void handleAbort(final Address source, final AbortApdu abort) {
        // Drop any state for this invoke ID — abort means the transfer is over (in either
        // direction); cleaning up immediately frees the entry without waiting for the next sweep tick.
        incomingRequests.remove(abort.invokeId());
        outgoingResponses.remove(abort.invokeId());
        transactionStateMachine.handleApdu(abort);
    }

    /**
     * Dispatches a confirmed request: segmented requests go to reassembly, unsegmented ones
     * straight to the service handler.
     */
    private void handleConfirmedRequest(final Address source, final ConfirmedRequestApdu request) {
        if (request.segmented()) {
            handleSegmentedConfirmedRequest(source, request);
            return;
        }
        invokeConfirmedServiceHandler(source, request.invokeId(), request.serviceChoice(),
                request.serviceParameters(), request.maxApduLengthAccepted(),
                request.segmentedResponseAccepted(), request.maxSegmentsAccepted());
    }

    /**
     * Runs the handler for {@code serviceChoice} and emits the appropriate response (SimpleAck,
     * ComplexAck, Reject or Error). Called from both the unsegmented path and the segmented-reassembly
     * completion path. {@code maxApduLengthAccepted} and {@code segmentedResponseAccepted} come
     * from the originating ConfirmedRequest so the response can be segmented to match the peer's
     * advertised capacity (handled inside {@link #sendConfirmedResponse}), and
     * {@code maxSegmentsAccepted} caps how many segments the server is willing to emit.
     */
    private void invokeConfirmedServiceHandler(final Address source, final int invokeId, final int serviceChoice,
                                               final byte[] serviceParameters,
                                               final int maxApduLengthAccepted,
                                               final boolean segmentedResponseAccepted,
                                               final int maxSegmentsAccepted) {
        if (communicationControl != EnableDisable.ENABLE
                && serviceChoice != ConfirmedServiceChoice.DEVICE_COMMUNICATION_CONTROL.number()
                && serviceChoice != ConfirmedServiceChoice.REINITIALIZE_DEVICE.number()) {
            log.debug("Dropping confirmed request {} from {}: device communication is disabled",
                    serviceChoice, source);
            return;
        }

        final ConfirmedServiceHandler handler = serviceHandlerRegistry.confirmed(serviceChoice).orElse(null);
        if (handler == null) {
            log.debug("No handler for confirmed service {}, rejecting", serviceChoice);
            final byte[] rejectBytes = Encodings.encode(
                    new RejectApdu(invokeId, RejectReason.UNRECOGNIZED_SERVICE));
            routeSend(source, rejectBytes, false);
            return;
        }

        try {
            final Optional<byte[]> ackParameters = handler.handle(source, serviceParameters);
            sendConfirmedResponse(source, invokeId, serviceChoice, ackParameters,
                    maxApduLengthAccepted, segmentedResponseAccepted, maxSegmentsAccepted);
        } catch (io.raldenia.edge.bacnet.exception.ServiceException e) {
            final byte[] errorBytes = Encodings.encode(
                    new ErrorApdu(invokeId, serviceChoice, e.errorClass(), e.errorCode()));
            routeSend(source, errorBytes, false);
        }
    }

    /**
     * Emits a ConfirmedService ACK in either an unsegmented ComplexACK / SimpleACK or a
     * sequence of segmented ComplexACKs, depending on the response body size and the
     * peer's advertised MaxApduLength / segmented-response capability from the request.
     */
    private void sendConfirmedResponse(final Address destination,
                                       final int invokeId,
                                       final int serviceChoice,
                                       final Optional<byte[]> ackParameters,
                                       final int maxApduLengthAccepted,
                                       final boolean segmentedResponseAccepted,
                                       final int maxSegmentsAccepted) {
        if (ackParameters.isEmpty()) {
            final byte[] bytes = Encodings.encode(new SimpleAckApdu(invokeId, serviceChoice));
            routeSend(destination, bytes, false);
            return;
        }

        final byte[] parameters = ackParameters.get();
        // Unsegmented path: fits within the peer's MaxApduLength with the unsegmented ComplexACK
        // header overhead accounted for.
        if (parameters.length <= maxApduLengthAccepted - UNSEGMENTED_COMPLEX_ACK_HEADER_SIZE) {
            final byte[] bytes = Encodings.encode(
                    ComplexAckApdu.unsegmented(invokeId, serviceChoice, parameters));
            routeSend(destination, bytes, false);
            return;
        }

        // Segmented path — peer must explicitly accept a segmented response. If they didn't,
        // abort with SEGMENTATION_NOT_SUPPORTED.
        if (!segmentedResponseAccepted) {
            final byte[] abortBytes = Encodings.encode(
                    new AbortApdu(invokeId, true, AbortReason.SEGMENTATION_NOT_SUPPORTED));
            routeSend(destination, abortBytes, false);
            return;
        }

        final int payloadSize = maxApduLengthAccepted - SEGMENTED_COMPLEX_ACK_HEADER_SIZE;
        if (payloadSize <= 0) {
            final byte[] abortBytes = Encodings.encode(
                    new AbortApdu(invokeId, true, AbortReason.SEGMENTATION_NOT_SUPPORTED));
            routeSend(destination, abortBytes, false);
            return;
        }

        // The requester caps how many segments they're willing to reassemble (65 when
        // unspecified). If the response body would need more, abort instead.
        final int segmentCount = (parameters.length + payloadSize - 1) / payloadSize;
        final int acceptedSegments = maxSegmentsAccepted > 0
                ? maxSegmentsAccepted
                : 65;
        if (segmentCount > acceptedSegments) {
            final byte[] abortBytes = Encodings.encode(
                    new AbortApdu(invokeId, true, AbortReason.SEGMENTATION_NOT_SUPPORTED));
            routeSend(destination, abortBytes, false);
            return;
        }
        final List<ComplexAckApdu> segments = new ArrayList<>(segmentCount);
        for (int i = 0; i < segmentCount; i++) {
            final int offset = i * payloadSize;
            final int length = Math.min(payloadSize, parameters.length - offset);
            final byte[] segmentParameters = Arrays.copyOfRange(parameters, offset, offset + length);
            final ComplexAckApdu template = ComplexAckApdu.unsegmented(invokeId, serviceChoice, segmentParameters);
            final boolean moreFollows = i < segmentCount - 1;
            segments.add(template.withSegment(i, moreFollows, SERVER_RESPONSE_WINDOW_SIZE, segmentParameters));
        }

        final OutgoingSegmentedResponse state = new OutgoingSegmentedResponse(
                invokeId, destination, serviceChoice, segments, clock.instant(), segmentedTransferTimeout);
        outgoingResponses.put(invokeId, state);
        ensureSegmentedSweeper();

        sendNextResponseSegments(state);
    }

    /** Emits up to one negotiated window of segmented-response sequence numbers. */
    private void sendNextResponseSegments(final OutgoingSegmentedResponse state) {
        final int window = state.actualWindowSize > 0 ? state.actualWindowSize : SERVER_RESPONSE_WINDOW_SIZE;
        while (state.nextOutgoingSequence < state.segments.size()
                && state.nextOutgoingSequence - state.lastAckedSequence <= window) {
            final ComplexAckApdu segment = state.segments.get(state.nextOutgoingSequence);
            routeSend(state.destination, Encodings.encode(segment), false);
            state.nextOutgoingSequence++;
        }
    }

    /**
     * Advances the server side of a segmented response on a client-sent SegmentACK.
     * Matches go by source-independent invokeId — same trade-off the incoming-side reassembly
     * takes.
     */
    private void continueSegmentedResponse(final SegmentAckApdu ack) {
        final OutgoingSegmentedResponse state = outgoingResponses.get(ack.invokeId());
        if (state == null) {
            log.debug("Ignoring SegmentACK for unknown outgoing segmented response invoke ID {}", ack.invokeId());
            return;
        }

        state.touch(clock.instant(), segmentedTransferTimeout);
        final int ackSeq = ack.sequenceNumber();
        if (ack.negativeAck()) {
            state.lastAckedSequence = ackSeq;
            state.nextOutgoingSequence = ackSeq + 1;
        } else {
            state.lastAckedSequence = ackSeq;
            state.actualWindowSize = ack.actualWindowSize();
        }
        sendNextResponseSegments(state);

        if (state.nextOutgoingSequence == state.segments.size()
                && state.lastAckedSequence == state.segments.size() - 1) {
            outgoingResponses.remove(ack.invokeId());
        }
    }

    /**
     * Reassembles a segmented ConfirmedRequest. Each incoming segment is buffered by sequence
     * number and SegmentACKed (acknowledging the highest consecutive sequence received so far).
     * When the segment with {@code moreFollows=false} has arrived and all predecessors are
     * present, the full service parameter body is concatenated and dispatched as though it were
     * unsegmented.
     *
     * <p>SegmentACKs report an actual window size of {@link #SERVER_REQUEST_WINDOW_SIZE}.</p>
     */
    private void handleSegmentedConfirmedRequest(final Address source, final ConfirmedRequestApdu request) {
        final Instant now = clock.instant();
        final IncomingSegmentedRequest state = incomingRequests.computeIfAbsent(
                request.invokeId(),
                id -> new IncomingSegmentedRequest(
                        id,
                        source,
                        request.serviceChoice(),
                        request.maxApduLengthAccepted(),
                        request.segmentedResponseAccepted(),
                        request.maxSegmentsAccepted(),
                        now,
                        segmentedTransferTimeout));
        // Make sure the sweeper is running so an abandoned transfer is eventually expired.
        ensureSegmentedSweeper();

        // Track activity so the deadline only fires after a full timeout of inactivity.
        state.touch(now, segmentedTransferTimeout);

        state.segments.put(request.sequenceNumber(), request.serviceParameters());
        if (!request.moreFollows()) {
            state.finalReceived = true;
            state.finalSequence = request.sequenceNumber();
        }

        // Advance the contiguous-from-zero watermark. A SegmentACK is sent at each step
        // (negative when a gap precedes this segment) so the peer can pace its transmission.
        while (state.segments.containsKey(state.nextExpectedSequence)) {
            state.nextExpectedSequence++;
        }

        final int highestConsecutive = state.nextExpectedSequence - 1;
        if (highestConsecutive >= 0) {
            final boolean negativeAck = highestConsecutive < request.sequenceNumber();
            final byte[] ackBytes = Encodings.encode(new SegmentAckApdu(
                    negativeAck, true, request.invokeId(), highestConsecutive, SERVER_REQUEST_WINDOW_SIZE));
            routeSend(source, ackBytes, false);
        }

        if (state.finalReceived && state.finalSequence != null
                && state.nextExpectedSequence == state.finalSequence + 1) {
            incomingRequests.remove(request.invokeId());
            final byte[] reassembled = concatenate(state.segments);
            invokeConfirmedServiceHandler(source, request.invokeId(), request.serviceChoice(), reassembled,
                    state.maxApduLengthAccepted, state.segmentedResponseAccepted, state.maxSegmentsAccepted);
        }
    }

    /** Concatenates the per-sequence-number parameter chunks in ascending sequence order. */
    private static byte[] concatenate(final NavigableMap<Integer, byte[]> segments) {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (final byte[] segment : segments.values()) {
            out.writeBytes(segment);
        }
        return out.toByteArray();
    }

    /**
     * Tracks reassembly state for one incoming segmented ConfirmedRequest keyed by invoke ID.
     * Records the request context so the final reassembled handler invocation can build the
     * response APDUs with the peer's advertised MaxApduLength / segmented-response support.
     *
     * <p>{@code lastActivity} and {@code expiresAt} are stamped on every incoming segment so
     * the timeout is an idle deadline: a transfer abandoned mid-stream ages out after the
     * configured timeout of inactivity, but one actively receiving segments never expires.</p>
     */
    private static final class IncomingSegmentedRequest {
        private final int invokeId;
        private final Address source;
        @SuppressWarnings("unused")
        private final int serviceChoice;
        private final int maxApduLengthAccepted;
        private final boolean segmentedResponseAccepted;
        private final int maxSegmentsAccepted;
        private final NavigableMap<Integer, byte[]> segments = new TreeMap<>();
        private int nextExpectedSequence;
        private boolean finalReceived;
        private Integer finalSequence;
        private Instant lastActivity;
        private Instant expiresAt;

        private IncomingSegmentedRequest(final int invokeId, final Address source,
                                         final int serviceChoice, final int maxApduLengthAccepted,
                                         final boolean segmentedResponseAccepted,
                                         final int maxSegmentsAccepted,
                                         final Instant now, final Duration timeout) {
            this.invokeId = invokeId;
            this.source = source;
            this.serviceChoice = serviceChoice;
            this.maxApduLengthAccepted = maxApduLengthAccepted;
            this.segmentedResponseAccepted = segmentedResponseAccepted;
            this.maxSegmentsAccepted = maxSegmentsAccepted;
            this.lastActivity = now;
            this.expiresAt = now.plus(timeout);
        }

        private void touch(final Instant now, final Duration timeout) {
            this.lastActivity = now;
            this.expiresAt = now.plus(timeout);
        }
    }

    /**
     * Tracks an outgoing segmented ComplexACK response keyed by invoke ID. The full
     * pre-built segment list is held so segments can be resent if the client
     * requests retransmission via a negative SegmentACK.
     *
     * <p>{@code lastActivity} and {@code expiresAt} are stamped on every SegmentACK so
     * the timeout is an idle deadline — a slow receiver still actively ack'ing keeps the
     * transfer alive, but a client that goes quiet mid-transfer ages out.</p>
     */
    private static final class OutgoingSegmentedResponse {
        private final int invokeId;
        private final Address destination;
        // Not currently read.
        @SuppressWarnings("unused")
        private final int serviceChoice;
        private final List<ComplexAckApdu> segments;
        private int nextOutgoingSequence;
        private int lastAckedSequence = -1;
        private int actualWindowSize = SERVER_RESPONSE_WINDOW_SIZE;
        private Instant lastActivity;
        private Instant expiresAt;

        private OutgoingSegmentedResponse(final int invokeId, final Address destination,
                                          final int serviceChoice,
                                          final List<ComplexAckApdu> segments,
                                          final Instant now, final Duration timeout) {
            this.invokeId = invokeId;
            this.destination = destination;
            this.serviceChoice = serviceChoice;
            this.segments = segments;
            this.lastActivity = now;
            this.expiresAt = now.plus(timeout);
        }

        private void touch(final Instant now, final Duration timeout) {
            this.lastActivity = now;
            this.expiresAt = now.plus(timeout);
        }
    }

    // --- Unconfirmed service handling ---

    private void handleUnconfirmedRequest(final Address source, final UnconfirmedRequestApdu request) {
        final UnconfirmedServiceHandler handler = serviceHandlerRegistry.unconfirmed(request.serviceChoice()).orElse(null);
        if (handler == null) {
            log.debug("No handler for unconfirmed service {}, ignoring", request.serviceChoice());
            return;
        }
        handler.handle(source, request.serviceParameters());
    }

    // --- Builder ---

    /**
     * Fluent builder for {@link LocalDevice}.
     */
    public static final class Builder {

        private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(3);

        private static final Duration DEFAULT_SEGMENTED_TRANSFER_TIMEOUT = Duration.ofSeconds(10);

        private static final int DEFAULT_MAX_RETRIES = 2;

        private static final int DEFAULT_BROADCAST_FORWARD_BUDGET = 100;

        private final java.util.List<Network> networks = new java.util.ArrayList<>();
        private Clock clock = Clock.systemUTC();
        private Duration timeout = DEFAULT_TIMEOUT;
        private Duration segmentedTransferTimeout = DEFAULT_SEGMENTED_TRANSFER_TIMEOUT;
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private int broadcastForwardBudgetPerSecond = DEFAULT_BROADCAST_FORWARD_BUDGET;
        private io.raldenia.edge.bacnet.persistence.Persistence persistence;

        private Builder() {
        }

        /** Adds a transport/network {@link Network}; multiple calls attach multiple datalinks. */
        public Builder addTransport(final Network network) {
            networks.add(network);
            return this;
        }

        /** Sets the {@link Clock} used for all timing calculations. Default is {@link Clock#systemUTC()}. */
        public Builder clock(final Clock clock) {
            this.clock = clock;
            return this;
        }

        /** Sets the confirmed request timeout. Default is 3 seconds. */
        public Builder timeout(final Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        /** Sets the maximum retry count. Default is 2. */
        public Builder maxRetries(final int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /** Sets the idle timeout for an in-progress segmented transfer. Default is 10 seconds. */
        public Builder segmentedTransferTimeout(final Duration segmentedTransferTimeout) {
            this.segmentedTransferTimeout = segmentedTransferTimeout;
            return this;
        }

        /**
         * Persists the learned routing table across restarts using the given store.
         * {@code null} (the default) disables persistence.
         */
        public Builder persistence(final io.raldenia.edge.bacnet.persistence.Persistence persistence) {
            this.persistence = persistence;
            return this;
        }

        /**
         * Caps the rate (broadcasts per second) at which this device re-floods broadcasts onto
         * other attached networks. Default is 100; set {@code 0} to disable broadcast relay entirely.
         */
        public Builder broadcastForwardBudgetPerSecond(final int budgetPerSecond) {
            if (budgetPerSecond < 0) {
                throw new IllegalArgumentException("broadcastForwardBudgetPerSecond must be >= 0");
            }
            this.broadcastForwardBudgetPerSecond = budgetPerSecond;
            return this;
        }

        /** Builds a new {@link LocalDevice}. */
        public LocalDevice build() {
            if (networks.isEmpty()) {
                throw new IllegalStateException("At least one transport must be added via addTransport(...)");
            }
            return new LocalDevice(networks, clock, timeout, maxRetries, segmentedTransferTimeout, persistence,
                    broadcastForwardBudgetPerSecond);
        }
    }
}
