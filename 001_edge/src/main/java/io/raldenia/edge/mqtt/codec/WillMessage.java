package io.raldenia.edge.mqtt.codec;

/**
 * Last Will carried in CONNECT, published by the broker when the client drops without DISCONNECT.
 */
public record WillMessage(String topic, byte[] payload, MqttQos qos, boolean retain,
        MqttProperties properties) {
}
