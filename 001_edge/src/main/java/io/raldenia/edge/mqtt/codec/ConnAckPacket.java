package io.raldenia.edge.mqtt.codec;

/**
 * CONNACK. {@code reasonCode} is the 3.1.1 return code or the MQTT 5 reason code; 0 accepts.
 */
public record ConnAckPacket(boolean sessionPresent, int reasonCode, MqttProperties properties)
        implements MqttPacket {
}
