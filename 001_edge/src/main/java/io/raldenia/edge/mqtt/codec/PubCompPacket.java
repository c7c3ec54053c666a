package io.raldenia.edge.mqtt.codec;

/**
 * PUBCOMP: last step of the QoS 2 handshake. An MQTT 5 reason code and properties are read and dropped; success is sent.
 */
public record PubCompPacket(int packetId) implements MqttPacket {
}
