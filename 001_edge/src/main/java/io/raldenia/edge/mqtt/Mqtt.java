package io.raldenia.edge.mqtt;

import io.raldenia.edge.mqtt.client.MqttClient;
import io.raldenia.edge.mqtt.client.MqttClientConfig;

import java.time.Duration;

/**
 * Entry point for MQTT clients.
 */
public final class Mqtt {

    private Mqtt() {
    }

    /** A client for the broker at host:port over plain TCP; nothing is opened until connect(). */
    public static MqttClient tcpClient(final String host, final int port, final Duration connectTimeout,
                                       final MqttClientConfig config) {
        return new MqttClient(host, port, connectTimeout, config);
    }
}
