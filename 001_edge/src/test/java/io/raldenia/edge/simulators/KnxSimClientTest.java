/*
 * Starts a KnxSim on an ephemeral loopback port, with points from KnxSim.createPoints, and
 * exercises KnxClient and KnxGroupClient against it: discovery, tunnel connection and heartbeat,
 * group reads and writes, subscriptions, and the console started by main. The constructor reads
 * the real port back from sim.port(), so every test reaches the sim through router. JUnit creates
 * a fresh instance for each test method by default, so each test gets its own sim and points.
 * @AfterEach closes the sim first and then the points.
 */
package io.raldenia.edge.simulators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldenia.edge.knx.KnxException;
import io.raldenia.edge.knx.cemi.Apci;
import io.raldenia.edge.knx.cemi.CemiFrame;
import io.raldenia.edge.knx.cemi.GroupAddress;
import io.raldenia.edge.knx.client.KnxClient;
import io.raldenia.edge.knx.client.KnxClientConfig;
import io.raldenia.edge.knx.client.KnxClients;
import io.raldenia.edge.knx.client.KnxConnectionConfig;
import io.raldenia.edge.knx.client.KnxGroupClient;
import io.raldenia.edge.knx.dpt.DptType;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** KnxClient against an in-process KnxSim on an ephemeral loopback port. */
@Timeout(20)
class KnxSimClientTest {

    /**
     * Field initialisers run before the constructor body, so the points exist by the time the sim
     * is built from them.
     */
    private final SimPoints points = KnxSim.createPoints(false, Duration.ofSeconds(5));
    private final KnxSim sim;
    private final InetSocketAddress router;

    KnxSimClientTest() throws Exception {
        sim = new KnxSim(new InetSocketAddress("127.0.0.1", 0), null, points);
        // The sim was bound to port 0, which cannot be connected to, so the target address uses
        // the port the sim actually received.
        router = new InetSocketAddress("127.0.0.1", sim.port());
    }

    @AfterEach
    void stop() {
        sim.close();
        points.close();
    }

    private KnxGroupClient connect() throws Exception {
        return KnxClients.connectAsync(new KnxConnectionConfig(router, null, true,
                Duration.ofMillis(500), Duration.ofSeconds(5), 64)).get(5, TimeUnit.SECONDS);
    }

    private static GroupAddress ga(final String s) {
        return GroupAddress.parse(s);
    }

    @Test
    void mainStartsTheSimulatorAndRunsTheConsoleUntilQuit() throws Exception {
        // The real streams are saved here and restored in the finally block, so later tests see
        // the normal System.in and System.out.
        final InputStream in = System.in;
        final PrintStream out = System.out;
        final var bytes = new ByteArrayOutputStream();
        // Scripted console input: list, hold 1/1/1 on, release it, then quit. quit lets main
        // return, so the assertions can run.
        System.setIn(new ByteArrayInputStream(
                "list\nset 1/1/1 on\nrelease 1/1/1\nquit\n".getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            KnxSim.main(new String[] {"--loopback", "--port", "0", "--no-animate"});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        final String text = bytes.toString(StandardCharsets.UTF_8);
        // Each assertion passes the whole console output as its failure message, which shows what
        // was printed when a check fails.
        assertTrue(text.contains("Gateway IP / Port: 127.0.0.1:"), text);
        assertTrue(text.contains("1/2/1 = 21.5  (Room Temperature (DPT 9.001 degC))"), text);
        assertTrue(text.contains("1/1/1 = true  [held"), text);
        assertTrue(text.contains("1/1/1 released to its waveform"), text);
        assertTrue(text.contains("stopping"), text);
    }

    @Test
    void unicastDiscoveryNamesTheSimulator() throws Exception {
        // Unicast discovery to the sim's own address, so exactly one responder is expected.
        final var found = KnxClients.discoverAsync(router, Duration.ofSeconds(2)).get(5, TimeUnit.SECONDS);
        assertEquals(1, found.size());
        assertEquals("KnxSim-VirtualRouter", found.get(0).friendlyName());
        assertEquals("1.1.250", found.get(0).deviceAddress().toString());
        assertEquals(router, found.get(0).controlEndpoint().toSocketAddress());
    }

    @Test
    void tunnelConnectsHeartbeatsAndRefusesASecondClientUntilDisconnected() throws Exception {
        try (var client = KnxClient.connectAsync(router).get(5, TimeUnit.SECONDS)) {
            assertEquals(1, client.channelId());
            assertEquals("1.1.240", client.assignedAddress().toString());
            assertEquals(0, client.checkConnectionStateAsync().get(5, TimeUnit.SECONDS).status());
            // A second tunnel is refused while the first is open. The refusal surfaces as a
            // KnxException wrapped in the future's ExecutionException, and its message carries the
            // status code.
            final var refused = assertThrows(ExecutionException.class,
                    () -> KnxClient.connectAsync(router).get(5, TimeUnit.SECONDS));
            assertInstanceOf(KnxException.class, refused.getCause());
            assertTrue(refused.getCause().getMessage().contains("0x24"));
        }
        // Closing the first client frees the channel, so a new connection gets channel 1 again.
        try (var again = KnxClient.connectAsync(router).get(5, TimeUnit.SECONDS)) {
            assertEquals(1, again.channelId());
        }
    }

    @Test
    void aFailedHeartbeatMarksTheClientDisconnected() throws Exception {
        // Short durations, so the loss of the sim is noticed well within the three-second wait
        // below.
        try (var client = KnxClient.connectAsync(new KnxClientConfig(router, 0, null,
                Duration.ofMillis(100), Duration.ofMillis(300), 0, null)).get(5, TimeUnit.SECONDS)) {
            assertTrue(client.isConnected());
            // Closing the sim mid-session makes the next heartbeat go unanswered.
            sim.close();
            final long deadline = System.nanoTime() + 3_000_000_000L;
            // Leaves the loop as soon as the client reports it is disconnected. If that never
            // happens within three seconds, the assertFalse below fails.
            while (client.isConnected() && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }
            assertFalse(client.isConnected());
        }
    }

    @Test
    void groupReadsDecodeTheSimulatorsValuesAndUnknownAddressesTimeOut() throws Exception {
        try (var client = connect()) {
            assertEquals(21.5, client.readGroupValueAsync(ga("1/2/1"), DptType.DPT9).get(5, TimeUnit.SECONDS));
            final var unknown = assertThrows(ExecutionException.class,
                    () -> client.readGroupValueAsync(ga("5/5/5")).get(5, TimeUnit.SECONDS));
            assertInstanceOf(TimeoutException.class, unknown.getCause());
        }
    }

    @Test
    void groupWritesAreHeldBySimulatorAndReadBack() throws Exception {
        try (var client = connect()) {
            client.writeGroupValueAsync(ga("1/1/1"), DptType.DPT1, true).get(5, TimeUnit.SECONDS);
            client.writeGroupValueAsync(ga("2/1/1"), DptType.DPT5, 50).get(5, TimeUnit.SECONDS);
            assertEquals(true, client.readGroupValueAsync(ga("1/1/1"), DptType.DPT1).get(5, TimeUnit.SECONDS));
            // The 8-bit scaling of DPT 5.001 turns 50 into a raw step, and that step reads back as
            // 50.2 rather than 50.
            assertEquals(50.2, client.readGroupValueAsync(ga("2/1/1"), DptType.DPT5).get(5, TimeUnit.SECONDS));
        }
        // The written values remain in the shared points after the client has closed, and describe
        // marks them as held.
        final var list = points.describe();
        assertTrue(list.contains("1/1/1 = true  (Switch Actuator (DPT 1.001))  [held]"), list.toString());
        assertTrue(list.contains("2/1/1 = 50.2  (Dimmer Output (DPT 5.001 %))  [held]"), list.toString());
    }

    @Test
    void subscribersReceiveTheSimulatorsResponses() throws Exception {
        final var one = new LinkedBlockingQueue<CemiFrame>();
        final var all = new LinkedBlockingQueue<CemiFrame>();
        try (var client = connect();
             var s1 = client.subscribe(ga("1/2/1"), one::add);
             var s2 = client.subscribeAll(all::add)) {
            // 3/1/1 is read first, so its response reaches only the subscribeAll listener, while
            // the 1/2/1 response reaches both listeners.
            client.readGroupValueAsync(ga("3/1/1")).get(5, TimeUnit.SECONDS);
            client.readGroupValueAsync(ga("1/2/1")).get(5, TimeUnit.SECONDS);
            final var frame = one.poll(5, TimeUnit.SECONDS);
            assertEquals(ga("1/2/1"), frame.destination());
            assertEquals(Apci.GROUP_VALUE_RESPONSE, frame.apci());
            // Two data bytes, the size of the DPT 9 value that the console lists for 1/2/1.
            assertEquals(2, frame.data().length);
            assertTrue(all.poll(5, TimeUnit.SECONDS) != null && all.poll(5, TimeUnit.SECONDS) != null);
            // The 1/2/1 subscriber received exactly one frame, so the 3/1/1 response was never
            // delivered to it.
            assertEquals(0, one.size());
        }
    }
}
