/*
 * STAND-IN, not part of the product: a minimal LoRa Basics Station network server (LNS) so that
 * `LorawanSim station --lns ws://...` can run on a machine without a real LNS. It speaks just the
 * WebSocket messages the simulator uses: `version` is answered with `router_config`; each `jreq` and
 * `updf` is rebuilt into its PHYPayload and handed to the project's own LorawanSessionCore (MIC
 * checks, DevNonce replay refusal, key derivation, decryption, Cayenne LPP decoding); an accepted
 * join goes back as a `dnmsg`. A `/router-info` request gets the traffic URI. No ACKs, no queued
 * downlinks, no timesync. It lives in the server package because LorawanSessionCore is package-private.
 */
package io.raldenia.edge.lorawan.server;

import io.raldenia.edge.lorawan.mac.JoinRequest;
import io.raldenia.edge.lorawan.mac.PhyPayload;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Clock;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Basics Station LNS stand-in over {@link LorawanSessionCore}; see the comment at the top. */
public final class StationLnsStandIn extends WebSocketServer {

    private static final Logger log = LoggerFactory.getLogger(StationLnsStandIn.class);
    private static final HexFormat HEX = HexFormat.of();

    /** What a connection is: the discovery endpoint (with the Host it was reached on) or a station. */
    private record Peer(boolean routerInfo, String host, String gatewayEui) { }

    private final LorawanSessionCore core = new LorawanSessionCore(Clock.systemUTC(), 0x26000001L);
    private final AtomicLong diid = new AtomicLong();

    public StationLnsStandIn(final InetSocketAddress address, final byte[] commissioningAppKey) {
        super(address);
        setReuseAddr(true);
        core.setCommissioningAppKey(commissioningAppKey);
        core.addJoinListener(join -> log.info("JOIN   devEui={} devAddr={}",
                String.format("%016x", join.devEui()), String.format("%08x", join.devAddr())));
        core.addUplinkListener(up -> log.info("UPLINK devEui={} fPort={} fCnt={} points={}",
                String.format("%016x", up.devEui()), up.fPort(), up.fCnt(), up.points().stream()
                        .map(p -> String.format(Locale.ROOT, "%s=%.1f %s", p.pointIdentifier(), p.value(), p.unit()))
                        .toList()));
        core.addObservationListener(o -> log.info("OBSERVED {}", o));
    }

    @Override
    public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
        final String path = handshake.getResourceDescriptor();
        // A station that came through discovery connects to /traffic/<router EUI>.
        final String eui = path.startsWith("/traffic/") ? path.substring(9).replace("-", "").toLowerCase(Locale.ROOT) : "";
        conn.setAttachment(new Peer(path.startsWith("/router-info"), handshake.getFieldValue("Host"), eui));
    }

    @Override
    public void onMessage(final WebSocket conn, final String text) {
        final Peer peer = conn.getAttachment();
        try {
            if (peer.routerInfo()) {
                final String router = str(text, "router");
                conn.send("{\"router\":\"" + router + "\",\"muxs\":\"standin\",\"uri\":\"ws://" + peer.host()
                        + "/traffic/" + router + "\"}");
                return;
            }
            final String type = str(text, "msgtype");
            switch (type == null ? "" : type) {
                case "version" -> conn.send("{\"msgtype\":\"router_config\",\"region\":\"US902\",\"hwspec\":\"sx1301/1\","
                        + "\"freq_range\":[902000000,928000000],\"nocca\":true,\"nodc\":true,\"nodwell\":true}");
                case "jreq" -> joinRequest(conn, peer, text);
                case "updf" -> dataFrame(peer, text);
                default -> log.debug("ignored {}", text);
            }
        } catch (RuntimeException e) {
            log.warn("bad frame {}: {}", text, e.toString());
        }
    }

    private void joinRequest(final WebSocket conn, final Peer peer, final String text) {
        log.info("jreq   DevEui={} DevNonce={}", str(text, "DevEui"), (long) num(text, "DevNonce", 0));
        final byte[] phy = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) num(text, "MHdr", 0))
                .putLong(eui(str(text, "JoinEui"))).putLong(eui(str(text, "DevEui")))
                .putShort((short) num(text, "DevNonce", 0)).putInt((int) (long) num(text, "MIC", 0))
                .array();
        final PhyPayload frame = PhyPayload.decode(phy);
        final LorawanSessionCore.RxContext ctx = rxContext(peer, text);
        final LorawanSessionCore.JoinOutcome outcome =
                core.handleJoinRequest(frame.mhdr(), JoinRequest.decode(frame.rawBody()), frame.mic(), ctx);
        if (outcome != null) {
            conn.send(String.format(Locale.ROOT, "{\"msgtype\":\"dnmsg\",\"DevEui\":\"%s\",\"dC\":0,\"diid\":%d,"
                            + "\"pdu\":\"%s\",\"RxDelay\":5,\"RX1DR\":%d,\"RX1Freq\":%d,\"priority\":0,\"xtime\":%d,\"rctx\":%d}",
                    str(text, "DevEui"), diid.incrementAndGet(), HEX.formatHex(outcome.phyPayload()), ctx.dr(),
                    (long) num(text, "Freq", 0), ctx.xtime(), ctx.rctx()));
        }
    }

    private void dataFrame(final Peer peer, final String text) {
        log.info("updf   DevAddr={} FCnt={}", String.format("%08x", (int) num(text, "DevAddr", 0)),
                (long) num(text, "FCnt", 0));
        final byte[] fOpts = HEX.parseHex(str(text, "FOpts"));
        final byte[] frm = HEX.parseHex(str(text, "FRMPayload"));
        // FPort -1 means the frame has none.
        final int fPort = (int) num(text, "FPort", -1);
        final ByteBuffer phy = ByteBuffer.allocate(8 + fOpts.length + (fPort >= 0 ? 1 : 0) + frm.length + 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) num(text, "MHdr", 0)).putInt((int) (long) num(text, "DevAddr", 0))
                .put((byte) num(text, "FCtrl", 0)).putShort((short) num(text, "FCnt", 0)).put(fOpts);
        if (fPort >= 0) {
            phy.put((byte) fPort);
        }
        phy.put(frm).putInt((int) (long) num(text, "MIC", 0));
        core.handleDataFrame(PhyPayload.decode(phy.array()), rxContext(peer, text));
    }

    private static LorawanSessionCore.RxContext rxContext(final Peer peer, final String text) {
        final int dr = (int) num(text, "DR", 3);
        // US915: DR0..3 are SF10..SF7 at 125 kHz, DR4 is SF8 at 500 kHz.
        final String datr = dr <= 3 ? "SF" + (10 - dr) + "BW125" : "SF8BW500";
        final long xtime = (long) num(text, "xtime", 0);
        return new LorawanSessionCore.RxContext(xtime & 0xFFFF_FFFFL, num(text, "Freq", 0) / 1e6, datr,
                peer.gatewayEui(), (int) num(text, "rssi", 0), num(text, "snr", 0), xtime,
                (long) num(text, "rctx", 0), dr);
    }

    private static long eui(final String text) {
        return Long.parseUnsignedLong(text.replace("-", "").replace(":", ""), 16);
    }

    private static String str(final String json, final String key) {
        final Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static double num(final String json, final String key, final double def) {
        final Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : def;
    }

    @Override
    public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
        log.info("station {} closed ({})", conn.getRemoteSocketAddress(), code);
    }

    @Override
    public void onError(final WebSocket conn, final Exception ex) {
        log.warn("websocket error: {}", ex.toString());
    }

    @Override
    public void onStart() {
        log.info("Basics Station LNS stand-in on ws://{}:{}", getAddress().getHostString(), getPort());
    }

    /**
     * Runs the stand-in on the loopback interface until the process is stopped.
     *
     * @param args {@code [port] [commissioningAppKeyHex]}; port 3001 by default, and without a key
     *             join requests are only observed.
     */
    public static void main(final String[] args) {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 3001;
        new StationLnsStandIn(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                args.length > 1 ? HEX.parseHex(args[1]) : null).start();
    }
}
