package io.raldenia.edge.lorawan.codec;

import java.util.Objects;

/**
 * Represents a decoded application-layer datum point from a LoRaWAN uplink payload.
 *
 * @param channel         sensor/device-specific channel ID.
 * @param pointIdentifier target point identifier.
 * @param pointName       name of the data point; defaults to the identifier.
 * @param dataType        data type (e.g. BOOLEAN, INTEGER, FLOAT); defaults to FLOAT.
 * @param unit            engineering unit of measurement ("°C", "%RH", "ppm", "hPa").
 * @param value           decoded numeric/boolean value.
 */
public record DecodedPoint(
        int channel,
        String pointIdentifier,
        String pointName,
        String dataType,
        String unit,
        double value) {

    /**
     * A null identifier throws NullPointerException. A null name, type or unit becomes the
     * identifier, FLOAT or an empty string, so these accessors never return null.
     */
    public DecodedPoint {
        Objects.requireNonNull(pointIdentifier, "pointIdentifier must not be null");
        pointName = (pointName == null) ? pointIdentifier : pointName;
        dataType = (dataType == null) ? "FLOAT" : dataType;
        unit = (unit == null) ? "" : unit;
    }
}
