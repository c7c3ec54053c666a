package io.raldenia.edge.mqtt.codec;

/**
 * One topic filter of a SUBSCRIBE with its maximum QoS (the low two bits of the options byte).
 */
public record Subscription(String topicFilter, MqttQos qos) {
}
