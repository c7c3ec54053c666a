package io.raldenia.edge.mqtt.codec;

import java.util.List;

public record UnsubscribePacket(int packetId, List<String> topicFilters) implements MqttPacket {
}
