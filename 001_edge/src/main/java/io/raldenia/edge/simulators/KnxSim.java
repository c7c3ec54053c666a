/*
 * Runs a KNXnet/IP endpoint over UDP that answers search, description, connect, connection-state,
 * disconnect and tunnelling requests, backed by a SimPoints store of five group-address values. A
 * single serve loop on a virtual-thread executor receives each datagram, checks its header, and
 * dispatches it either to handleConnect or, after KnxCodec decoding, to handlePacket. Only one
 * tunnel session exists at a time: handleConnect opens it, handlePacket closes it on disconnect,
 * and tunnelled group reads and writes go through handleCemi to readValue and points. An optional
 * second task on the same executor periodically sends routing-indication writes of every known
 * point. close stops both tasks by clearing running, closing the socket and interrupting the
 * executor.
 */
package io.raldenia.edge.simulators;

import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.knx.cemi.Apci;
import io.raldenia.edge.knx.cemi.CemiFrame;
import io.raldenia.edge.knx.cemi.GroupAddress;
import io.raldenia.edge.knx.cemi.IndividualAddress;
import io.raldenia.edge.knx.codec.ConnectResponse;
import io.raldenia.edge.knx.codec.ConnectionStateRequest;
import io.raldenia.edge.knx.codec.ConnectionStateResponse;
import io.raldenia.edge.knx.codec.DescriptionRequest;
import io.raldenia.edge.knx.codec.DisconnectRequest;
import io.raldenia.edge.knx.codec.DisconnectResponse;
import io.raldenia.edge.knx.codec.Hpai;
import io.raldenia.edge.knx.codec.KnxCodec;
import io.raldenia.edge.knx.codec.KnxNetIpHeader;
import io.raldenia.edge.knx.codec.KnxPacket;
import io.raldenia.edge.knx.codec.RoutingIndication;
import io.raldenia.edge.knx.codec.SearchRequest;
import io.raldenia.edge.knx.codec.TunnellingAck;
import io.raldenia.edge.knx.codec.TunnellingRequest;
import io.raldenia.edge.knx.dpt.DptCodec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tuwien.auto.calimero.SerialNumber;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectRequest;
import tuwien.auto.calimero.knxnetip.servicetype.DescriptionResponse;
import tuwien.auto.calimero.knxnetip.servicetype.KNXnetIPHeader;
import tuwien.auto.calimero.knxnetip.servicetype.PacketHelper;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;
import tuwien.auto.calimero.knxnetip.util.DeviceDIB;
import tuwien.auto.calimero.knxnetip.util.HPAI;
import tuwien.auto.calimero.knxnetip.util.ServiceFamiliesDIB;

public final class KnxSim implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(KnxSim.class);
    private static final String KNX_MULTICAST_GROUP = "224.0.23.12";
    private static final int KNX_PORT = 3671;

    private final MulticastSocket socket;
    /**
     * Defaults to 1.1.250 when the constructor receives null; its area and line also form the
     * tunnel address area.line.240 given out in connect responses and used as the beacon source.
     */
    private final IndividualAddress routerAddress;
    private final SimPoints points;
    private final ExecutorService ioExecutor;
    private final boolean multicastEnabled;
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Holds -1 while no session is open and 1 while one is; handleConnect uses it to refuse a
     * second connect.
     */
    private volatile int activeChannel = -1;
    private volatile InetSocketAddress tunnelEndpoint;
    /**
     * Unlike activeChannel and tunnelEndpoint, this field and responseSequence are read and
     * written only on the serve thread.
     */
    private InetSocketAddress controlEndpoint;
    /**
     * The sequence counter for tunnelling requests sent back to the client; it restarts at 0 on
     * each connect and disconnect.
     */
    private int responseSequence;

    /**
     * Binds the given port on the wildcard address and joins the KNX multicast group.
     */
    public KnxSim(int port, IndividualAddress routerAddress, SimPoints points) throws IOException {
        this(new InetSocketAddress(port), routerAddress, points, true);
    }

    /**
     * Package-private variant for isolated use: it accepts only an IPv4 loopback bind address and
     * never joins multicast, so beacons via emitLearnTraffic are disabled.
     */
    KnxSim(InetSocketAddress bind, IndividualAddress routerAddress, SimPoints points) throws IOException {
        this(bind, routerAddress, points, false);
    }

    private KnxSim(InetSocketAddress bind, IndividualAddress routerAddress, SimPoints points, boolean multicastEnabled) throws IOException {
        // The loopback check applies only to the isolated variant; the public constructor may bind
        // any address.
        if (!multicastEnabled && (bind == null || !(bind.getAddress() instanceof Inet4Address) || !bind.getAddress().isLoopbackAddress())) {
            throw new IllegalArgumentException("isolated simulator requires a resolved IPv4 loopback endpoint");
        }
        this.routerAddress = routerAddress == null ? new IndividualAddress(1, 1, 250) : routerAddress;
        this.points = Objects.requireNonNull(points, "points");
        this.multicastEnabled = multicastEnabled;
        this.socket = new MulticastSocket(bind);
        this.ioExecutor = EdgeExecutors.newVirtualThreadPerTaskExecutor("knx-sim-io");
        if (multicastEnabled) {
            joinKnxMulticastGroup(socket);
        }
        // The receive loop starts inside the constructor, so requests can arrive before the
        // constructor returns.
        this.ioExecutor.submit(this::serve);
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        // The buffer is reused for every datagram, so each packet's bytes are copied out before
        // being parsed. A datagram longer than 1024 bytes is truncated, and its header total
        // length no longer matches raw.length, so it is dropped.
        byte[] buf = new byte[1024];
        while (running.get() && !socket.isClosed()) {
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);
                InetSocketAddress peer = new InetSocketAddress(pkt.getAddress(), pkt.getPort());
                byte[] raw = Arrays.copyOf(pkt.getData(), pkt.getLength());
                var header = KNXnetIPHeader.from(raw, 0);
                // Datagrams with a wrong version, header length or total length are skipped
                // without a reply.
                if (header.getVersion() == KnxNetIpHeader.PROTOCOL_VERSION
                        && header.getStructLength() == KnxNetIpHeader.HEADER_LENGTH
                        && header.getTotalLength() == raw.length) {
                    // Connect requests are parsed with the Calimero ConnectRequest so that their
                    // CRI and both endpoints are available; all other services go through
                    // KnxCodec.
                    if (header.getServiceType() == KnxNetIpHeader.CONNECT_REQ) {
                        handleConnect(new ConnectRequest(raw, header.getStructLength()), peer);
                        continue;
                    }
                } else continue;
                var packet = KnxCodec.decode(raw);
                handlePacket(packet, peer);
            } catch (SocketException e) {
                // Closing the socket from close() surfaces here; once running is false the loop
                // exits. Any other socket error is swallowed and the loop tries again.
                if (!running.get()) return;
            } catch (Exception e) {
                LOG.debug("Error handling KNX packet: {}", e.getMessage());
            }
        }
    }

    private void handlePacket(KnxPacket packet, InetSocketAddress peer) throws IOException {
        if (packet instanceof SearchRequest) {
            send(PacketHelper.toPacket(new SearchResponse(new HPAI(localAddress(peer), port()), deviceDescription(), serviceFamilies())), peer);
        } else if (packet instanceof DescriptionRequest) {
            send(PacketHelper.toPacket(new DescriptionResponse(deviceDescription(), serviceFamilies())), peer);
        } else if (packet instanceof ConnectionStateRequest cs) {
            // A state check succeeds only when both the channel id and the sender match the
            // control endpoint recorded at connect; otherwise status 0x21 is returned.
            send(new ConnectionStateResponse(cs.channelId(), ownsControl(cs.channelId(), peer) ? 0 : 0x21), peer);
        } else if (packet instanceof DisconnectRequest dr) {
            var owned = ownsControl(dr.channelId(), peer);
            send(new DisconnectResponse(dr.channelId(), owned ? 0 : 0x21), peer);
            // Session state is cleared only after the response is sent, and only for the owning
            // peer, so a stray disconnect cannot end another client's session.
            if (owned) {
                activeChannel = -1;
                tunnelEndpoint = null;
                controlEndpoint = null;
                responseSequence = 0;
            }
        } else if (packet instanceof TunnellingRequest tr) {
            // Tunnelling requests must come from the data endpoint rather than the control
            // endpoint. Every request is acknowledged, echoing its sequence counter, but only an
            // owned one is processed.
            var owned = tr.channelId() == activeChannel && peer.equals(tunnelEndpoint);
            send(new TunnellingAck(tr.channelId(), tr.sequenceCounter(), owned ? 0 : 0x21), peer);
            if (owned) handleCemi(tr.channelId(), tr.cemiFrame(), peer);
        }
    }

    private boolean ownsControl(int channel, InetSocketAddress peer) {
        return channel == activeChannel && peer.equals(controlEndpoint);
    }

    private void handleConnect(ConnectRequest request, InetSocketAddress peer) throws IOException {
        var cri = request.getCRI().toByteArray();
        // The checks run in order and the first failure sets the status: host protocol of either
        // endpoint other than 1 gives 1, a connection type other than 4 gives 0x22, a CRI that is
        // not exactly four bytes with bytes 2 and 3 equal to 2 and 0 gives 0x29, and an open
        // session gives 0x24.
        var status = request.getControlEndpoint().hostProtocol() != 1
                || request.getDataEndpoint().hostProtocol() != 1 ? 1
                : request.getCRI().getConnectionType() != 4 ? 0x22
                : cri.length != 4 || cri[2] != 2 || cri[3] != 0 ? 0x29
                : activeChannel != -1 ? 0x24 : 0;
        if (status == 0) {
            activeChannel = 1;
            controlEndpoint = peer;
            // With route-back the data endpoint is taken from the datagram's source address, not
            // from the request's HPAI.
            tunnelEndpoint = request.getDataEndpoint().isRouteBack() ? peer : request.getDataEndpoint().endpoint();
            responseSequence = 0;
        }
        // On failure the channel id sent back is 0. The tunnel address keeps the router's area and
        // line with device 0xF0; for router 1.1.250 that is 1.1.240.
        send(new ConnectResponse(
                status == 0 ? activeChannel : 0,
                status,
                Hpai.nat(),
                new IndividualAddress(routerAddress.area(), routerAddress.line(), 0xF0)), peer);
    }

    private DeviceDIB deviceDescription() throws IOException {
        return new DeviceDIB(
                "KnxSim-VirtualRouter",
                0, 0, 2,
                new tuwien.auto.calimero.IndividualAddress(routerAddress.toRaw()),
                SerialNumber.Zero,
                InetAddress.getByName("224.0.23.12"),
                new byte[] { 0, (byte) 0xC5, 1, 2, 3, 4 });
    }

    private static ServiceFamiliesDIB serviceFamilies() {
        return new ServiceFamiliesDIB(Map.of(ServiceFamiliesDIB.ServiceFamily.Core, 1, ServiceFamiliesDIB.ServiceFamily.Tunneling, 1));
    }

    private void handleCemi(int channelId, CemiFrame cemi, InetSocketAddress peer) throws IOException {
        // Frames with the high bit of ctrl2 clear are ignored, so only group-addressed frames
        // reach the read and write handling.
        if ((cemi.ctrl2() & 0x80) == 0) {
            return;
        }
        var ga = cemi.destination();
        var gaStr = ga.to3LevelString();

        if (cemi.apci() == Apci.GROUP_VALUE_READ) {
            var valBytes = readValue(gaStr);
            // A read for an address that readValue does not know produces no response, only the
            // ack already sent.
            if (valBytes == null) return; // Ignore unknown

            // The last argument is true only for 1/1/1, the one point encoded with encodeDpt1.
            var resp = CemiFrame.groupValueResponse(routerAddress, ga, valBytes, "1/1/1".equals(gaStr));
            send(new TunnellingRequest(channelId, responseSequence, resp), peer);
            // The counter wraps at 256, so after 255 the next response uses 0.
            responseSequence = (responseSequence + 1) & 0xFF;
        } else if (cemi.apci() == Apci.GROUP_VALUE_WRITE) {
            // Only 1/1/1 and 2/1/1 accept writes; writes to the other addresses are acknowledged
            // but leave points unchanged.
            if ("1/1/1".equals(gaStr)) {
                boolean val = DptCodec.decodeDpt1(cemi.data());
                points.set("1/1/1", String.valueOf(val));
            } else if ("2/1/1".equals(gaStr)) {
                double pct = DptCodec.decodeDpt5(cemi.data());
                points.set("2/1/1", String.valueOf(pct));
            }
        }
    }

    /**
     * Returns null when the point is missing or the address has no encoder here. A stored value
     * that cannot be parsed throws, and the caller's catch handles it.
     */
    private byte[] readValue(String ga) {
        if (!points.has(ga)) return null;
        var value = points.get(ga).toString();
        return switch (ga) {
            case "1/1/1" -> DptCodec.encodeDpt1(Boolean.parseBoolean(value));
            case "1/2/1", "1/2/2" -> DptCodec.encodeDpt9(Double.parseDouble(value));
            case "2/1/1" -> DptCodec.encodeDpt5(Double.parseDouble(value));
            case "3/1/1" -> DptCodec.encodeDpt14(Float.parseFloat(value));
            default -> null;
        };
    }

    private void send(KnxPacket packet, InetSocketAddress peer) throws IOException {
        send(packet.encode(), peer);
    }

    private void send(byte[] bytes, InetSocketAddress peer) throws IOException {
        socket.send(new DatagramPacket(bytes, bytes.length, peer));
    }

    void emitLearnTraffic(long intervalMs) {
        // Does nothing on the isolated loopback variant, since multicastEnabled is false there.
        if (multicastEnabled) startLearnTraffic(intervalMs, new InetSocketAddress(KNX_MULTICAST_GROUP, KNX_PORT));
    }

    void emitLearnTrafficToLoopback(long intervalMs, InetSocketAddress target) {
        // Port 0 is rejected because a datagram cannot be sent to it.
        if (target == null || !(target.getAddress() instanceof Inet4Address) || !target.getAddress().isLoopbackAddress() || target.getPort() == 0) {
            throw new IllegalArgumentException("test beacon target must be a resolved IPv4 loopback port");
        }
        startLearnTraffic(intervalMs, target);
    }

    private void startLearnTraffic(long intervalMs, InetSocketAddress target) {
        if (intervalMs <= 0) throw new IllegalArgumentException("beacon interval must be positive");
        ioExecutor.submit(() -> {
            while (running.get()) {
                try {
                    // Each round sends one write per known point in this fixed order. An exception
                    // aborts the remainder of that round only; the loop then sleeps and starts a
                    // new round.
                    for (var ga : List.of("1/2/1", "1/2/2", "3/1/1", "2/1/1", "1/1/1")) {
                        var value = readValue(ga);
                        if (value != null) beacon(ga, value, target, "1/1/1".equals(ga));
                    }
                } catch (Exception e) {
                    LOG.debug("Learn-mode beacon failed: {}", e.getMessage());
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(intervalMs);
                } catch (InterruptedException e) {
                    // close() calls shutdownNow, which interrupts the sleep; restoring the flag
                    // and returning ends the task.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
    }

    private void beacon(String gaStr, byte[] value, InetSocketAddress group, boolean smallPayload) throws IOException {
        // Each beacon is a group-value write from area.line.240 with the value bytes from
        // readValue; 41 is passed to groupValueWrite unchanged.
        var frame = CemiFrame.groupValueWrite(
                41,
                new IndividualAddress(routerAddress.area(), routerAddress.line(), 0xF0),
                GroupAddress.parse(gaStr),
                value,
                smallPayload);
        send(new RoutingIndication(frame), group);
    }

    private static void joinKnxMulticastGroup(MulticastSocket socket) {
        try {
            // A null interface lets the system choose one. Only if that fails is every up,
            // multicast-capable, non-loopback interface tried in turn, with per-interface failures
            // logged and skipped.
            socket.joinGroup(new InetSocketAddress(KNX_MULTICAST_GROUP, KNX_PORT), null);
        } catch (IOException e) {
            LOG.info("Default-interface multicast join failed ({}), trying each interface", e.getMessage());
            try {
                var ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements()) {
                    var ni = ifaces.nextElement();
                    try {
                        if (ni.isUp() && ni.supportsMulticast() && !ni.isLoopback()) {
                            socket.joinGroup(new InetSocketAddress(KNX_MULTICAST_GROUP, KNX_PORT), ni);
                        }
                    } catch (IOException e1) {
                        LOG.debug("KNX multicast join on {} failed: {}", ni.getName(), e1.getMessage());
                    }
                }
            } catch (SocketException e1) {
                // Reached only when the interfaces cannot be enumerated. Unicast requests still
                // work, since the socket stays bound.
                LOG.warn("KNX multicast group join failed on all interfaces — simulator will NOT appear in "
                                + "multicast SEARCH_REQ discovery (unicast only)",
                        e1);
            }
        }
    }

    private InetAddress localAddress(InetSocketAddress peer) {
        // A socket bound to a specific address always reports that address; the lookup below runs
        // only for a wildcard bind.
        if (!socket.getLocalAddress().isAnyLocalAddress()) {
            return socket.getLocalAddress();
        }
        if (peer != null && peer.getAddress() != null
                && !peer.getAddress().isAnyLocalAddress()
                && !peer.getAddress().isMulticastAddress()) {
            // Connecting an unsent UDP socket makes the system pick the outgoing interface for the
            // peer, revealing which local address would route there. The port is raised to at
            // least 1 because port 0 cannot be connected.
            try (var probe = new DatagramSocket()) {
                probe.connect(peer.getAddress(), Math.max(peer.getPort(), 1));
                var routed = probe.getLocalAddress();
                // Non-IPv4 or wildcard results fall through to the interface scan.
                if (routed instanceof Inet4Address && !routed.isAnyLocalAddress()) return routed;
            } catch (Exception ignored) {
                // Fall back to the interface scan below.
            }
        }
        return localAddress();
    }

    private InetAddress localAddress() {
        if (!socket.getLocalAddress().isAnyLocalAddress()) {
            return socket.getLocalAddress();
        }
        InetAddress fallback = null;
        try {
            var ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                var ni = ifaces.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    // The first site-local IPv4 address on an interface that is up, not loopback,
                    // not point-to-point, not virtual and multicast-capable wins at once.
                    // Otherwise the first non-loopback IPv4 address found on any up, non-loopback
                    // interface is kept as the fallback, and loopback is used if none exists.
                    var preferredNic = !ni.isPointToPoint() && !ni.isVirtual() && ni.supportsMulticast();
                    var addrs = ni.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        var addr = addrs.nextElement();
                        if (!addr.isLoopbackAddress() && addr instanceof Inet4Address v4) {
                            if (preferredNic && v4.isSiteLocalAddress()) return v4;
                            if (fallback == null) fallback = v4;
                        }
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return fallback != null ? fallback : InetAddress.getLoopbackAddress();
    }

    @Override
    public void close() {
        // compareAndSet makes repeated close calls no-ops. Closing the socket first unblocks
        // receive in serve, and shutdownNow then interrupts the beacon sleep.
        if (running.compareAndSet(true, false)) {
            socket.close();
            ioExecutor.shutdownNow();
            try {
                if (!ioExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    LOG.warn("KNX simulator I/O tasks did not stop before the shutdown deadline");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /// Seeds the five demo group-address points; `animate` registers random value
    /// generators and starts the ticker.
    static SimPoints createPoints(boolean animate, Duration interval) {
        // Checked before any point is created, so a bad interval leaves nothing to clean up.
        if (interval.toMillis() <= 0) throw new IllegalArgumentException("interval must be positive: " + interval);
        var points = new SimPoints();
        try {
            points.addCell("1/1/1", "Switch Actuator (DPT 1.001)", false, SimPoints::parseBool, animate ? t -> ThreadLocalRandom.current().nextBoolean() : null);
            // The generators round to one decimal place: for example 23.456 becomes 234.56 times
            // ten, rounds to 235, and divides back to 23.5.
            points.addCell("1/2/1", "Room Temperature (DPT 9.001 degC)", 21.5, Double::parseDouble, animate ? t -> Math.round(ThreadLocalRandom.current().nextDouble(18.0, 28.0) * 10.0) / 10.0 : null);
            points.addCell("1/2/2", "Room Humidity (DPT 9.007 %RH)", 45.0, Double::parseDouble, animate ? t -> Math.round(ThreadLocalRandom.current().nextDouble(35.0, 65.0) * 10.0) / 10.0 : null);
            points.addCell("2/1/1", "Dimmer Output (DPT 5.001 %)", 75.0, Double::parseDouble, animate ? t -> Math.round(ThreadLocalRandom.current().nextDouble(0.0, 100.0) * 10.0) / 10.0 : null);
            points.addCell("3/1/1", "Active Power (DPT 14.056 W)", 12.4, Double::parseDouble, animate ? t -> Math.round(ThreadLocalRandom.current().nextDouble(5.0, 20.0) * 10.0) / 10.0 : null);
            if (animate) points.startTicker(interval);
            return points;
        } catch (RuntimeException e) {
            points.close();
            throw e;
        }
    }

    public static void main(String[] args) throws Exception {
        var simArgs = SimArgs.parse(args);
        // Defaults to the standard KNX port 3671; interval-ms defaults to 5000 and beacon-ms to
        // 3000.
        var port = simArgs.getInt("port", KNX_PORT);
        var iaStr = simArgs.get("individual-address", "1.1.250");
        var ia = IndividualAddress.parse(iaStr);
        var animate = !simArgs.flag("no-animate");
        var loopback = simArgs.flag("loopback");
        var interval = Duration.ofMillis(simArgs.getInt("interval-ms", 5000));

        // Resources close in reverse order, so the simulator stops before the points it reads are
        // closed.
        try (var points = createPoints(animate, interval);
             var sim = loopback
                     ? new KnxSim(new InetSocketAddress("127.0.0.1", port), ia, points)
                     : new KnxSim(port, ia, points)) {
            // Beacons are skipped in loopback mode, where emitLearnTraffic would also do nothing.
            if (!loopback && !simArgs.flag("no-beacon")) {
                sim.emitLearnTraffic(simArgs.getInt("beacon-ms", 3000));
            }

            LOG.info("KNXnet/IP Demo Simulator listening on UDP port {} with Individual Address {} (loopback-only={})",
                    sim.port(), ia, loopback);

            io.raldenia.edge.simulators.SimHints.gatewaySetup(
                    loopback ? "KNX Demo (loopback only)" : "KNX Demo (IP Router)",
                    List.of("Gateway IP / Port: 127.0.0.1:" + sim.port(),
                            "Individual Addr:   " + ia,
                            "Group Addresses:   1/1/1 (Switch), 1/2/1 (Temp), 1/2/2 (RH), "
                                    + "2/1/1 (Dimmer), 3/1/1 (Power)"));

            var quit = new CountDownLatch(1);
            if (!simArgs.flag("no-repl")) {
                var console = io.raldenia.edge.simulators.SimConsole.standard(points, quit::countDown);
                console.start();
            }
            // Blocks until the console runs its quit callback; with no-repl nothing in this method
            // counts the latch down.
            quit.await();
        }
    }
}
