/*
 * Simulates a LoRaWAN gateway's packet forwarder over UDP. Uplink PHY payloads passed to send are
 * wrapped as rxpk JSON in PUSH_DATA frames and sent to one fixed target from an ephemeral local
 * port. start must run first: it stores the sink, launches the receive loop on a virtual-thread
 * executor, and schedules PULL_DATA keepalives and stat reports. The receive loop answers
 * PULL_RESP downlinks by handing the decoded txpk data to the sink and replying with TX_ACK. The
 * atomic counters are shared by send, the receive loop and the stat timer, and close stops all
 * three.
 */
package io.raldenia.edge.simulators;

import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.lorawan.gateway.SemtechPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP packet-forwarder client; speaks Semtech UDP framing ({@link SemtechPacket}) upstream
 * while behaving like a normal gateway: keepalives, periodic stat frames and downlink ACKs.
 */
final class LorawanUdpLink implements LorawanSimLink {
    private static final Logger LOG = LoggerFactory.getLogger(LorawanUdpLink.class);

    /**
     * US915 sub-band 2 plan: channels 8..15, starting at 903.9 MHz and rising 0.2 MHz per step.
     * send cycles through them, so hop 0 is 903.9 MHz on chan 8 and hop 7 is 905.3 MHz on chan 15.
     */
    private static final double US915_SB2_BASE_FREQ_MHZ = 903.9;
    private static final double US915_CHANNEL_STEP_MHZ = 0.2;
    private static final int US915_SB2_FIRST_CHAN = 8;
    private static final int US915_CHANNELS = 8;

    private static final long PULL_DATA_PERIOD_S = 10;
    private static final long STAT_PERIOD_S = 30;

    private final DatagramSocket socket;
    private final InetSocketAddress target;
    private final byte[] gatewayEui;
    private final long startNanos = System.nanoTime();
    /**
     * Cleared once by close; the receive loop uses it to tell a deliberate socket close from a
     * socket error.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final AtomicInteger token = new AtomicInteger();
    private final AtomicInteger chanHop = new AtomicInteger();
    /**
     * Counters reported in every stat frame: rxnb and rxfw grow once per uplink sent, and dwnb and
     * txnb once per PULL_RESP handled.
     */
    private final AtomicLong rxnb = new AtomicLong();
    private final AtomicLong rxfw = new AtomicLong();
    private final AtomicLong dwnb = new AtomicLong();
    private final AtomicLong txnb = new AtomicLong();
    /**
     * Set by start and null until then; close checks for null before shutting these down.
     */
    private ExecutorService ioExecutor;
    private ScheduledExecutorService timers;
    private LorawanSimLink.PhySink sink;

    LorawanUdpLink(final InetSocketAddress target,
                   final long gatewayEui) throws SocketException {
        // Port 0 binds an ephemeral local port, and replies from the target arrive on this same
        // socket.
        this.socket = new DatagramSocket(0);
        this.target = target;
        this.gatewayEui = toEuiBytes(gatewayEui);
    }

    @Override
    public void start(final LorawanSimLink.PhySink sink) throws IOException {
        this.sink = sink;
        ioExecutor = EdgeExecutors.newVirtualThreadPerTaskExecutor("lorawan-udp-io");
        ioExecutor.submit(this::serve);
        timers = EdgeExecutors.newDaemonScheduler("lorawan-udp-timers");
        // The first keepalive goes out immediately and then every 10 s, while the first stat frame
        // waits a full 30 s.
        timers.scheduleWithFixedDelay(this::sendPullDataQuietly, 0, PULL_DATA_PERIOD_S, TimeUnit.SECONDS);
        timers.scheduleWithFixedDelay(this::sendStatQuietly, STAT_PERIOD_S, STAT_PERIOD_S, TimeUnit.SECONDS);
    }

    @Override
    public void send(final byte[] phyPayload) throws IOException {
        rxnb.incrementAndGet();
        rxfw.incrementAndGet();
        // Microseconds since construction, truncated to 32 bits, so the value wraps after about
        // 71.6 minutes; 5 s after construction it reads 5000000.
        long tmst = ((System.nanoTime() - startNanos) / 1_000L) & 0xFFFFFFFFL;
        int hop = chanHop.getAndIncrement() % US915_CHANNELS;
        double freq = US915_SB2_BASE_FREQ_MHZ + hop * US915_CHANNEL_STEP_MHZ;
        String rxpkJson = String.format(Locale.ROOT,
                "{\"rxpk\":[{\"tmst\":%d,\"time\":\"%s\",\"chan\":%d,\"rfch\":0,\"freq\":%.4f,"
                        + "\"stat\":1,\"modu\":\"LORA\",\"datr\":\"SF7BW125\",\"codr\":\"4/5\","
                        + "\"rssi\":-57,\"lsnr\":8.8,\"size\":%d,\"data\":\"%s\"}]}",
                tmst, Instant.now(), US915_SB2_FIRST_CHAN + hop, freq, phyPayload.length,
                Base64.getEncoder().encodeToString(phyPayload));
        // protocol version 2, PUSH_DATA (0)
        sendPacket(new SemtechPacket(SemtechPacket.PROTOCOL_VERSION_2, nextToken(),
                SemtechPacket.CMD_PUSH_DATA, gatewayEui, rxpkJson));
    }

    private void sendPullDataQuietly() {
        try {
            // protocol version 2, PULL_DATA (2)
            sendPacket(new SemtechPacket(SemtechPacket.PROTOCOL_VERSION_2, nextToken(),
                    SemtechPacket.CMD_PULL_DATA, gatewayEui, ""));
        } catch (IOException e) {
            LOG.debug("PULL_DATA keepalive failed: {}", e.getMessage());
        }
    }

    private void sendStatQuietly() {
        try {
            String statJson = String.format(Locale.ROOT,
                    "{\"stat\":{\"time\":\"%s\",\"rxnb\":%d,\"rxok\":%d,\"rxfw\":%d,"
                            + "\"ackr\":100.0,\"dwnb\":%d,\"txnb\":%d}}",
                    Instant.now(), rxnb.get(), rxnb.get(), rxfw.get(), dwnb.get(), txnb.get());
            // protocol version 2, PUSH_DATA (0)
            sendPacket(new SemtechPacket(SemtechPacket.PROTOCOL_VERSION_2, nextToken(),
                    SemtechPacket.CMD_PUSH_DATA, gatewayEui, statJson));
        } catch (IOException e) {
            LOG.debug("stat PUSH_DATA failed: {}", e.getMessage());
        }
    }

    private void serve() {
        byte[] buf = new byte[2048];
        // One 2048-byte buffer is reused, and each datagram is copied out to its received length
        // so the decoder never sees stale bytes from a longer earlier frame.
        while (running.get() && !socket.isClosed()) {
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);
                handlePacket(SemtechPacket.decode(Arrays.copyOf(pkt.getData(), pkt.getLength())));
            } catch (SocketException e) {
                // close() closing the socket makes receive throw; with running cleared the loop
                // exits quietly, otherwise the loop condition decides whether to keep reading.
                if (!running.get()) return;
            } catch (Exception e) {
                // Malformed frames and sink failures are logged and skipped, so one bad datagram
                // does not end the loop.
                LOG.debug("Error handling packet-forwarder frame: {}", e.getMessage());
            }
        }
    }

    private void handlePacket(final SemtechPacket packet) throws IOException {
        switch (packet.command()) {
            // PUSH_ACK (1), PULL_ACK (4)
            case SemtechPacket.CMD_PUSH_ACK,
                 SemtechPacket.CMD_PULL_ACK -> {
            }
            // PULL_RESP (3): deliver the downlink and answer with TX_ACK (5)
            case SemtechPacket.CMD_PULL_RESP -> {
                // dwnb counts every PULL_RESP, and txnb and the TX_ACK follow even when the
                // payload was empty and nothing reached the sink.
                dwnb.incrementAndGet();
                byte[] phy = extractTxpkData(packet.jsonPayload());
                if (phy.length > 0 && sink != null) sink.onPhyPayload(phy);
                txnb.incrementAndGet();
                // TX_ACK reuses the PULL_RESP token, so the receiver can match the acknowledgement
                // to its downlink.
                sendPacket(new SemtechPacket(SemtechPacket.PROTOCOL_VERSION_2, packet.token(),
                        SemtechPacket.CMD_TX_ACK, gatewayEui, ""));
            }
            default -> LOG.debug("Ignoring packet-forwarder command 0x{}",
                    Integer.toHexString(packet.command()));
        }
    }

    /** Pulls {@code txpk.data} out of a PULL_RESP JSON payload; empty when absent, blank or not base64. */
    private static byte[] extractTxpkData(final String json) {
        String b64 = SimJson.stringField(json, "data");
        if (b64 == null || b64.isBlank()) return new byte[0];
        try {
            return Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            LOG.debug("Bad base64 in txpk.data: {}", e.getMessage());
            return new byte[0];
        }
    }

    private void sendPacket(final SemtechPacket packet) throws IOException {
        byte[] raw = packet.encode();
        socket.send(new DatagramPacket(raw, raw.length, target));
    }

    private int nextToken() {
        // Wraps at 16 bits, so the 65536th call returns 0 again.
        return token.getAndIncrement() & 0xFFFF;
    }

    private static byte[] toEuiBytes(final long eui) {
        byte[] out = new byte[8];
        // Big-endian order: 0x0102030405060708 becomes the bytes 01 02 03 04 05 06 07 08.
        for (int i = 0; i < 8; i++) out[i] = (byte) ((eui >>> (8 * (7 - i))) & 0xFF);
        return out;
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent, and closing the socket first unblocks a pending
        // receive before the executors are interrupted.
        if (running.compareAndSet(true, false)) {
            socket.close();
            if (timers != null) timers.shutdownNow();
            if (ioExecutor != null) ioExecutor.shutdownNow();
        }
    }
}
