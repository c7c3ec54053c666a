/*
 * Runs an MQTT session over whichever socket is currently held in the volatile socket field.
 * connect() runs open() on a virtual thread; open() does the CONNECT/CONNACK handshake and then
 * starts readLoop, which decodes packets and passes them to handle(). handle() sends incoming
 * publishes to every subscription whose filter matches, and uses acknowledgements to complete the
 * futures in pending by packet id. Requests register their future before they are sent, and
 * sendLock keeps whole frames from the caller, reader and pinger threads from interleaving. When
 * the reader ends, every pending future fails; unless close() was called, autoReconnect then
 * reopens the connection with backoff and subscribes again.
 */
package io.raldenia.edge.mqtt.client;

import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.mqtt.codec.ConnAckPacket;
import io.raldenia.edge.mqtt.codec.ConnectPacket;
import io.raldenia.edge.mqtt.codec.DisconnectPacket;
import io.raldenia.edge.mqtt.codec.MqttCodec;
import io.raldenia.edge.mqtt.codec.MqttPacket;
import io.raldenia.edge.mqtt.codec.MqttQos;
import io.raldenia.edge.mqtt.codec.PingReqPacket;
import io.raldenia.edge.mqtt.codec.PubAckPacket;
import io.raldenia.edge.mqtt.codec.PubCompPacket;
import io.raldenia.edge.mqtt.codec.PubRecPacket;
import io.raldenia.edge.mqtt.codec.PubRelPacket;
import io.raldenia.edge.mqtt.codec.PublishPacket;
import io.raldenia.edge.mqtt.codec.SubAckPacket;
import io.raldenia.edge.mqtt.codec.SubscribePacket;
import io.raldenia.edge.mqtt.codec.Subscription;
import io.raldenia.edge.mqtt.codec.TopicFilter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT client over one TCP connection: QoS 0/1/2 in both directions, keep-alive pings, and, when
 * the config asks for it, reconnection with backoff after a lost connection, subscribing again to
 * every filter (a clean start makes the broker forget them). I/O runs on virtual threads and the
 * pinger on a daemon thread, so an open client does not keep the JVM alive.
 */
public final class MqttClient implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(MqttClient.class);

    /**
     * The QoS is kept with the consumer so that reconnect() can subscribe to each filter again at
     * the level first asked for.
     */
    private record Handler(MqttQos qos, Consumer<PublishPacket> consumer) {
    }

    private final String host;
    private final int port;
    private final Duration connectTimeout;
    private final MqttClientConfig config;
    /**
     * Keyed by filter string, so subscribing to the same filter again replaces its handler. The
     * map outlives a connection and drives resubscription.
     */
    private final Map<String, Handler> subscriptions = new ConcurrentHashMap<>();
    /** Outgoing packets awaiting PUBACK, PUBCOMP or SUBACK, by packet id. */
    private final Map<Integer, CompletableFuture<MqttPacket>> pending = new ConcurrentHashMap<>();
    /** Incoming QoS 2 packet ids delivered but not yet released, so a resent PUBLISH is not delivered twice. */
    private final Set<Integer> unreleased = ConcurrentHashMap.newKeySet();
    /**
     * A single counter shared by publishes and subscribes; nextPacketId keeps its values in
     * 1..65535.
     */
    private final AtomicInteger packetIds = new AtomicInteger();
    /**
     * Callers, the reader (acks) and the pinger all write to the same stream; the lock keeps each
     * frame contiguous.
     */
    private final ReentrantLock sendLock = new ReentrantLock();
    private final ExecutorService io = EdgeExecutors.newVirtualThreadPerTaskExecutor("mqtt-client");
    private final ScheduledExecutorService pinger = EdgeExecutors.newDaemonScheduler("mqtt-keepalive");
    /**
     * Null while disconnected; send() reads it once and fails fast on null.
     */
    private volatile Socket socket;
    /**
     * Set by open() and by every decoded packet; ping() compares it with the keep-alive period.
     */
    private volatile long lastReceivedNanos;
    /**
     * Tells a deliberate close from a lost connection, so readLoop neither warns nor reconnects
     * after close().
     */
    private volatile boolean closed;

    public MqttClient(final String host, final int port, final Duration connectTimeout,
                      final MqttClientConfig config) {
        this.host = host;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.config = config;
        // A zero keep-alive schedules nothing. Otherwise the first ping comes one period after
        // construction, even before connect(); ping() returns early while there is no socket.
        final long keepAliveMs = config.keepAlive().toMillis();
        if (keepAliveMs > 0) {
            pinger.scheduleAtFixedRate(this::ping, keepAliveMs, keepAliveMs, TimeUnit.MILLISECONDS);
        }
    }

    /** Opens the connection; completes with the CONNACK, or fails if the broker refuses or is unreachable. */
    public CompletableFuture<ConnAckPacket> connect() {
        // The supplier cannot throw a checked exception, so an IOException is wrapped and fails
        // the future through CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return open();
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, io);
    }

    /**
     * Subscribes and routes every matching incoming PUBLISH to {@code handler}, on the reader
     * thread. Completes with the SUBACK.
     */
    public CompletableFuture<SubAckPacket> subscribe(final String filter, final MqttQos qos,
                                                     final Consumer<PublishPacket> handler) {
        // The handler is stored before the SUBACK and is kept even if sending fails, so a later
        // reconnect() subscribes to it anyway. Matching publishes that arrive before the SUBACK
        // are already delivered.
        subscriptions.put(filter, new Handler(qos, handler));
        return sendSubscribe(filter, qos);
    }

    /**
     * Completes once sent (QoS 0), on PUBACK (QoS 1) or on PUBCOMP (QoS 2). It fails, without
     * throwing, while the client is not connected.
     */
    public CompletableFuture<Void> publish(final String topic, final byte[] payload, final MqttQos qos,
                                           final boolean retain) {
        // Id 0 marks QoS 0, which request() completes at once without waiting for any
        // acknowledgement.
        final int id = qos == MqttQos.AT_MOST_ONCE ? 0 : nextPacketId();
        return request(id, new PublishPacket(topic, id, qos, false, retain, payload, null))
                .thenApply(done -> null);
    }

    @Override
    public void close() {
        // Set first, so the reader's finally block, run when the socket is closed below, does not
        // start a reconnect.
        closed = true;
        pinger.shutdownNow();
        final Socket s = socket;
        if (s != null) {
            try {
                // A normal DISCONNECT (reason 0) ends the session cleanly, so the broker does not
                // publish the will message.
                send(new DisconnectPacket(0, null));
            } catch (IOException ignored) {
                // The connection is closed below either way.
            }
            closeQuietly(s);
        }
        // Interrupts the reader and any reconnect() sleeping between attempts; reconnect() returns
        // on InterruptedException.
        io.shutdownNow();
        failPending(new IOException("Client closed"));
    }

    private ConnAckPacket open() throws IOException {
        final var s = new Socket();
        try {
            // The connect timeout also bounds the wait for the CONNACK through setSoTimeout; a
            // zero duration means no limit for both.
            final int timeoutMs = (int) connectTimeout.toMillis();
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            // CONNECT is written straight to the stream rather than through send(), because socket
            // is only set once the broker has accepted.
            s.getOutputStream().write(MqttCodec.encode(new ConnectPacket(
                    config.clientId(), config.cleanStart(), (int) config.keepAlive().toSeconds(),
                    config.username(), config.password(), config.will(), config.connectProperties()),
                    config.version()));
            // This buffered stream is handed to readLoop, so bytes buffered after the CONNACK are
            // not lost.
            final InputStream in = new BufferedInputStream(s.getInputStream());
            if (!(MqttCodec.decode(in, config.version()) instanceof ConnAckPacket ack)) {
                throw new IOException("Expected CONNACK from " + host + ":" + port);
            }
            if (ack.reasonCode() != 0) {
                throw new IOException("Connection refused by " + host + ":" + port + ", reason code 0x"
                        + Integer.toHexString(ack.reasonCode()));
            }
            // After the handshake, reads may block forever; liveness is checked by ping() instead.
            s.setSoTimeout(0);
            // Under a clean start, QoS 2 ids left over from an earlier session are dropped.
            if (config.cleanStart()) {
                unreleased.clear();
            }
            // Reset before socket is published, so the first ping() does not see the previous
            // connection's time and drop the new one at once.
            lastReceivedNanos = System.nanoTime();
            socket = s;
            // The reader starts only after socket is set, so acknowledgements it sends have a
            // socket to write to.
            io.submit(() -> readLoop(s, in));
            return ack;
        } catch (IOException | RuntimeException e) {
            // On any failure the half-open socket is closed; socket was never assigned, so the
            // client stays disconnected.
            closeQuietly(s);
            throw e;
        }
    }

    /**
     * Exits only by exception: end of stream, a codec error, or the socket being closed by ping()
     * or close().
     */
    private void readLoop(final Socket s, final InputStream in) {
        try {
            while (true) {
                final MqttPacket packet = MqttCodec.decode(in, config.version());
                lastReceivedNanos = System.nanoTime();
                handle(packet);
            }
        } catch (IOException | RuntimeException e) {
            if (!closed) {
                LOG.warn("MQTT connection to {}:{} lost: {}", host, port, e.getMessage());
            }
        } finally {
            closeQuietly(s);
            // Order matters: clearing socket makes new sends fail at once, pending futures then
            // fail instead of hanging, and only after that does reconnect() run on this same
            // thread.
            socket = null;
            failPending(new IOException("Connection lost"));
            if (!closed && config.autoReconnect()) {
                reconnect();
            }
        }
    }

    /**
     * Runs on the reader thread; its sends contend for sendLock with publishers.
     */
    private void handle(final MqttPacket packet) throws IOException {
        switch (packet) {
            case PublishPacket p -> {
                if (p.qos() == MqttQos.EXACTLY_ONCE) {
                    // A QoS 2 publish is delivered only the first time its id arrives. PUBREC is
                    // answered every time, duplicates included, so the broker can move on to
                    // PUBREL.
                    if (unreleased.add(p.packetId())) {
                        dispatch(p);
                    }
                    send(new PubRecPacket(p.packetId()));
                } else {
                    // QoS 1 handlers run before PUBACK is sent, so the ack follows delivery.
                    dispatch(p);
                    if (p.qos() == MqttQos.AT_LEAST_ONCE) {
                        send(new PubAckPacket(p.packetId()));
                    }
                }
            }
            case PubRelPacket rel -> {
                // PUBREL ends the incoming flow and frees the id, so a later publish reusing it is
                // delivered again.
                unreleased.remove(rel.packetId());
                send(new PubCompPacket(rel.packetId()));
            }
            // For an outgoing QoS 2 publish, PUBREC is answered with PUBREL; the future stays
            // pending until PUBCOMP.
            case PubRecPacket rec -> send(new PubRelPacket(rec.packetId()));
            case PubAckPacket ack -> complete(ack.packetId(), ack);
            case PubCompPacket comp -> complete(comp.packetId(), comp);
            case SubAckPacket ack -> complete(ack.packetId(), ack);
            default -> {
                // PINGRESP only refreshes lastReceivedNanos; nothing else is expected.
            }
        }
    }

    /**
     * Every matching filter's handler is called, so one publish can reach several handlers. A
     * handler's exception is logged rather than ending the reader.
     */
    private void dispatch(final PublishPacket publish) {
        subscriptions.forEach((filter, handler) -> {
            if (TopicFilter.matches(filter, publish.topic())) {
                try {
                    handler.consumer().accept(publish);
                } catch (RuntimeException e) {
                    LOG.warn("Handler for {} failed: {}", filter, e.toString());
                }
            }
        });
    }

    /**
     * attempt counts from 0 and is passed to the backoff policy. Success starts a new reader
     * inside open() and lets the old reader's thread finish. The resubscribe futures are not
     * awaited.
     */
    private void reconnect() {
        for (int attempt = 0; !closed; attempt++) {
            final Duration delay = config.reconnectBackoff().delayForAttempt(attempt);
            LOG.info("Reconnecting to {}:{} in {} ms", host, port, delay.toMillis());
            try {
                Thread.sleep(delay);
                open();
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                LOG.debug("Reconnect to {}:{} failed: {}", host, port, e.getMessage());
                continue;
            }
            LOG.info("Reconnected to {}:{}, subscribing again to {}", host, port, subscriptions.keySet());
            subscriptions.forEach((filter, handler) -> sendSubscribe(filter, handler.qos()));
            return;
        }
    }

    private void ping() {
        final Socket s = socket;
        if (s == null) {
            return;
        }
        // No packet, not even the PINGRESP to the previous ping, for 1.5 keep-alive periods: the
        // connection is dead. Closing it ends the reader, which reconnects.
        if (System.nanoTime() - lastReceivedNanos > config.keepAlive().toNanos() * 3 / 2) {
            LOG.warn("No PINGRESP from {}:{}, dropping the connection", host, port);
            closeQuietly(s);
            return;
        }
        try {
            send(PingReqPacket.INSTANCE);
        } catch (IOException e) {
            // A failed write also closes the socket, which ends the reader and may trigger
            // reconnection.
            closeQuietly(s);
        }
    }

    /**
     * One SUBSCRIBE per filter, so each SUBACK maps to one filter.
     */
    private CompletableFuture<SubAckPacket> sendSubscribe(final String filter, final MqttQos qos) {
        final int id = nextPacketId();
        return request(id, new SubscribePacket(id, List.of(new Subscription(filter, qos)), null))
                .thenApply(SubAckPacket.class::cast);
    }

    /** Sends {@code packet}; for id 0 the result completes at once, else on the packet that ends its flow. */
    private CompletableFuture<MqttPacket> request(final int id, final MqttPacket packet) {
        // The future is registered before sending, so an acknowledgement that arrives quickly
        // still finds it.
        final var result = id == 0 ? CompletableFuture.<MqttPacket>completedFuture(null) : new CompletableFuture<MqttPacket>();
        if (id != 0) {
            pending.put(id, result);
        }
        try {
            send(packet);
        } catch (IOException e) {
            // For id 0 nothing was registered and the remove does nothing.
            pending.remove(id);
            return CompletableFuture.failedFuture(e);
        }
        return result;
    }

    private void send(final MqttPacket packet) throws IOException {
        final Socket s = socket;
        if (s == null) {
            throw new IOException("Not connected to " + host + ":" + port);
        }
        // Encoding happens outside the lock, which then covers only the write and flush.
        final byte[] frame = MqttCodec.encode(packet, config.version());
        sendLock.lock();
        try {
            s.getOutputStream().write(frame);
            s.getOutputStream().flush();
        } finally {
            sendLock.unlock();
        }
    }

    /**
     * Acknowledgements for unknown ids, such as those already failed by failPending, are ignored.
     */
    private void complete(final int id, final MqttPacket ack) {
        final var future = pending.remove(id);
        if (future != null) {
            future.complete(ack);
        }
    }

    private void failPending(final IOException cause) {
        // Each future is removed before it is failed, so a concurrent complete() and this loop
        // settle each future only once.
        pending.keySet().forEach(id -> {
            final var future = pending.remove(id);
            if (future != null) {
                future.completeExceptionally(cause);
            }
        });
    }

    private int nextPacketId() {
        // Wraps within 1..65535 and never yields 0: 0 -> 1, 65534 -> 65535, 65535 -> 1.
        return packetIds.updateAndGet(id -> id % 65535 + 1);
    }

    private static void closeQuietly(final Socket s) {
        try {
            // Closing the socket also unblocks a reader waiting in decode.
            s.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
