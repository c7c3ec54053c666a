package io.raldenia.edge.mqtt.codec;

/**
 * PUBACK: QoS 1 acknowledgement. An MQTT 5 reason code and properties are read and dropped; success is sent.
 */
public record PubAckPacket(int packetId) implements MqttPacket {
}
