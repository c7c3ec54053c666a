package io.raldenia.edge.lorawan.server;

import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.lorawan.LorawanException;
import io.raldenia.edge.lorawan.codec.PayloadCodec;
import io.raldenia.edge.lorawan.gateway.RxpkFrame;
import io.raldenia.edge.lorawan.gateway.SemtechPacket;
import io.raldenia.edge.lorawan.gateway.TxpkFrame;
import io.raldenia.edge.lorawan.mac.JoinRequest;
import io.raldenia.edge.lorawan.mac.MType;
import io.raldenia.edge.lorawan.mac.PhyPayload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.Clock;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embeddable LoRaWAN Network Server over the Semtech UDP packet-forwarder protocol.
 * Binds a UDP socket, ACKs gateway PUSH_DATA/PULL_DATA, decodes uplinks through the
 * transport-agnostic {@link LorawanSessionCore} and emits downlinks over PULL_RESP.
 */
public final class LorawanServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(LorawanServer.class);

    private final DatagramSocket socket;
    private final ExecutorService ioExecutor =
            EdgeExecutors.newVirtualThreadPerTaskExecutor("lorawan-server");
    /**
     * Starts true because the constructor starts the receive loop at once.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /** RX1 delay after the uplink timestamp, in microseconds. */
    private static final long RX1_DELAY_US = 1_000_000L;

    /** Join-accept delay after the join-request timestamp, in microseconds. */
    private static final long JOIN_ACCEPT_DELAY_US = 5_000_000L;

    // Protocol core
    private final LorawanSessionCore core;

    // Downlink queue — delivered in the next uplink's RX1 window
    private record PendingDownlink(
            long devEui, int fPort, byte[] payload, CompletableFuture<Void> result) {}
    /**
     * Keyed by DevEUI, holding at most one pending downlink per device.
     */
    private final Map<Long, PendingDownlink> pendingDownlinks = new ConcurrentHashMap<>();

    // Gateway PULL endpoints indexed by gateway EUI (hex). Used as PULL_RESP targets.
    private final Map<String, InetSocketAddress> pullEndpoints = new ConcurrentHashMap<>();
    // Fallback PULL endpoint used when a downlink cannot be tied to a specific gateway.
    private volatile InetSocketAddress lastGatewayEndpoint;

    // Downlink radio params for immediate downlinks (configurable)
    private volatile double downlinkFreq = 902.3;
    /**
     * Volatile because the radio settings are read on executor threads.
     */
    private volatile String downlinkDatr = "SF7BW125";

    /**
     * Creates and starts a LoRaWAN server on the given UDP port.
     *
     * @param port the UDP port to listen on
     */
    public LorawanServer(final int port) throws SocketException {
        this.socket = new DatagramSocket(port);
        this.core = new LorawanSessionCore(Clock.systemUTC(), 637534209L);
        // Receiving starts before codecs, devices or listeners are registered, so early packets
        // are handled without them.
        ioExecutor.submit(this::receiveLoop);
    }

    /**
     * Creates a LoRaWAN server using a pre-configured DatagramSocket.
     */
    public LorawanServer(final DatagramSocket customSocket) {
        this.socket = Objects.requireNonNull(customSocket, "customSocket must not be null");
        this.core = new LorawanSessionCore(Clock.systemUTC(), 637534209L);
        ioExecutor.submit(this::receiveLoop);
    }

    /** Registers a payload codec. */
    public void registerCodec(final PayloadCodec codec) { core.registerCodec(codec); }

    /** Registers a device for OTAA join.
     *  @param appKey the device's AppKey
     *  @param codecId the codec ID to bind to this device's sessions
     */
    public void registerJoinDevice(final long devEui, final byte[] appKey,
                                    final String codecId) {
        core.registerJoinDevice(devEui, appKey, codecId);
    }

    /** Sets the network ID. */
    public void netId(final int netId) { core.netId(netId); }

    /** Configures the radio parameters used for immediate downlinks. */
    public void setDownlinkRadio(final double freq, final String datr) {
        this.downlinkFreq = freq;
        this.downlinkDatr = datr;
    }

    /** Registers a pre-provisioned device session. */
    public void registerDevice(final DeviceSession session) { core.registerDevice(session); }

    /** Looks up a session by DevAddr. */
    public DeviceSession findSession(final long devAddr) { return core.findSession(devAddr); }

    /** Looks up a session by DevEUI. */
    public DeviceSession findSessionByDevEui(final long devEui) {
        return core.findSessionByDevEui(devEui);
    }

    /** Registers a listener for decoded uplinks. */
    public void addUplinkListener(final Consumer<LorawanUplinkEvent> listener) {
        core.addUplinkListener(listener);
    }

    /** Registers a listener for observations. */
    public void addObservationListener(final Consumer<LorawanObservation> listener) {
        core.addObservationListener(listener);
    }

    /** Adds a listener notified when a device completes OTAA join. */
    public void addJoinListener(final Consumer<JoinEvent> listener) { core.addJoinListener(listener); }

    /**
     * Configures the AppKey used for commissioning.
     */
    public void setCommissioningAppKey(final byte[] appKey) {
        core.setCommissioningAppKey(appKey);
    }

    /** Returns the local port the server is listening on. */
    public int localPort() { return socket.getLocalPort(); }

    /** @return true if the server is currently running */
    public boolean isRunning() { return running.get() && !socket.isClosed(); }

    // UDP receive loop
    private void receiveLoop() {
        // Datagrams longer than 2048 bytes are cut to the buffer size by DatagramSocket.
        var buf = new byte[2048];
        while (running.get() && !socket.isClosed()) {
            try {
                var pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);
                // The receive buffer is reused by the next receive while this packet may still be
                // processed on another thread, so an exact-length copy is handed on.
                var raw = Arrays.copyOf(pkt.getData(), pkt.getLength());
                var peer = new InetSocketAddress(pkt.getAddress(), pkt.getPort());
                handleIncomingPacket(raw, peer);
            } catch (SocketException e) {
                // After close this exits quietly. Otherwise the loop continues and exits only if
                // the socket itself is closed.
                if (!running.get()) return;
                log.debug("LoRaWAN server socket closed: {}", e.getMessage());
            } catch (IOException e) {
                log.warn("Error receiving LoRaWAN packet: {}", e.getMessage());
            }
        }
    }

    // Semtech dispatcher
    private void handleIncomingPacket(final byte[] raw, final InetSocketAddress peer) {
        try {
            var packet = SemtechPacket.decode(raw);
            switch (packet.command()) {
                case SemtechPacket.CMD_PUSH_DATA -> { // PUSH_DATA
                    // The fallback target becomes this gateway's stored PULL endpoint, if it has one.
                    lastGatewayEndpoint = pullEndpoints.getOrDefault(
                            euiHex(packet.gatewayEui()), lastGatewayEndpoint);
                    // Send PUSH_ACK synchronously so the gateway sees the ACK promptly.
                    var ack = SemtechPacket.pushAck(packet.token()).encode();
                    socket.send(new DatagramPacket(ack, ack.length, peer));
                    // Offload per-rxpk processing to the I/O pool.
                    ioExecutor.submit(() -> processPushData(packet));
                }
                case SemtechPacket.CMD_PULL_DATA -> { // PULL_DATA
                    lastGatewayEndpoint = peer;
                    // A later PULL_DATA from the same gateway replaces its stored address.
                    pullEndpoints.put(euiHex(packet.gatewayEui()), peer);
                    var ack = SemtechPacket.pullAck(packet.token()).encode();
                    socket.send(new DatagramPacket(ack, ack.length, peer));
                }
                default -> { /* ignore */ }
            }
        } catch (Exception e) {
            log.debug("Ignoring invalid Semtech packet from {}: {}", peer, e.getMessage());
        }
    }

    /**
     * This runs on the executor, so frames from different PUSH_DATA packets may be processed
     * concurrently.
     */
    private void processPushData(final SemtechPacket packet) {
        final String gatewayEui = euiHex(packet.gatewayEui());
        final List<RxpkFrame> frames = RxpkFrame.parseRxpkList(packet.jsonPayload());
        for (var rxpk : frames) {
            try {
                processRxpkFrame(rxpk, gatewayEui);
            } catch (Exception e) {
                log.debug("Failed to decode rxpk frame: {}", e.getMessage());
            }
        }
    }

    private void processRxpkFrame(final RxpkFrame rxpk, final String gatewayEui) throws IOException {
        byte[] rawPhy = rxpk.data();
        // 12 bytes is the smallest data frame: 1 MHDR + 7 FHDR + 4 MIC.
        if (rawPhy.length < 12) return; // Too short to be a valid frame

        var ctx = new LorawanSessionCore.RxContext(
                rxpk.tmst(), rxpk.freq(), rxpk.datr(),
                gatewayEui, rxpk.rssi(), rxpk.lsnr(), 0L, 0L, 3);

        // Join-request is the one type we handle separately from data frames.
        var phy = PhyPayload.decode(rawPhy);
        if (phy.mhdr().mType() == MType.JOIN_REQUEST) {
            handleJoinRequest(phy, rxpk, ctx);
            return;
        }

        var result = core.handleDataFrame(phy, ctx);
        // Only a decoded frame gets an ACK or a queued downlink. Other outcomes send nothing.
        if (result.outcome() == LorawanSessionCore.DataOutcome.DECODED) {
            var session = result.session();

            // Confirmed uplinks get an ACK in RX1: a queued application downlink carries it, else
            // a frame of its own does, so only one frame is scheduled in the window.
            boolean confirmed = phy.mhdr().mType() == MType.CONFIRMED_DATA_UP;
            if (!drainPendingDownlink(session, rxpk, confirmed) && confirmed) {
                sendAckDownlink(session, rxpk);
            }
        }
    }

    private void sendAckDownlink(final DeviceSession session, final RxpkFrame rxpk) {
        try {
            var ack = PhyPayload.createAckDownlink(
                    (int) session.devAddr(), session.nextFCntDown(), session.nwkSKey());
            // tmst is the gateway's microsecond counter. For example, an uplink at 5_000_000 gets
            // its ACK at 6_000_000.
            sendTxpk(session.lastGatewayEui(), TxpkFrame.scheduled(
                    (rxpk.tmst() + RX1_DELAY_US) & 0xFFFFFFFFL, rxpk.freq(), rxpk.datr(),
                    ack.encode()));
        } catch (IOException e) {
            log.debug("Failed to send ACK downlink: {}", e.getMessage());
        }
    }

    /** Returns whether a queued downlink was sent; with {@code ack} set it acknowledges the uplink. */
    private boolean drainPendingDownlink(final DeviceSession session, final RxpkFrame rxpk, final boolean ack) {
        // Removing before sending means each queued downlink is tried in exactly one RX1 window. A
        // failed send fails the future and is not queued again.
        PendingDownlink pd = pendingDownlinks.remove(session.devEui());
        if (pd == null) return false;
        try {
            var phy = PhyPayload.createDownlink(
                    false, ack, (int) session.devAddr(), session.nextFCntDown(),
                    pd.fPort(), pd.payload(), session.appSKey(), session.nwkSKey());
            sendTxpk(session.lastGatewayEui(), TxpkFrame.scheduled(
                    (rxpk.tmst() + RX1_DELAY_US) & 0xFFFFFFFFL, rxpk.freq(), rxpk.datr(),
                    phy.encode()));
            // This completes once socket.send returns, not when the gateway transmits.
            pd.result().complete(null);
            return true;
        } catch (IOException | RuntimeException e) {
            pd.result().completeExceptionally(e);
            return false;
        }
    }

    private void handleJoinRequest(final PhyPayload phy, final RxpkFrame rxpk,
                                   final LorawanSessionCore.RxContext ctx) throws IOException {
        var joinOutcome = core.handleJoinRequest(
                phy.mhdr(),
                JoinRequest.decode(phy.rawBody()),
                phy.mic(), ctx);
        // A null outcome means the core produced no join-accept, so nothing is sent.
        if (joinOutcome == null) return;
        // Sent through the gateway that heard the request. A request at 10_000_000 is answered at
        // 15_000_000.
        sendTxpk(ctx.gatewayEui(), TxpkFrame.scheduled(
                (rxpk.tmst() + JOIN_ACCEPT_DELAY_US) & 0xFFFFFFFFL,
                rxpk.freq(), rxpk.datr(), joinOutcome.phyPayload()));
    }

    private void sendTxpk(final String gatewayEui, final TxpkFrame txpk) throws IOException {
        // ConcurrentHashMap rejects null keys, so a null EUI is looked up as "". An unknown
        // gateway falls back to the most recently recorded PULL endpoint, which may itself be null.
        var endpoint = pullEndpoints.getOrDefault(gatewayEui == null ? "" : gatewayEui,
                lastGatewayEndpoint);
        if (endpoint == null) {
            throw new IOException("No gateway PULL endpoint available for downlink");
        }
        // The token is the low 16 bits of nanoTime, always in 0..65535.
        var resp = SemtechPacket.pullResp(
                (int) (System.nanoTime() & 0xFFFFL), txpk.toJson());
        var raw = resp.encode();
        socket.send(new DatagramPacket(raw, raw.length, endpoint));
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0xAA, 0x01} gives "aa01". Null or empty gives "".
     * The same form keys pullEndpoints and is passed as the gateway EUI of each uplink.
     */
    private static String euiHex(final byte[] eui) {
        if (eui == null || eui.length == 0) return "";
        var sb = new StringBuilder(eui.length * 2);
        for (var b : eui) {
            sb.append(Character.forDigit((b >>> 4) & 0xF, 16))
              .append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Queues a downlink for the next uplink RX1 window of the
     * target device. A newer request for the same device supersedes a queued one.
     *
     * @param devEui  the destination device's EUI
     * @param fPort   the LoRaWAN fPort (1–223)
     * @param payload the encoded downlink payload
     * @return a future that completes when the server has handed the downlink to
     *         the socket (not when the gateway transmits it)
     */
    public CompletableFuture<Void> queueClassADownlinkAsync(final long devEui, final int fPort,
                                                            final byte[] payload) {
        DeviceSession session = sessionsByDevEui(devEui);
        if (session == null) {
            return CompletableFuture.failedFuture(
                    new LorawanException("Unknown LoRaWAN device EUI: 0x" + Long.toHexString(devEui)));
        }
        // Checked after the session lookup, so an unknown device is reported ahead of bad
        // arguments.
        var argError = downlinkArgError(fPort, payload);
        if (argError != null) return argError;

        var result = new CompletableFuture<Void>();
        // The payload array is stored as given. Changes the caller makes before the next uplink
        // alter what is sent.
        PendingDownlink pd = new PendingDownlink(devEui, fPort, payload, result);
        // Only one downlink per DevEUI is held. The replaced request's future is failed so its
        // caller is not left waiting.
        PendingDownlink evicted = pendingDownlinks.put(devEui, pd);
        if (evicted != null) {
            evicted.result().completeExceptionally(
                    new LorawanException("Class A downlink superseded by a newer request"));
        }
        return result;
    }

    /**
     * Sends an application downlink immediately using the configured downlink
     * radio parameters and the device's next fCntDown.
     *
     * @return a future that completes when the server has handed the downlink to
     *         the socket (not when the gateway transmits it)
     */
    public CompletableFuture<Void> sendDownlinkAsync(final long devEui, final int fPort,
                                                     final byte[] payload) {
        DeviceSession session = sessionsByDevEui(devEui);
        if (session == null) {
            return CompletableFuture.failedFuture(
                    new LorawanException("Unknown LoRaWAN device EUI: 0x" + Long.toHexString(devEui)));
        }
        var argError = downlinkArgError(fPort, payload);
        if (argError != null) return argError;

        return CompletableFuture.runAsync(() -> {
            try {
                // The frame counter is taken when the task runs on the executor, not when the
                // caller asks.
                int fCntDown = session.nextFCntDown();
                var phy = PhyPayload.createDownlink(
                        false, false, (int) session.devAddr(), fCntDown, fPort, payload,
                        session.appSKey(), session.nwkSKey());
                // Immediate downlinks use the configured radio parameters, not those of any
                // uplink.
                sendTxpk(session.lastGatewayEui(),
                        TxpkFrame.immediate(downlinkFreq, downlinkDatr, phy.encode()));
            } catch (IOException e) {
                throw new LorawanException("Failed to send downlink: " + e.getMessage(), e);
            }
        }, ioExecutor);
    }

    private DeviceSession sessionsByDevEui(final long devEui) {
        return core.findSessionByDevEui(devEui);
    }

    private CompletableFuture<Void> downlinkArgError(final int fPort, final byte[] payload) {
        // Port 0 carries MAC commands and ports 224 and above are reserved in LoRaWAN.
        if (fPort < 1 || fPort > 223) {
            return CompletableFuture.failedFuture(
                    new LorawanException("fPort must be in [1, 223]: " + fPort));
        }
        // A null payload passes this check.
        if (payload != null && payload.length > 222) {
            return CompletableFuture.failedFuture(
                    new LorawanException("Downlink payload exceeds max FRMPayload size"));
        }
        return null;
    }

    // Cleanup
    @Override
    public void close() {
        // compareAndSet makes close idempotent. Running is cleared before the socket closes, so
        // the SocketException that wakes the blocked receive is treated as shutdown.
        if (running.compareAndSet(true, false)) {
            socket.close();
            // Runs after the socket is closed, so the receive loop is already unblocked when tasks
            // are interrupted.
            ioExecutor.shutdownNow();
        }
    }
}
