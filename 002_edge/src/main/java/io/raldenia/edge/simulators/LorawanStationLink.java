/*
 * Acts as a simulated gateway that speaks the Basics Station WebSocket protocol to a LoRaWAN
 * network server. start optionally runs router-info discovery to get the WebSocket URL, connects a
 * StationClient that sends its version frame on open, then blocks until the server's router_config
 * arrives and releases configLatch. send decodes raw PHY bytes and frames join requests as jreq
 * and everything else as updf JSON, each with a round-robin frequency and synthetic upinfo.
 * Incoming dnmsg frames are hex-decoded, handed to the sink on the WebSocket thread, and answered
 * with dntxed. The client field is shared between caller and callback threads, and only the first
 * close call closes it.
 */
package io.raldenia.edge.simulators;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.lorawan.mac.JoinRequest;
import io.raldenia.edge.lorawan.mac.MType;
import io.raldenia.edge.lorawan.mac.MacPayload;
import io.raldenia.edge.lorawan.mac.PhyPayload;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LNS long-haul transport — the LoRa Basics Station protocol. It completes the
 * BasicStation handshake over a WebSocket, sends {@code jreq}/{@code updf}
 * uplinks, and turns {@code dnmsg} downlinks into
 * {@link LorawanSimLink.PhySink#onPhyPayload PHY bytes}.
 */
final class LorawanStationLink implements LorawanSimLink {

    private static final Logger LOG = LoggerFactory.getLogger(LorawanStationLink.class);

    /** SF7BW125. */
    private static final int DR_SF7BW125 = 3;

    /** US915 sub-band 2 uplink channels. */
    private static final long US915_SB2_BASE_FREQ_HZ = 903_900_000L;
    /**
     * Channel k sits at 903.9 MHz plus k times 200 kHz, so channel 7 is 905.3 MHz.
     */
    private static final long US915_CHANNEL_STEP_HZ = 200_000L;
    private static final int US915_CHANNELS = 8;

    /** BasicStation protocol version the simulator advertises. */
    private static final int LNS_PROTOCOL_VERSION = 2;

    private final URI lnsUri;
    private final boolean routerInfo;
    private final long routerEui;
    /**
     * Baseline for the xtime counter in upinfo, fixed when the link is constructed.
     */
    private final long startNanos = System.nanoTime();
    /**
     * getAndIncrement gives each concurrent send its own channel index without locking.
     */
    private final AtomicLong chanHop = new AtomicLong();
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Count of one: the first router_config releases start(), and later ones leave it at zero.
     */
    private final CountDownLatch configLatch = new CountDownLatch(1);

    /**
     * Volatile because start assigns it while send, handleDnmsg and close read it from other
     * threads.
     */
    private volatile StationClient client;
    /**
     * Set in start before the client exists, so downlinks can always find it once messages flow.
     */
    private LorawanSimLink.PhySink sink;

    LorawanStationLink(final URI lnsUri, final boolean routerInfo) {
        this(lnsUri, routerInfo, 6403564042518529L);
    }

    LorawanStationLink(final URI lnsUri, final boolean routerInfo, final long routerEui) {
        this.lnsUri = lnsUri;
        this.routerInfo = routerInfo;
        this.routerEui = routerEui;
    }

    @Override
    public void start(final LorawanSimLink.PhySink sink) throws IOException {
        this.sink = sink;
        // With discovery enabled, the configured URI is only the discovery endpoint and the real
        // connection goes to the URL the server returns.
        final URI target = routerInfo ? resolveRouterInfo(lnsUri, routerEui) : lnsUri;
        this.client = new StationClient(target);
        try {
            // Each phase gets its own 15-second limit: first the socket handshake, then the wait
            // for router_config. start returns only after both succeed.
            if (!client.connectBlocking(15, TimeUnit.SECONDS)) {
                throw new IOException("LNS connect timed out: " + target);
            }
            if (!configLatch.await(15, TimeUnit.SECONDS)) {
                throw new IOException("LNS router_config timed out: " + target);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted connecting to LNS " + target, e);
        }
    }

    /**
     * BasicStation discovery: send {@code {"router":"<EUI-64>"}} to the LNS info
     * endpoint, which answers {@code {"uri":"<websocket URL>"}}. A URL that
     * already carries a path is used as the discovery endpoint as-is; otherwise
     * {@code /router-info} is appended.
     */
    private static URI resolveRouterInfo(final URI lns, final long routerEui) throws IOException {
        final URI discoveryUri = (lns.getPath() == null || lns.getPath().isBlank())
                ? URI.create(lns + "/router-info") : lns;
        // Completed by whichever comes first: the first text message, a close, or an error. Later
        // completions have no effect on a CompletableFuture.
        final CompletableFuture<String> reply = new CompletableFuture<>();
        final WebSocketClient probe = new WebSocketClient(discoveryUri) {
            @Override public void onOpen(final ServerHandshake h) {
                // The request goes out as soon as the socket opens. The server's single reply
                // completes the future.
                send("{\"router\":\"" + SimJson.eui64(routerEui) + "\"}");
            }
            @Override public void onMessage(final String message) {
                reply.complete(message);
            }
            @Override public void onClose(final int code, final String reason, final boolean remote) {
                reply.completeExceptionally(
                        new IOException("router-info closed before reply (" + code + ")"));
            }
            @Override public void onError(final Exception ex) {
                reply.completeExceptionally(ex);
            }
        };
        try {
            if (!probe.connectBlocking(15, TimeUnit.SECONDS)) {
                throw new IOException("router-info connect timed out: " + discoveryUri);
            }
            // Waits up to 15 seconds for the reply, then extracts its "uri" string.
            final String uri = SimJson.stringField(reply.get(15, TimeUnit.SECONDS), "uri");
            if (uri == null || uri.isBlank()) {
                throw new IOException("router-info reply has no \"uri\" field");
            }
            return URI.create(uri);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted during router-info", e);
        } catch (ExecutionException e) {
            // Unwraps the future's wrapper so the underlying close or socket error becomes the
            // cause.
            throw new IOException("router-info failed: " + e.getCause(), e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("router-info reply timed out", e);
        } finally {
            // Runs on success and on every failure, because the probe is only needed to obtain the
            // URL.
            probe.close();
        }
    }

    @Override
    public void send(final byte[] phyPayload) throws IOException {
        final StationClient conn = client;
        // Rejects sends before start has connected, after close, or after the server dropped the
        // socket.
        if (conn == null || !conn.isOpen()) {
            throw new IOException("LNS websocket not connected");
        }
        final PhyPayload phy = PhyPayload.decode(phyPayload);
        // The message type in the MHDR decides the framing. Data frames of any other type go out
        // as updf.
        final String msg = phy.mhdr().mType() == MType.JOIN_REQUEST
                ? buildJreq(phy)
                : buildUpdf(phy);
        conn.send(msg);
    }

    // === Station JSON framing ================================================

    private String buildJreq(final PhyPayload phy) {
        // Re-parses the raw body to pull out the JoinEui, DevEui and DevNonce fields that jreq
        // carries individually.
        final JoinRequest join = JoinRequest.decode(phy.rawBody());
        final long freq = nextFreq();
        return String.format(Locale.ROOT,
                "{\"msgtype\":\"jreq\",\"MHdr\":%d,\"JoinEui\":\"%s\",\"DevEui\":\"%s\","
                        + "\"DevNonce\":%d,\"MIC\":%d,\"DR\":%d,\"Freq\":%d,%s}",
                phy.mhdr().toByte(), SimJson.eui64(join.joinEui()), SimJson.eui64(join.devEui()),
                join.devNonce(), micInt(phy), DR_SF7BW125, freq, upinfoJson());
    }

    private String buildUpdf(final PhyPayload phy) {
        final MacPayload mac = phy.macPayload();
        // No FPort → fPort 0 (MAC-only uplink).
        final int fPort = mac.fPort() != null ? mac.fPort() : 0;
        final long freq = nextFreq();
        // Header and counter fields are written as decimal integers, while FOpts and FRMPayload go
        // as hex strings.
        return String.format(Locale.ROOT,
                "{\"msgtype\":\"updf\",\"MHdr\":%d,\"DevAddr\":%d,\"FCtrl\":%d,\"FCnt\":%d,"
                        + "\"FOpts\":\"%s\",\"FPort\":%d,\"FRMPayload\":\"%s\",\"MIC\":%d,"
                        + "\"DR\":%d,\"Freq\":%d,%s}",
                phy.mhdr().toByte(), mac.fhdr().devAddr(), mac.fhdr().fCtrl(), mac.fhdr().fCnt(),
                SimJson.hex(mac.fhdr().fOpts()), fPort, SimJson.hex(mac.frmPayload()),
                micInt(phy), DR_SF7BW125, freq, upinfoJson());
    }

    /** The {@code upinfo} block attached to every uplink frame. */
    private String upinfoJson() {
        // 48-bit microsecond counter since start, with bit 48 set.
        final long tickUs = ((System.nanoTime() - startNanos) / 1_000L);
        // For example, 2.5 s after start tickUs is 2,500,000, so xtime is 2^48 + 2,500,000 =
        // 281,474,979,210,656. The mask wraps the counter after 2^48 microseconds.
        final long xtime = 0x1_0000_0000_0000L | (tickUs & 0xFFFF_FFFF_FFFFL);
        // Radio context, GPS time, RSSI and SNR are fixed constants. Only xtime varies between
        // frames.
        return String.format(Locale.ROOT,
                "\"upinfo\":{\"rctx\":0,\"xtime\":%d,\"gpstime\":0,\"rssi\":-57.5,\"snr\":8.8}",
                xtime);
    }

    private static int micInt(final PhyPayload phy) {
        final byte[] mic = phy.mic();
        // Reads the MIC little-endian as an unsigned 32-bit value, then narrows it to int. Bytes
        // 01 00 00 80 give 0x80000001, which is sent as -2147483647.
        return (int) new ByteReader(mic, 0, mic.length, ByteOrder.LITTLE_ENDIAN).readU32();
    }

    /** Round-robin across the eight US915 sub-band-2 uplink channels. */
    private long nextFreq() {
        // For example, the tenth call sees counter 9, 9 % 8 = 1, and returns 904,100,000 Hz.
        return US915_SB2_BASE_FREQ_HZ + (chanHop.getAndIncrement() % US915_CHANNELS) * US915_CHANNEL_STEP_HZ;
    }

    // === LNS → station =======================================================

    private void onMessage(final String text) {
        // A frame without msgtype maps to "" and falls through to the debug log in the default
        // case.
        final String msgType = SimJson.stringField(text, "msgtype");
        try {
            switch (msgType == null ? "" : msgType) {
                case "router_config" -> {
                    // This is what lets start() return. It fires on the WebSocket thread.
                    configLatch.countDown();
                    LOG.info("LNS router_config received — region applied");
                }
                case "dnmsg" -> handleDnmsg(text);
                case "timesync" -> { /* ignored */ }
                default -> LOG.debug("Ignoring LNS msgtype '{}'", msgType);
            }
        } catch (Exception e) {
            LOG.warn("Failed to handle LNS {} frame: {}", msgType, e.getMessage());
        }
    }

    private void handleDnmsg(final String text) {
        // An empty result is dropped before delivery and before any dntxed, so the server gets no
        // confirmation for it.
        final byte[] pdu = SimJson.unhex(SimJson.stringField(text, "pdu"));
        if (pdu.length == 0) {
            LOG.debug("dnmsg without pdu — dropped");
            return;
        }
        final PhySink out = sink;
        if (out != null) {
            // Delivered on the WebSocket thread before the confirmation is sent, so a slow sink
            // delays dntxed.
            out.onPhyPayload(pdu);
        }
        // Confirm TX back to the LNS.
        final StationClient conn = client;
        if (conn != null && conn.isOpen()) {
            // diid defaults to 0 and DevEui to an empty string when the dnmsg omits them. Both are
            // echoed back as received.
            final long diid = SimJson.longField(text, "diid", 0);
            final String devEui = SimJson.stringField(text, "DevEui");
            conn.send(String.format(Locale.ROOT,
                    "{\"msgtype\":\"dntxed\",\"diid\":%d,\"DevEui\":\"%s\"}",
                    diid, devEui == null ? "" : devEui));
        }
    }

    @Override
    public void close() {
        // The flag is only cleared by the first call, so repeated close calls do not touch the
        // client again.
        if (running.compareAndSet(true, false)) {
            final StationClient conn = client;
            if (conn != null) {
                conn.close();
            }
        }
    }

    /** The BasicStation WebSocket client — a thin adapter onto this link's logic. */
    private final class StationClient extends WebSocketClient {
        StationClient(final URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(final ServerHandshake handshake) {
            // Sent as the first frame on every open. start waits for the router_config the server
            // answers with.
            send(String.format(Locale.ROOT,
                    "{\"msgtype\":\"version\",\"station\":\"baaas-sim\",\"firmware\":\"1.0\","
                            + "\"package\":\"lorawan-simulator\",\"model\":\"sim\","
                            + "\"protocol\":%d,\"features\":\"\"}",
                    LNS_PROTOCOL_VERSION));
            LOG.info("LNS connected {} — version sent", getURI());
        }

        @Override
        public void onMessage(final String message) {
            // Routes text frames into the outer link's dispatcher, which owns the latch, the sink
            // and the dntxed reply.
            LorawanStationLink.this.onMessage(message);
        }

        @Override
        public void onClose(final int code, final String reason, final boolean remote) {
            // A disconnect is only logged, with no reconnect. After that, send throws because
            // isOpen is false.
            LOG.info("LNS disconnected ({} {})", code, reason);
        }

        @Override
        public void onError(final Exception ex) {
            LOG.warn("LNS websocket error: {}", ex.getMessage());
        }
    }
}
