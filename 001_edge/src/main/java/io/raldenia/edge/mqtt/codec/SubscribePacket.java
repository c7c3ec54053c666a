package io.raldenia.edge.mqtt.codec;

import java.util.List;

public record SubscribePacket(int packetId, List<Subscription> subscriptions,
        MqttProperties properties) implements MqttPacket {
}
