package io.raldenia.edge.mqtt.codec;

/**
 * MQTT protocol revision, identified on the wire by the CONNECT protocol level byte.
 */
public enum MqttVersion {
    MQTT_3_1_1(4),
    MQTT_5(5);

    private final int level;

    MqttVersion(final int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }
}
