package io.raldenia.edge.mqtt.codec;

/**
 * PUBCOMP: last step of the QoS 2 handshake.
 * An MQTT 5 reason code and properties after the id are skipped, and none are sent (success).
 */
public record PubCompPacket(int packetId) implements MqttPacket {
}
