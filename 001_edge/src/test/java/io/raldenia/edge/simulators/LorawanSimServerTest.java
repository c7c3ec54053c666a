/*
 * Each test opens a LorawanServer on an ephemeral loopback UDP socket, gives it the sim's default
 * commissioning AppKey, and collects its join, uplink and observation events into queues. A
 * LorawanSim fleet, or a hand-built gateway socket, then sends Semtech UDP packets to that socket.
 * await takes items from a queue until one matches, failing if nothing arrives within 10 seconds.
 * @AfterEach closes the sim, if one was started, and then the server.
 */
package io.raldenia.edge.simulators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldenia.edge.lorawan.gateway.SemtechPacket;
import io.raldenia.edge.lorawan.mac.MType;
import io.raldenia.edge.lorawan.server.DeviceSession;
import io.raldenia.edge.lorawan.server.JoinEvent;
import io.raldenia.edge.lorawan.server.LorawanObservation;
import io.raldenia.edge.lorawan.server.LorawanServer;
import io.raldenia.edge.lorawan.server.LorawanUplinkEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** LorawanSim's fleet against the LoRaWAN network server, over Semtech UDP on loopback. */
@Timeout(30)
class LorawanSimServerTest {

    /**
     * The base DevEUI: the sensor at index i of sim.sensors() has DEV_EUI + i, and the hand-built
     * sensor below uses DEV_EUI itself.
     */
    private static final long DEV_EUI = 0x0011223344556601L;

    /**
     * The listeners may fire on the server's own thread, so the events are handed over through
     * blocking queues that the test can wait on.
     */
    private final BlockingQueue<JoinEvent> joins = new LinkedBlockingQueue<>();
    private final BlockingQueue<LorawanUplinkEvent> uplinks = new LinkedBlockingQueue<>();
    private final BlockingQueue<LorawanObservation> observations = new LinkedBlockingQueue<>();
    private LorawanServer server;
    private LorawanSim sim;

    @BeforeEach
    void startServer() throws Exception {
        server = new LorawanServer(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
        server.setCommissioningAppKey(SimJson.unhex(LorawanSimConfig.DEFAULT_APP_KEY));
        server.addJoinListener(joins::add);
        server.addUplinkListener(uplinks::add);
        server.addObservationListener(observations::add);
    }

    @AfterEach
    void stop() {
        if (sim != null) {
            sim.close();
        }
        server.close();
    }

    /**
     * A 200 ms interval keeps uplinks frequent, and the target is the port the server's socket was
     * actually bound to.
     */
    private LorawanSimConfig config(final int sensors) {
        LorawanSimConfig cfg = new LorawanSimConfig();
        cfg.sensors = sensors;
        cfg.intervalMs = 200;
        cfg.target = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.localPort());
        return cfg;
    }

    private void startSim(final LorawanSimConfig cfg) throws Exception {
        sim = new LorawanSim(cfg, new LorawanUdpLink(cfg.target, cfg.gatewayEui), new SimPoints());
        sim.start();
    }

    /**
     * Items that do not match are consumed and lost, so a later await cannot see an event that an
     * earlier await skipped.
     */
    private static <T> T await(final BlockingQueue<T> queue, final Predicate<T> match) throws InterruptedException {
        while (true) {
            T item = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull(item, "timed out");
            if (match.test(item)) {
                return item;
            }
        }
    }

    private static Map<String, Double> points(final LorawanUplinkEvent up) {
        // Collectors.toMap throws if an uplink carries the same point identifier twice.
        return up.points().stream().collect(Collectors.toMap(p -> p.pointIdentifier(), p -> p.value()));
    }

    @Test
    void otaaFleetJoinsAndItsUplinksDecodeThenARejoinGetsANewDevAddr() throws Exception {
        startSim(config(2));
        JoinEvent first = await(joins, j -> j.devEui() == DEV_EUI + 1);
        for (long devEui : new long[] {DEV_EUI, DEV_EUI + 1}) {
            LorawanUplinkEvent up = await(uplinks, u -> u.devEui() == devEui);
            // The DevAddr the sim's sensor holds must match the one the server decoded the uplink
            // under, which shows the join handed it the server's address.
            assertEquals(sim.sensors().get((int) (devEui - DEV_EUI)).devAddr(), (int) up.devAddr());
            assertEquals(1, up.fPort());
            assertEquals(Map.of("temperature_1", 22.5, "humidity_2", 45.0, "co2_3", 650.0), points(up));
        }

        // Rejoins sensor 2, the one with DEV_EUI + 1, as the awaited join below confirms.
        sim.rejoin(2);
        JoinEvent again = await(joins, j -> j.devEui() == DEV_EUI + 1);
        assertNotEquals(first.devAddr(), again.devAddr());
        assertNull(server.findSession(first.devAddr()));
        // The uplink under the new DevAddr has frame counter 0, so the sensor restarted its
        // counter with the new session.
        await(uplinks, u -> u.devAddr() == again.devAddr() && u.fCnt() == 0);
    }

    @Test
    void abpUplinkIsObservedUntilItsSessionIsRegisteredThenDecoded() throws Exception {
        LorawanSimConfig cfg = config(1);
        cfg.abp = true;
        startSim(cfg);
        // In ABP mode no join happens, and with no session registered the server only records the
        // data frame as an observation.
        LorawanObservation seen = await(observations, o -> o.mType() != MType.JOIN_REQUEST);
        assertEquals(0x26010001L, seen.devAddr());
        assertEquals(1, seen.fPort());
        assertEquals(MType.UNCONFIRMED_DATA_UP, seen.mType());

        // Once a session with the sim's ABP keys is registered, later uplinks from the same
        // DevAddr are decoded into points.
        server.registerDevice(new DeviceSession(DEV_EUI, null, 0x26010001L, cfg.appSKey, cfg.nwkSKey, "CAYENNE_LPP"));
        LorawanUplinkEvent up = await(uplinks, u -> true);
        assertEquals(0x26010001L, up.devAddr());
        assertEquals(22.5, points(up).get("temperature_1"));
    }

    @Test
    void confirmedUplinkIsAckedAndAQueuedDownlinkArrivesWithItsPort() throws Exception {
        LorawanSimConfig cfg = config(1);
        cfg.confirmed = true;
        startSim(cfg);
        // The first downlink only acknowledges the confirmed uplink and carries no port.
        LorawanDownlink ack = sim.awaitDownlink(10, TimeUnit.SECONDS);
        assertNotNull(ack);
        assertTrue(ack.ack());
        assertNull(ack.fPort());

        server.queueClassADownlinkAsync(DEV_EUI, 10, new byte[] {1, 2, 3}).get(10, TimeUnit.SECONDS);
        LorawanDownlink dl;
        // Port-less acknowledgement downlinks are skipped until the frame that carries the queued
        // payload arrives.
        do {
            dl = sim.awaitDownlink(10, TimeUnit.SECONDS);
            assertNotNull(dl);
        } while (dl.fPort() == null);
        assertEquals(10, dl.fPort());
        assertArrayEquals(new byte[] {1, 2, 3}, dl.payload());
        // The confirmed uplink whose window carried it is acknowledged by the same frame.
        assertTrue(dl.ack());
    }

    @Test
    void replayedDevNonceAndBadMicAreRefused() throws Exception {
        // A standalone sensor with no sim, so the test controls exactly which join frames reach
        // the server.
        LorawanSimSensor sensor = new LorawanSimSensor(1, DEV_EUI, 0, SimJson.unhex(LorawanSimConfig.DEFAULT_APP_KEY),
                LorawanProfile.IAQ);
        byte[] accepted = sensor.buildJoinRequest();
        byte[] badMic = sensor.buildJoinRequest();
        // Byte 22 is the last byte of the 23-byte join request and lies inside its MIC, so
        // flipping one bit there leaves a frame that fails the MIC check.
        badMic[22] ^= 1;
        byte[] fresh = sensor.buildJoinRequest();
        try (DatagramSocket gateway = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The first push is accepted and produces the one join event awaited below.
            push(gateway, List.of(accepted));
            await(joins, j -> true);
            // One PUSH_DATA is handled frame by frame, so the fresh join's event comes after the
            // other two are settled.
            push(gateway, List.of(accepted, badMic, fresh));
            await(joins, j -> true);
        }
        // Each of the four pushed frames is observed: one in the first push and three in the
        // second. No join events are left over, so the replayed frame and the bad-MIC frame
        // produced none.
        assertEquals(4, observations.size());
        assertTrue(joins.isEmpty());
    }

    private void push(final DatagramSocket gateway, final List<byte[]> frames) throws Exception {
        List<String> rxpk = new ArrayList<>();
        for (byte[] frame : frames) {
            // Each frame becomes an rxpk entry with fixed radio metadata and the frame
            // Base64-encoded in data.
            rxpk.add("{\"tmst\":1,\"freq\":903.9,\"datr\":\"SF7BW125\",\"rssi\":-57,\"lsnr\":8.8,\"data\":\""
                    + Base64.getEncoder().encodeToString(frame) + "\"}");
        }
        // All the frames go in a single PUSH_DATA addressed to the server's port.
        byte[] raw = new SemtechPacket(2, 1, SemtechPacket.CMD_PUSH_DATA, new byte[8],
                "{\"rxpk\":[" + String.join(",", rxpk) + "]}").encode();
        gateway.send(new DatagramPacket(raw, raw.length,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), server.localPort())));
    }
}
