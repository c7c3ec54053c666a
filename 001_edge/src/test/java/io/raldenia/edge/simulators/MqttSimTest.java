/*
 * Tests the simulator's embedded MQTT broker and device mode, the client's handling of a lost QoS
 * 2 exchange, and topic-filter matching. Raw wraps a socket that exchanges codec-encoded packets,
 * so a test can play a client against MiniBroker or a scripted broker against MqttClient,
 * asserting each handshake packet in order. The device test runs MqttSim.main against a MiniBroker
 * and watches telemetry through an observer client. It writes setpoints at QoS 2 until zone-temp
 * follows, then restarts the broker on the same port to check that the device reconnects and takes
 * writes again.
 */
package io.raldenia.edge.simulators;

import static io.raldenia.edge.mqtt.codec.MqttQos.AT_LEAST_ONCE;
import static io.raldenia.edge.mqtt.codec.MqttQos.AT_MOST_ONCE;
import static io.raldenia.edge.mqtt.codec.MqttQos.EXACTLY_ONCE;
import static io.raldenia.edge.mqtt.codec.TopicFilter.matches;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldenia.edge.common.concurrent.BackoffPolicy;
import io.raldenia.edge.mqtt.Mqtt;
import io.raldenia.edge.mqtt.client.MqttClient;
import io.raldenia.edge.mqtt.client.MqttClientConfig;
import io.raldenia.edge.mqtt.codec.ConnAckPacket;
import io.raldenia.edge.mqtt.codec.ConnectPacket;
import io.raldenia.edge.mqtt.codec.DisconnectPacket;
import io.raldenia.edge.mqtt.codec.MqttCodec;
import io.raldenia.edge.mqtt.codec.MqttPacket;
import io.raldenia.edge.mqtt.codec.MqttQos;
import io.raldenia.edge.mqtt.codec.MqttVersion;
import io.raldenia.edge.mqtt.codec.PubAckPacket;
import io.raldenia.edge.mqtt.codec.PubCompPacket;
import io.raldenia.edge.mqtt.codec.PubRecPacket;
import io.raldenia.edge.mqtt.codec.PubRelPacket;
import io.raldenia.edge.mqtt.codec.PublishPacket;
import io.raldenia.edge.mqtt.codec.SubAckPacket;
import io.raldenia.edge.mqtt.codec.SubscribePacket;
import io.raldenia.edge.mqtt.codec.Subscription;
import io.raldenia.edge.mqtt.codec.UnsubscribePacket;
import io.raldenia.edge.mqtt.codec.WillMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The class-wide timeout bounds the unbounded loops below, such as restart and the setpoint
 * retries.
 */
@Timeout(30)
class MqttSimTest {

    private static final String POINTS = "baas/v1/lab/hvac-1/points/";
    /**
     * Pulls the numeric value field out of a telemetry JSON payload; only the first match is used.
     */
    private static final Pattern VALUE = Pattern.compile("\"value\":([-0-9.]+)");

    /** A raw-socket client that speaks only through the codec. */
    private record Raw(Socket socket, MqttVersion version) implements AutoCloseable {

        /**
         * Connects with clean start and a 60-second keep-alive, and fails the test unless the
         * CONNACK carries reason code 0.
         */
        static Raw connect(final int port, final MqttVersion version, final String id,
                           final WillMessage will) throws IOException {
            var raw = new Raw(new Socket("127.0.0.1", port), version);
            // The read timeout turns a packet that never arrives into an exception instead of a
            // hang.
            raw.socket.setSoTimeout(5000);
            raw.send(new ConnectPacket(id, true, 60, null, null, will, null));
            assertEquals(0, assertInstanceOf(ConnAckPacket.class, raw.read()).reasonCode());
            return raw;
        }

        void send(final MqttPacket packet) throws IOException {
            // Every packet is encoded and decoded with the version fixed at construction, so one
            // test can mix MQTT 5 and 3.1.1 clients on the same broker.
            socket.getOutputStream().write(MqttCodec.encode(packet, version));
        }

        MqttPacket read() throws IOException {
            return MqttCodec.decode(socket.getInputStream(), version);
        }

        /**
         * Every subscribe reuses packet id 1, and the SUBACK must grant exactly the requested QoS.
         */
        void subscribe(final String filter, final MqttQos qos) throws IOException {
            send(new SubscribePacket(1, List.of(new Subscription(filter, qos)), null));
            assertEquals(List.of(qos.level()), assertInstanceOf(SubAckPacket.class, read()).reasonCodes());
        }

        PublishPacket readPublish(final String payload) throws IOException {
            var publish = assertInstanceOf(PublishPacket.class, read());
            assertEquals(payload, new String(publish.payload(), StandardCharsets.UTF_8));
            return publish;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void brokerDeliversEachQosWithItsHandshake() throws Exception {
        try (var broker = new MqttSim.MiniBroker(0);
             var sub = Raw.connect(broker.port(), MqttVersion.MQTT_5, "sub", null);
             var pub = Raw.connect(broker.port(), MqttVersion.MQTT_3_1_1, "pub", null)) {
            // Subscribing at QoS 2 means each message below is delivered at the QoS it was
            // published with.
            sub.subscribe("lab/+/t", EXACTLY_ONCE);

            // QoS 0 needs no acknowledgement from either side.
            pub.send(new PublishPacket("lab/a/t", 0, AT_MOST_ONCE, false, false, bytes("q0"), null));
            assertEquals(AT_MOST_ONCE, sub.readPublish("q0").qos());

            // The PUBACK to the publisher echoes its id 11. The subscriber's copy carries the
            // broker's own packet id, which the subscriber's PUBACK must echo.
            pub.send(new PublishPacket("lab/a/t", 11, AT_LEAST_ONCE, false, false, bytes("q1"), null));
            assertEquals(new PubAckPacket(11), pub.read());
            var q1 = sub.readPublish("q1");
            assertEquals(AT_LEAST_ONCE, q1.qos());
            sub.send(new PubAckPacket(q1.packetId()));

            // QoS 2 runs the full PUBREC, PUBREL, PUBCOMP exchange with the publisher, and then
            // again from the broker to the subscriber.
            pub.send(new PublishPacket("lab/a/t", 12, EXACTLY_ONCE, false, false, bytes("q2"), null));
            assertEquals(new PubRecPacket(12), pub.read());
            pub.send(new PubRelPacket(12));
            assertEquals(new PubCompPacket(12), pub.read());
            var q2 = sub.readPublish("q2");
            assertEquals(EXACTLY_ONCE, q2.qos());
            sub.send(new PubRecPacket(q2.packetId()));
            assertEquals(new PubRelPacket(q2.packetId()), sub.read());
            sub.send(new PubCompPacket(q2.packetId()));

            // An MQTT 5 UNSUBACK: packet id, no properties, then one reason code (success) per filter.
            sub.send(new UnsubscribePacket(2, List.of("lab/+/t")));
            // Read as raw bytes so that the exact wire layout is checked: 0xB0 is the UNSUBACK
            // type byte and 4 is the remaining length.
            assertArrayEquals(new byte[] {(byte) 0xB0, 4, 0, 2, 0, 0}, sub.socket().getInputStream().readNBytes(6));
        }
    }

    @Test
    void brokerKeepsRetainedMessagesAndDeliversWillOnlyOnDrop() throws Exception {
        try (var broker = new MqttSim.MiniBroker(0);
             var watcher = Raw.connect(broker.port(), MqttVersion.MQTT_5, "watcher", null);
             var pub = Raw.connect(broker.port(), MqttVersion.MQTT_3_1_1, "pub", null)) {
            // The wildcard filter catches the retained message, both wills and the probe publish
            // below.
            watcher.subscribe("w/#", AT_LEAST_ONCE);
            pub.send(new PublishPacket("w/kept", 1, AT_LEAST_ONCE, false, true, bytes("kept"), null));
            assertEquals(new PubAckPacket(1), pub.read());
            // A retained publish forwarded to an existing subscriber arrives with the retain flag
            // cleared.
            assertFalse(watcher.readPublish("kept").retain());

            // Closing the socket without a DISCONNECT makes the broker publish the will. It
            // reaches the live subscriber with retain cleared, although the will asked for retain.
            Raw.connect(broker.port(), MqttVersion.MQTT_5, "rude",
                    new WillMessage("w/rude", bytes("bye"), AT_LEAST_ONCE, true, null)).close();
            var will = watcher.readPublish("bye");
            assertEquals("w/rude", will.topic());
            assertFalse(will.retain());
            // A normal DISCONNECT discards the will, so the next message the watcher reads must be
            // "next" and not "unwanted".
            try (var polite = Raw.connect(broker.port(), MqttVersion.MQTT_3_1_1, "polite",
                    new WillMessage("w/polite", bytes("unwanted"), AT_MOST_ONCE, false, null))) {
                polite.send(new DisconnectPacket(0, null));
            }
            pub.send(new PublishPacket("w/next", 0, AT_MOST_ONCE, false, false, bytes("next"), null));
            watcher.readPublish("next");

            // A subscriber that arrives after the publish gets the stored retained copy, this time
            // flagged retain.
            try (var late = Raw.connect(broker.port(), MqttVersion.MQTT_3_1_1, "late", null)) {
                late.subscribe("w/kept", AT_MOST_ONCE);
                assertTrue(late.readPublish("kept").retain());
            }
        }
    }

    @Test
    void cleanStartReconnectDeliversAQos2IdTheLostConnectionLeftUnreleased() throws Exception {
        // Collects the payloads handed to the client's message callback.
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // A loopback ServerSocket plays the broker, so the test controls exactly when the
        // connection drops.
        try (var listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             var client = Mqtt.tcpClient("127.0.0.1", listener.getLocalPort(), Duration.ofSeconds(5),
                     new MqttClientConfig(MqttVersion.MQTT_3_1_1, "q2", true, Duration.ZERO, null, null, null,
                             true, new BackoffPolicy(Duration.ofMillis(50), Duration.ofMillis(50), 1.0, 0.0), null))) {
            // The connect future is awaited only after the scripted CONNACK below has been sent;
            // awaiting it before then would time out.
            var connecting = client.connect();
            // The broker drops the first connection after PUBREC, before PUBREL, and reuses id 7.
            for (String payload : List.of("first", "second")) {
                // Closing this socket at the end of each pass drops the connection after QoS 2 id
                // 7 was received but never released.
                try (var broker = new Raw(listener.accept(), MqttVersion.MQTT_3_1_1)) {
                    broker.socket().setSoTimeout(5000);
                    assertInstanceOf(ConnectPacket.class, broker.read());
                    // Session present is false, matching the clean start.
                    broker.send(new ConnAckPacket(false, 0, null));
                    if (payload.equals("first")) {
                        connecting.get(5, TimeUnit.SECONDS);
                        // The test subscribes only once. The SUBSCRIBE read on the second pass is
                        // the client re-sending its subscription after reconnecting.
                        client.subscribe("q2/#", EXACTLY_ONCE,
                                p -> got.add(new String(p.payload(), StandardCharsets.UTF_8)));
                    }
                    var sub = assertInstanceOf(SubscribePacket.class, broker.read());
                    broker.send(new SubAckPacket(sub.packetId(), List.of(2), null));
                    // Reusing id 7 on the second pass checks that the client dropped the
                    // unreleased id from the lost connection. If it kept that id, "second" could
                    // be treated as a duplicate and never reach the callback.
                    broker.send(new PublishPacket("q2/t", 7, EXACTLY_ONCE, false, false, bytes(payload), null));
                    assertEquals(new PubRecPacket(7), broker.read());
                    // The payload reaches the callback after PUBREC, without waiting for a PUBREL.
                    assertEquals(payload, got.poll(5, TimeUnit.SECONDS));
                }
            }
        }
    }

    @Test
    void topicFiltersMatchWildcards() {
        assertTrue(matches("baas/v1/+/+/points/#", "baas/v1/lab/hvac-1/points/zone-temp"));
        // '#' also matches its parent level, while '+' needs exactly one level to be present.
        assertTrue(matches("a/#", "a"));
        assertFalse(matches("a/+", "a"));
        assertFalse(matches("a/+", "a/b/c"));
        // Topics starting with '$' are not matched by a leading wildcard, only by a filter that
        // names that level.
        assertFalse(matches("#", "$SYS/uptime"));
        assertFalse(matches("+/uptime", "$SYS/uptime"));
        assertTrue(matches("$SYS/#", "$SYS/uptime"));
    }

    @Test
    void devicePublishesTelemetryTakesSetpointWritesAndReconnects() throws Exception {
        // The port is kept so that the broker can be restarted on the same one the device connects
        // to.
        var broker = new MqttSim.MiniBroker(0);
        var port = broker.port();
        // The device runs on a daemon thread with a 100 ms interval, so it neither blocks the test
        // nor keeps the JVM alive.
        Thread.ofPlatform().daemon().start(() -> {
            try {
                MqttSim.main(new String[] {"device", "--port", "" + port, "--interval-ms", "100", "--no-repl"});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        BlockingQueue<PublishPacket> seen = new LinkedBlockingQueue<>();
        var observer = observe(port, seen);
        Set<String> topics = new HashSet<>();
        // Waits until each of the five point topics has been seen at least once; repeats are
        // expected because telemetry keeps arriving.
        while (topics.size() < 5) {
            topics.add(seen.take().topic());
        }
        assertEquals(Set.of(POINTS + "zone-temp", POINTS + "zone-humidity", POINTS + "fan-speed",
                POINTS + "damper-pos", POINTS + "occupancy"), topics);
        writeSetpointUntilZoneTempFollows(observer, seen, 80.0);

        // Closing the broker drops the device's connection. Restarting on the same port checks
        // that the device reconnects and takes setpoint writes again.
        observer.close();
        broker.close();
        broker = restart(port);
        // Discards telemetry from before the restart, so only fresh readings count.
        seen.clear();
        try (var again = observe(port, seen)) {
            writeSetpointUntilZoneTempFollows(again, seen, 30.0);
        } finally {
            broker.close();
        }
    }

    /** The closed broker's accept thread may hold the port a moment longer, so binding is retried. */
    private static MqttSim.MiniBroker restart(final int port) throws Exception {
        // Retries without limit; the class timeout ends the test if the port never frees.
        while (true) {
            try {
                return new MqttSim.MiniBroker(port);
            } catch (java.net.BindException e) {
                Thread.sleep(50);
            }
        }
    }

    private static MqttClient observe(final int port, final BlockingQueue<PublishPacket> seen)
            throws Exception {
        var client = Mqtt.tcpClient("127.0.0.1", port, Duration.ofSeconds(5), new MqttClientConfig(
                MqttVersion.MQTT_3_1_1, "observer", true, Duration.ofSeconds(30), null, null, null,
                false, BackoffPolicy.DEFAULT, null));
        // Both the connect and the subscribe are awaited for up to five seconds each, so the
        // observer is receiving before it is returned.
        client.connect().get(5, TimeUnit.SECONDS);
        // '+' covers every point topic one level below POINTS, and each message goes into seen.
        client.subscribe(POINTS + "+", AT_MOST_ONCE, seen::add).get(5, TimeUnit.SECONDS);
        return client;
    }

    /** Writes at QoS 2 until zone-temp, which swings 1.5 around the setpoint, follows it. */
    private static void writeSetpointUntilZoneTempFollows(final MqttClient client,
            final BlockingQueue<PublishPacket> seen, final double setpoint) throws Exception {
        while (true) {
            // The future is awaited, so each write's QoS 2 handshake finishes before telemetry is
            // checked.
            client.publish(POINTS + "setpoint/set", bytes("" + setpoint), EXACTLY_ONCE, false)
                    .get(5, TimeUnit.SECONDS);
            // Telemetry keeps arriving, so the write is repeated on a deadline: one sent before the
            // device subscribed again is lost.
            var deadline = System.nanoTime() + 500_000_000L;
            PublishPacket p;
            // The inner loop also ends when no telemetry arrives for 100 ms, which repeats the
            // write early.
            while (System.nanoTime() < deadline && (p = seen.poll(100, TimeUnit.MILLISECONDS)) != null) {
                var value = VALUE.matcher(new String(p.payload(), StandardCharsets.UTF_8));
                // Only zone-temp readings count. The 1.6 tolerance leaves 0.1 over the 1.5 swing,
                // so a setpoint of 80 accepts readings from 78.4 to 81.6.
                if (p.topic().endsWith("/zone-temp") && value.find()
                        && Math.abs(Double.parseDouble(value.group(1)) - setpoint) <= 1.6) {
                    return;
                }
            }
        }
    }
}
