package io.raldenia.edge.mqtt.codec;

/**
 * PUBREC: first QoS 2 acknowledgement, answered by PUBREL.
 * An MQTT 5 reason code and properties after the id are skipped, and none are sent (success).
 */
public record PubRecPacket(int packetId) implements MqttPacket {
}
