package io.raldenia.edge.mqtt.codec;

/**
 * PUBREL: QoS 2 release, answered by PUBCOMP.
 * An MQTT 5 reason code and properties after the id are skipped, and none are sent (success).
 */
public record PubRelPacket(int packetId) implements MqttPacket {
}
