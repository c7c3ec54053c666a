package io.raldenia.edge.mqtt.bas;

import java.time.Instant;

/**
 * One reading of a device point. {@code value} is a number or a Boolean; {@code unit} may be null.
 */
public record PointTelemetry(String device, String point, Object value, String unit, Instant ts,
                             Quality quality) {

    public enum Quality {
        GOOD
    }
}
