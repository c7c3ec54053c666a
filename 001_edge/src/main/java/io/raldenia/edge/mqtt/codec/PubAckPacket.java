package io.raldenia.edge.mqtt.codec;

/**
 * PUBACK: QoS 1 acknowledgement.
 * An MQTT 5 reason code and properties after the id are skipped, and none are sent (success).
 */
public record PubAckPacket(int packetId) implements MqttPacket {
}
