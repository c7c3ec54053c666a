package io.raldenia.edge.mqtt.bas;

import io.raldenia.edge.mqtt.client.MqttClient;
import io.raldenia.edge.mqtt.codec.MqttQos;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes a device's status and point telemetry as JSON under {@link BasTopics}. Telemetry goes
 * out at QoS 0 and is dropped, with a debug line, while the client is reconnecting.
 */
public final class BasPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(BasPublisher.class);

    private final MqttClient client;
    private final String site;
    private final String device;

    public BasPublisher(final MqttClient client, final String site, final String device) {
        this.client = client;
        this.site = site;
        this.device = device;
    }

    /** Retained {@code {"device":…,"online":…,"ts":…}} on the status topic, at QoS 1. */
    public CompletableFuture<Void> publishStatus(final boolean online) {
        final String json = "{\"device\":\"" + device + "\",\"online\":" + online + ",\"ts\":\""
                + Instant.now() + "\"}";
        return client.publish(BasTopics.status(site, device), json.getBytes(StandardCharsets.UTF_8),
                MqttQos.AT_LEAST_ONCE, true);
    }

    /** {@code {"value":…,"unit":…,"ts":…,"quality":…}} on the point topic; unit is left out when null. */
    public CompletableFuture<Void> publish(final PointTelemetry t) {
        final String json = "{\"value\":" + t.value()
                + (t.unit() == null ? "" : ",\"unit\":\"" + t.unit() + "\"")
                + ",\"ts\":\"" + t.ts() + "\",\"quality\":\"" + t.quality() + "\"}";
        return client.publish(BasTopics.point(site, t.device(), t.point()),
                json.getBytes(StandardCharsets.UTF_8), MqttQos.AT_MOST_ONCE, false)
                .whenComplete((ok, e) -> {
                    if (e != null) {
                        LOG.debug("Telemetry {} not sent: {}", t.point(), e.getMessage());
                    }
                });
    }
}
