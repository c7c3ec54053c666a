/*
 * Runs one of two MQTT simulators, chosen by the first argument. Device mode connects a client and
 * publishes an online status. It subscribes to the setpoint write topic, whose handler updates the
 * setpoint cell that the zone-temp animation reads. It then publishes one telemetry sample per
 * cell every interval until the quit latch is released. Broker mode starts a MiniBroker that reads
 * a CONNECT on each socket to fix that connection's protocol version, then handles SUBSCRIBE,
 * PUBLISH and the ack packets. Every session shares the broker's session list and retained map,
 * and every socket write goes through send under that session's lock.
 */
package io.raldenia.edge.simulators;

import io.raldenia.edge.common.concurrent.BackoffPolicy;
import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.mqtt.Mqtt;
import io.raldenia.edge.mqtt.bas.BasPublisher;
import io.raldenia.edge.mqtt.bas.BasTopics;
import io.raldenia.edge.mqtt.bas.PointTelemetry;
import io.raldenia.edge.mqtt.client.MqttClient;
import io.raldenia.edge.mqtt.client.MqttClientConfig;
import io.raldenia.edge.mqtt.codec.ConnAckPacket;
import io.raldenia.edge.mqtt.codec.ConnectPacket;
import io.raldenia.edge.mqtt.codec.DisconnectPacket;
import io.raldenia.edge.mqtt.codec.MqttCodec;
import io.raldenia.edge.mqtt.codec.MqttPacket;
import io.raldenia.edge.mqtt.codec.MqttProperties;
import io.raldenia.edge.mqtt.codec.MqttQos;
import io.raldenia.edge.mqtt.codec.MqttVersion;
import io.raldenia.edge.mqtt.codec.PingReqPacket;
import io.raldenia.edge.mqtt.codec.PingRespPacket;
import io.raldenia.edge.mqtt.codec.PubAckPacket;
import io.raldenia.edge.mqtt.codec.PubCompPacket;
import io.raldenia.edge.mqtt.codec.PubRecPacket;
import io.raldenia.edge.mqtt.codec.PubRelPacket;
import io.raldenia.edge.mqtt.codec.PublishPacket;
import io.raldenia.edge.mqtt.codec.SubAckPacket;
import io.raldenia.edge.mqtt.codec.SubscribePacket;
import io.raldenia.edge.mqtt.codec.Subscription;
import io.raldenia.edge.mqtt.codec.TopicFilter;
import io.raldenia.edge.mqtt.codec.UnsubAckPacket;
import io.raldenia.edge.mqtt.codec.UnsubscribePacket;
import io.raldenia.edge.mqtt.codec.WillMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT test driver: runs either an in-process <strong>mini-broker</strong> (MQTT 3.1.1 + 5,
 * QoS 0/1/2, retained messages, wildcards, Last Will) or a simulated <strong>BAS device</strong>
 * that publishes point telemetry and accepts setpoint writes on {@code .../setpoint/set}.
 *
 * <pre>
 * mqtt-simulator broker [--port 1883]
 * mqtt-simulator device [--host 127.0.0.1] [--port 1883] [--site lab] [--device hvac-1]
 *                       [--interval-ms 5000] [--setpoint 21.0] [--no-animate] [--no-repl]
 * </pre>
 */
public final class MqttSim {

  private static final Logger LOG = LoggerFactory.getLogger(MqttSim.class);

  /**
   * Units attached to each telemetry sample by point name; occupancy has no entry, so its samples
   * carry null units.
   */
  private static final Map<String, String> POINT_UNITS =
      Map.of(
          "zone-temp", "degC",
          "zone-humidity", "%RH",
          "fan-speed", "%",
          "damper-pos", "%");

  private MqttSim() {}

  public static void main(final String[] args) throws Exception {
    // The subcommand is required; without it no mode can be chosen.
    if (args.length == 0) {
      throw new IllegalArgumentException("Usage: mqtt-simulator <broker|device> [args...]");
    }
    // Drops the subcommand so the parser only sees options, e.g. ["device", "--port", "1884"]
    // becomes ["--port", "1884"].
    var rest = Arrays.copyOfRange(args, 1, args.length);
    switch (args[0]) {
      case "broker" -> runBroker(SimArgs.parse(rest));
      case "device" -> runDevice(SimArgs.parse(rest));
      default ->
          throw new IllegalArgumentException(
              "Unknown subcommand: " + args[0] + " (broker|device)");
    }
  }

  // ------------------------------------------------------------------
  // device mode
  // ------------------------------------------------------------------

  private static void runDevice(final SimArgs a) throws Exception {
    var host = a.get("host", "127.0.0.1");
    var port = a.getInt("port", 1883);
    var site = a.get("site", "lab");
    var device = a.get("device", "hvac-1");
    var intervalMs = a.getInt("interval-ms", 5000);
    var initialSetpoint = Double.parseDouble(a.get("setpoint", "21.0"));

    var points = new SimPoints();
    // The setpoint cell is kept outside the cells map, so it is never published as telemetry; the
    // zone-temp animation and the write handler below share it.
    var setpoint =
        points.addCell("setpoint", "Zone setpoint (degC)", initialSetpoint, Double::parseDouble, null);
    Map<String, AtomicReference<?>> cells = new LinkedHashMap<>();
    // Zone temp swings by up to 1.5 around the current setpoint, rounded to one decimal; with
    // setpoint 21.0 and sin = 0.5 the value is 21.75, round(217.5) = 218, so 21.8.
    cells.put(
        "zone-temp",
        points.addCell(
            "zone-temp", "Zone temp (degC)", initialSetpoint, Double::parseDouble,
            t -> Math.round((setpoint.get() + 1.5 * Math.sin(t / 30.0)) * 10.0) / 10.0));
    // Humidity ranges 42.0 to 58.0 and, unlike zone temp, does not follow the setpoint.
    cells.put(
        "zone-humidity",
        points.addCell(
            "zone-humidity", "Zone humidity (%RH)", 50.0, Double::parseDouble,
            t -> Math.round((50.0 + 8.0 * Math.cos(t / 45.0)) * 10.0) / 10.0));
    // The long cast truncates, so fan speed stays within 40 to 80; damper position below rounds
    // instead and spans 10 to 90.
    cells.put(
        "fan-speed",
        points.addCell(
            "fan-speed", "Fan speed (%)", 60L, Long::parseLong,
            t -> (long) (60.0 + 20.0 * Math.sin(t / 20.0))));
    cells.put(
        "damper-pos",
        points.addCell(
            "damper-pos", "Damper (%)", 50L, Long::parseLong,
            t -> Math.round(50.0 + 40.0 * Math.sin(t / 25.0))));
    // Occupancy is true while sin(t / 90) is positive, so it alternates between equal-length true
    // and false phases.
    cells.put(
        "occupancy",
        points.addCell("occupancy", "Occupancy", false, SimPoints::parseBool,
            t -> Math.sin(t / 90.0) > 0));

    var client =
        Mqtt.tcpClient(
            host,
            port,
            Duration.ofSeconds(10),
            new MqttClientConfig(
                MqttVersion.MQTT_5, "sim-" + device, true, Duration.ofSeconds(30),
                null, null, null, true, BackoffPolicy.DEFAULT, null));
    // Blocks up to 10 seconds; a timeout or failure propagates out of main before anything is
    // published.
    client.connect().get(10, TimeUnit.SECONDS);
    LOG.info("MQTT device '{}' connected to {}:{} - publishing site '{}'", device, host, port, site);

    SimHints.gatewaySetup(
        "MQTT (learn mode)",
        java.util.List.of(
            "This device        publishes baas/v1/" + site + "/" + device
                + "/points/* to " + host + ":" + port,
            "On the gateway     MQTT learn against THAT broker (not this process):",
            "  Broker endpoint  " + host,
            "  Port / TLS       " + port + " (TLS off)",
            "  Topic filters    #   or  baas/v1/" + site + "/+/points/#",
            "  Learn window     10000 ms",
            "Expect             device '" + site + "/" + device
                + "' with points after the window"));

    var publisher = new BasPublisher(client, site, device);
    // The status is awaited before subscribing and before the first telemetry sample.
    publisher.publishStatus(true).get(5, TimeUnit.SECONDS);

    // Inbound writes on .../points/setpoint/set update the setpoint cell.
    client.subscribe(
        BasTopics.point(site, device, "setpoint") + "/set",
        MqttQos.AT_LEAST_ONCE,
        publish -> {
          // The payload is decoded as UTF-8 and handed to the cell's parser; NumberFormatException
          // is an IllegalArgumentException, so a non-numeric payload is logged and the setpoint
          // keeps its old value.
          try {
            points.set("setpoint", new String(publish.payload(), StandardCharsets.UTF_8));
            LOG.info("Write on {} -> setpoint={}", publish.topic(), setpoint.get());
          } catch (IllegalArgumentException e) {
            LOG.warn("Ignoring non-numeric write on {}", publish.topic());
          }
        })
        .get(5, TimeUnit.SECONDS);

    var animate = !a.flag("no-animate");
    SimConsole console = null;
    // Released by the console's quit action or by the shutdown hook; the publish loop polls it.
    var quit = new CountDownLatch(1);
    if (!a.flag("no-repl")) {
      console = SimConsole.standard(points, quit::countDown);
      console.start();
    }
    // Effectively final copy of console so the shutdown lambda can capture it.
    var running = console;
    // The hook closes the console, points and client, then releases the latch so the publish loop
    // stops.
    Runtime.getRuntime()
        .addShutdownHook(
            Thread.ofVirtual()
                .name("mqtt-device-shutdown")
                .unstarted(
                    () -> {
                      if (running != null) {
                        running.close();
                      }
                      points.close();
                      client.close();
                      quit.countDown();
                    }));

    // The latch is checked only between sleeps, so stopping can take up to one interval.
    while (quit.getCount() > 0) {
      // Ticking before publishing means every sample reflects the freshly animated values; with
      // --no-animate only the initial values and console or MQTT writes change.
      if (animate) {
        points.tick();
      }
      publishTelemetry(publisher, device, cells);
      Thread.sleep(intervalMs);
    }
  }

  private static void publishTelemetry(
      final BasPublisher publisher,
      final String device,
      final Map<String, AtomicReference<?>> cells) {
    // One timestamp is shared by all points of a sample, and points go out in the map's insertion
    // order.
    var now = Instant.now();
    for (var cell : cells.entrySet()) {
      publisher.publish(
          new PointTelemetry(
              device, cell.getKey(), cell.getValue().get(), POINT_UNITS.get(cell.getKey()), now,
              PointTelemetry.Quality.GOOD));
    }
  }

  // ------------------------------------------------------------------
  // broker mode
  // ------------------------------------------------------------------

  private static void runBroker(final SimArgs a) throws Exception {
    var port = a.getInt("port", 1883);
    var broker = new MiniBroker(port);
    LOG.info("MQTT mini-broker listening on 0.0.0.0:{} (MQTT 3.1.1 + 5, QoS 0/1/2, retained, wildcards)", port);
    // The first address of this comma-separated list is used in the device command hint below.
    var hosts = SimHints.lanIpsOr("<this host>");
    SimHints.gatewaySetup(
        "MQTT (learn mode)",
        java.util.List.of(
            "Broker endpoint    " + hosts,
            "Port / TLS         " + port + " (TLS off)",
            "Topic filters      #   (or baas/v1/+/+/points/#)",
            "Learn window       10000 ms",
            "IMPORTANT          a broker alone has no devices - run the",
            "                   publisher too: java -jar mqtt-simulator.jar",
            "                   device --host 127.0.0.1 --port " + port + "  (same machine) or --host "
                + hosts.split(", ")[0],
            "Watch              'published' lines = the device sim is emitting"));
    Runtime.getRuntime()
        .addShutdownHook(Thread.ofVirtual().name("mqtt-broker-shutdown").unstarted(broker::close));
    // Joining the current thread never returns, so the broker runs until the process is stopped
    // and the shutdown hook closes it.
    Thread.currentThread().join();
  }

  /** Minimal MQTT broker: fan-out with wildcards, retained replay, will handling. */
  static final class MiniBroker implements AutoCloseable {
    /**
     * Sessions is copy-on-write so fan-out loops iterate a stable snapshot while serve threads add
     * and remove sessions.
     */
    private final ServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /**
     * Last retained payload per exact topic; an empty retained publish removes the entry.
     */
    private final java.util.Map<String, byte[]> retained = new ConcurrentHashMap<>();
    /**
     * Cleared by close so the accept and serve loops stop, and so exceptions caused by closing are
     * not logged as warnings.
     */
    private volatile boolean running = true;

    /**
     * Binding happens here, so a port in use throws from the constructor; with port 0 the OS picks
     * a port, which port() then reports.
     */
    MiniBroker(final int port) throws IOException {
      this.server = new ServerSocket(port);
      EdgeExecutors.newVirtualThreadPerTaskExecutor("mqtt-broker-accept").submit(this::acceptLoop);
    }

    int port() {
      return server.getLocalPort();
    }

    /**
     * Each accepted socket is served on its own virtual-thread task; any accept failure ends the
     * loop, and it is logged only if the broker was not being closed.
     */
    private void acceptLoop() {
      while (running) {
        try {
          var socket = server.accept();
          EdgeExecutors.newVirtualThreadPerTaskExecutor("mqtt-broker-io").submit(() -> serve(socket));
        } catch (IOException e) {
          if (running) {
            LOG.warn("Accept failed: {}", e.getMessage());
          }
          return;
        }
      }
    }

    /**
     * The first packet must be a CONNECT; its protocol level decides the version used to decode
     * the rest of the connection.
     */
    private record FirstConnect(ConnectPacket packet, MqttVersion version) {}

    /**
     * Reads the fixed header byte and remaining length, then the body; the stream is already
     * consumed at that point, so the frame is rebuilt before decoding.
     */
    private FirstConnect readConnect(final Socket socket) throws IOException {
      InputStream in = socket.getInputStream();
      int header = in.read();
      if (header < 0) {
        throw new IOException("Stream closed before CONNECT");
      }
      int remaining = MqttCodec.readVarInt(in);
      var body = in.readNBytes(remaining);
      // Fewer than 7 body bytes cannot reach the protocol level byte, and a short read means the
      // stream ended mid-frame.
      if (body.length != remaining || remaining < 7) {
        throw new IOException("Truncated CONNECT frame");
      }
      // Offset 6 is the protocol level in a CONNECT body: two length bytes and the four-byte
      // "MQTT" name come first. Level 5 selects MQTT 5; any other level is treated as 3.1.1.
      var version = body[6] == MqttVersion.MQTT_5.level() ? MqttVersion.MQTT_5 : MqttVersion.MQTT_3_1_1;
      // Reassemble the frame and decode it with the now-known version.
      var rebuild = new ByteArrayOutputStream();
      rebuild.write(header);
      writeVarInt(rebuild, remaining);
      rebuild.write(body);
      var packet = MqttCodec.decode(new ByteArrayInputStream(rebuild.toByteArray()), version);
      if (packet instanceof ConnectPacket connect) {
        return new FirstConnect(connect, version);
      }
      throw new IOException("First packet was not CONNECT");
    }

    /**
     * MQTT variable byte integer, seven bits per byte with the high bit set on every byte but the
     * last; 321 is written as 0xC1 0x02, since 321 = 2 * 128 + 65.
     */
    private static void writeVarInt(final OutputStream out, int value) throws IOException {
      do {
        int b = value & 0x7F;
        value >>>= 7;
        if (value > 0) {
          b |= 0x80;
        }
        out.write(b);
      } while (value > 0);
    }

    /**
     * Only a DISCONNECT sets graceful; any other exit, including decode errors or a dropped
     * socket, counts as abrupt and triggers the Last Will.
     */
    private void serve(final Socket socket) {
      Session session = null;
      boolean graceful = false;
      try {
        var first = readConnect(socket);
        session = new Session(socket, first.version(), first.packet().clientId());
        // The will is stored on the session and only used by deliverWill after the connection
        // ends.
        session.will = first.packet().will();
        sessions.add(session);
        // CONNACK always reports no stored session and reason 0, since sessions are not kept
        // across connections.
        send(session, new ConnAckPacket(false, 0, MqttProperties.EMPTY));
        LOG.info("Client '{}' connected ({})", session.clientId, session.version);
        while (running && !socket.isClosed()) {
          var packet = MqttCodec.decode(socket.getInputStream(), session.version);
          if (packet instanceof SubscribePacket sub) {
            for (Subscription s : sub.subscriptions()) {
              // Subscriptions are keyed by filter string, so re-subscribing to the same filter
              // replaces its QoS.
              session.subscriptions.put(s.topicFilter(), s.qos());
            }
            send(
                session,
                new SubAckPacket(
                    sub.packetId(),
                    sub.subscriptions().stream().map(s -> s.qos().level()).toList(),
                    MqttProperties.EMPTY));
            // Replay follows the SUBACK so the client sees its acknowledgment first; it replays
            // retained messages for all of the session's filters, not only the new ones.
            replayRetained(session);
            LOG.info("'{}' subscribed: {}", session.clientId, session.subscriptions.keySet());
          } else if (packet instanceof UnsubscribePacket unsub) {
            for (var f : unsub.topicFilters()) {
              session.subscriptions.remove(f);
            }
            // MQTT 5 needs one reason code per filter: 0x00, success.
            send(
                session,
                new UnsubAckPacket(
                    unsub.packetId(), unsub.topicFilters().stream().map(f -> 0).toList()));
          } else if (packet instanceof PublishPacket publish) {
            handlePublish(session, publish);
          } else if (packet instanceof PubRelPacket rel) {
            // Completes an inbound QoS 2 flow: the PUBREC sent by handlePublish is answered by
            // PUBREL, answered here with PUBCOMP.
            send(session, new PubCompPacket(rel.packetId()));
          } else if (packet instanceof PubRecPacket rec) {
            // Answers a client's PUBREC for a QoS 2 delivery from this broker.
            send(session, new PubRelPacket(rec.packetId()));
          } else if (packet instanceof PingReqPacket) {
            send(session, PingRespPacket.INSTANCE);
          } else if (packet instanceof DisconnectPacket) {
            graceful = true;
            // Returning still runs the finally block, which removes the session and closes the
            // socket.
            return;
          }
        }
      } catch (IOException | RuntimeException e) {
        LOG.debug("Connection closed: {}", e.getMessage());
      } finally {
        if (session != null) {
          // Removing the session before the will goes out keeps the dead client out of its own
          // will fan-out.
          sessions.remove(session);
          LOG.info("Client '{}' disconnected", session.clientId);
          deliverWill(session, graceful);
        }
        try {
          socket.close();
        } catch (IOException ignored) {
        }
      }
    }

    /** Fan-out a publish to every matching subscriber, store if retained, ack by QoS. */
    private void handlePublish(final Session from, final PublishPacket publish) throws IOException {
      LOG.info(
          "'{}' published {} ({} bytes, qos{}{})",
          from.clientId,
          publish.topic(),
          publish.payload().length,
          publish.qos().level(),
          publish.retain() ? ", retain" : "");
      // Retained state is updated before the fan-out, so a subscriber arriving meanwhile can still
      // get the payload through replay.
      if (publish.retain()) {
        if (publish.payload().length == 0) {
          retained.remove(publish.topic());
        } else {
          retained.put(publish.topic(), publish.payload());
        }
      }
      // The sender is acknowledged according to its own QoS before any delivery; QoS 0 needs no
      // ack.
      switch (publish.qos()) {
        case AT_LEAST_ONCE -> send(from, new PubAckPacket(publish.packetId()));
        case EXACTLY_ONCE -> send(from, new PubRecPacket(publish.packetId()));
        default -> {
        }
      }
      // The publisher is also a peer, so it receives its own message if one of its filters
      // matches; each matching filter of a peer produces its own delivery.
      for (var peer : sessions) {
        for (var sub : peer.subscriptions.entrySet()) {
          if (TopicFilter.matches(sub.getKey(), publish.topic())) {
            // Delivery uses the lower of the publish and subscription QoS. For example, a QoS 2
            // publish to a QoS 1 subscriber arrives as QoS 1, and QoS 0 carries packet id 0. A live
            // delivery carries RETAIN=0; only the replay on SUBSCRIBE sets it.
            var effective = MqttQos.fromLevel(Math.min(publish.qos().level(), sub.getValue().level()));
            try {
              send(
                  peer,
                  new PublishPacket(
                      publish.topic(),
                      effective == MqttQos.AT_MOST_ONCE ? 0 : peer.nextPacketId(),
                      effective,
                      false,
                      false,
                      publish.payload(),
                      null));
            } catch (IOException e) {
              // A failed send to one peer is logged and does not stop delivery to the others.
              LOG.debug("Fan-out to {} failed: {}", peer.clientId, e.getMessage());
            }
          }
        }
      }
    }

    /**
     * Mirrors the fan-out in handlePublish, but the message comes from the stored will and is sent
     * only when the connection ended without DISCONNECT.
     */
    private void deliverWill(final Session dead, final boolean graceful) {
      if (graceful || dead.will == null) {
        return;
      }
      var will = dead.will;
      LOG.info("Delivering Last Will of '{}' on {}", dead.clientId, will.topic());
      if (will.retain()) {
        retained.put(will.topic(), will.payload());
      }
      for (var peer : sessions) {
        for (var sub : peer.subscriptions.entrySet()) {
          if (TopicFilter.matches(sub.getKey(), will.topic())) {
            var effective =
                MqttQos.fromLevel(Math.min(will.qos().level(), sub.getValue().level()));
            try {
              send(
                  peer,
                  new PublishPacket(
                      will.topic(),
                      effective == MqttQos.AT_MOST_ONCE ? 0 : peer.nextPacketId(),
                      effective,
                      false,
                      false,
                      will.payload(),
                      null));
            } catch (IOException e) {
              LOG.debug("Will fan-out to {} failed: {}", peer.clientId, e.getMessage());
            }
          }
        }
      }
    }

    /**
     * Replayed messages use the subscription's QoS and set RETAIN; the nested forEach walks both
     * concurrent maps while other threads may change them.
     */
    private void replayRetained(final Session session) {
      session.subscriptions.forEach(
          (filter, qos) ->
              retained.forEach(
                  (topic, payload) -> {
                    if (TopicFilter.matches(filter, topic)) {
                      try {
                        send(
                            session,
                            new PublishPacket(
                                topic,
                                qos == MqttQos.AT_MOST_ONCE ? 0 : session.nextPacketId(),
                                qos,
                                false,
                                true,
                                payload,
                                null));
                      } catch (IOException e) {
                        LOG.debug("Retained replay failed: {}", e.getMessage());
                      }
                    }
                  }));
    }

    /**
     * The per-session lock keeps whole frames from interleaving when the session's own thread and
     * other sessions' fan-out threads write to the same socket.
     */
    private void send(final Session session, final MqttPacket packet) throws IOException {
      session.sendLock.lock();
      try {
        session.socket.getOutputStream().write(MqttCodec.encode(packet, session.version));
        session.socket.getOutputStream().flush();
      } finally {
        session.sendLock.unlock();
      }
    }

    @Override
    public void close() {
      // Running goes false first so serve and accept threads see shutdown before their sockets
      // fail.
      running = false;
      for (var s : sessions) {
        try {
          // Closing each socket makes its serve loop throw, which ends that loop.
          s.socket.close();
        } catch (IOException ignored) {
        }
      }
      sessions.clear();
      try {
        server.close();
      } catch (IOException ignored) {
      }
    }

    private static final class Session {
      private final Socket socket;
      private final MqttVersion version;
      private final String clientId;
      private final java.util.Map<String, MqttQos> subscriptions = new ConcurrentHashMap<>();
      private final ReentrantLock sendLock = new ReentrantLock();
      private int packetId;
      /**
       * Set by serve after construction from the CONNECT; null when the client sent no will.
       */
      private WillMessage will;

      private Session(
          final Socket socket,
          final MqttVersion version,
          final String clientId) {
        this.socket = socket;
        this.version = version;
        this.clientId = clientId;
      }

      /**
       * Synchronized because several serve threads may fan out to the same peer at once; the ids
       * cycle 1 to 65535 and never yield 0, since 65535 % 65535 + 1 = 1.
       */
      private synchronized int nextPacketId() {
        packetId = packetId % 65535 + 1;
        return packetId;
      }
    }
  }
}
