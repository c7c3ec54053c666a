package io.raldenia.edge.mqtt.codec;

import java.util.List;

/**
 * UNSUBACK. MQTT 5 carries one reason code per filter of the UNSUBSCRIBE; 3.1.1 carries none.
 */
public record UnsubAckPacket(int packetId, List<Integer> reasonCodes) implements MqttPacket {
}
