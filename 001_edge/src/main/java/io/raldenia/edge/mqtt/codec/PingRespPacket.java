package io.raldenia.edge.mqtt.codec;

public record PingRespPacket() implements MqttPacket {

    public static final PingRespPacket INSTANCE = new PingRespPacket();
}
