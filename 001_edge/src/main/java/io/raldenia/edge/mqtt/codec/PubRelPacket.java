package io.raldenia.edge.mqtt.codec;

/**
 * PUBREL: QoS 2 release, answered by PUBCOMP. An MQTT 5 reason code and properties are read and dropped; success is sent.
 */
public record PubRelPacket(int packetId) implements MqttPacket {
}
