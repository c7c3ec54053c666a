package io.raldenia.edge.mqtt.codec;

/**
 * UNSUBACK. It carries no per-filter reason codes, so an MQTT 5 one is sent with an empty list.
 */
public record UnsubAckPacket(int packetId) implements MqttPacket {
}
