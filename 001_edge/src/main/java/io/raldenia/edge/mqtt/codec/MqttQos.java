package io.raldenia.edge.mqtt.codec;

/**
 * Delivery guarantee of a PUBLISH or subscription, in level order 0, 1, 2.
 */
public enum MqttQos {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE;

    public int level() {
        return ordinal();
    }

    public static MqttQos fromLevel(final int level) {
        if (level < 0 || level > 2) {
            throw new IllegalArgumentException("QoS must be 0, 1 or 2: " + level);
        }
        return values()[level];
    }
}
