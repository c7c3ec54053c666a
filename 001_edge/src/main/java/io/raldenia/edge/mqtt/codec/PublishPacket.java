package io.raldenia.edge.mqtt.codec;

/**
 * PUBLISH. {@code packetId} is 0 at QoS 0, where none goes on the wire.
 */
public record PublishPacket(
        String topic,
        int packetId,
        MqttQos qos,
        boolean dup,
        boolean retain,
        byte[] payload,
        MqttProperties properties) implements MqttPacket {
}
