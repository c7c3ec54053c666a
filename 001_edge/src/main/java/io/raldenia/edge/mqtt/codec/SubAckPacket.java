package io.raldenia.edge.mqtt.codec;

import java.util.List;

/**
 * SUBACK: one reason code per requested filter, the granted QoS or a failure code (0x80 and up).
 */
public record SubAckPacket(int packetId, List<Integer> reasonCodes, MqttProperties properties)
        implements MqttPacket {
}
