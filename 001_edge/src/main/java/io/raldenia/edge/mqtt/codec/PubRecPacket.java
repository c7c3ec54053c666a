package io.raldenia.edge.mqtt.codec;

/**
 * PUBREC: first QoS 2 acknowledgement, answered by PUBREL. An MQTT 5 reason code and properties are read and dropped; success is sent.
 */
public record PubRecPacket(int packetId) implements MqttPacket {
}
