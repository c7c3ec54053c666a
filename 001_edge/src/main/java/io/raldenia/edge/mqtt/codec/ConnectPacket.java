package io.raldenia.edge.mqtt.codec;

/**
 * CONNECT. {@code will}, {@code username} and {@code password} are null when absent; a null
 * {@code properties} is sent as an empty block (MQTT 5 only).
 */
public record ConnectPacket(
        String clientId,
        boolean cleanStart,
        int keepAliveSeconds,
        String username,
        byte[] password,
        WillMessage will,
        MqttProperties properties) implements MqttPacket {
}
