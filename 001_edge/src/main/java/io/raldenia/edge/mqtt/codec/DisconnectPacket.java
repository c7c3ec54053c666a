package io.raldenia.edge.mqtt.codec;

/**
 * DISCONNECT. The reason code and properties exist in MQTT 5 only; 0 is a normal disconnect.
 */
public record DisconnectPacket(int reasonCode, MqttProperties properties) implements MqttPacket {
}
