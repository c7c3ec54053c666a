package io.raldenia.edge.mqtt.codec;

/**
 * The MQTT control packets, encoded and decoded by {@link MqttCodec} for MQTT 3.1.1 and 5.
 */
public sealed interface MqttPacket
    permits ConnectPacket, ConnAckPacket, PublishPacket, PubAckPacket, PubRecPacket, PubRelPacket,
        PubCompPacket, SubscribePacket, SubAckPacket, UnsubscribePacket, UnsubAckPacket,
        PingReqPacket, PingRespPacket, DisconnectPacket {
}
