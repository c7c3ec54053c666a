package io.raldenia.edge.mqtt.codec;

public record PingReqPacket() implements MqttPacket {

    public static final PingReqPacket INSTANCE = new PingReqPacket();
}
