package io.raldenia.edge.mqtt.client;

import io.raldenia.edge.common.concurrent.BackoffPolicy;
import io.raldenia.edge.mqtt.codec.MqttProperties;
import io.raldenia.edge.mqtt.codec.MqttVersion;
import io.raldenia.edge.mqtt.codec.WillMessage;

import java.time.Duration;

/**
 * Settings of an {@link MqttClient}. {@code username}, {@code password}, {@code will} and
 * {@code connectProperties} (sent in the MQTT 5 CONNECT) may be null. A zero keep-alive sends no
 * pings.
 */
public record MqttClientConfig(
        MqttVersion version,
        String clientId,
        boolean cleanStart,
        Duration keepAlive,
        String username,
        byte[] password,
        WillMessage will,
        boolean autoReconnect,
        BackoffPolicy reconnectBackoff,
        MqttProperties connectProperties) {
}
