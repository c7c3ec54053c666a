package io.raldenia.edge.mqtt.bas;

/**
 * Topic layout of BAS telemetry: {@code baas/v1/{site}/{device}/...}.
 */
public final class BasTopics {

    private static final String ROOT = "baas/v1/";

    private BasTopics() {
    }

    /** {@code baas/v1/{site}/{device}/points/{point}}; writes to a point go to this plus {@code /set}. */
    public static String point(final String site, final String device, final String point) {
        return ROOT + site + "/" + device + "/points/" + point;
    }

    /** {@code baas/v1/{site}/{device}/status}, the device's retained online state. */
    public static String status(final String site, final String device) {
        return ROOT + site + "/" + device + "/status";
    }
}
