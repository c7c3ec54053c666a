/*
 * Immutable metadata for one KNX datapoint type: its code, texts, encoding names, payload size,
 * optional numeric bounds and resolution, value labels and unit aliases, all checked and copied
 * when the record is built.
 */
package io.raldenia.edge.knx.dpt;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record DptDescriptor(
        String code,
        String description,
        String unit,
        String dataType,
        String encoding,
        String signedness,
        int payloadBytes,
        boolean smallPayload,
        Double minimum,
        Double maximum,
        Double baseResolution,
        Map<Integer, String> valueLabels,
        List<String> unitAliases,
        boolean canDecode,
        boolean canEncode) {

    /**
     * Rejects null text fields, a payload under one byte, non-finite or inverted bounds and a
     * non-positive or non-finite resolution; a null bound or resolution means not applicable and
     * passes.
     */
    public DptDescriptor {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(unit, "unit");
        Objects.requireNonNull(dataType, "dataType");
        Objects.requireNonNull(encoding, "encoding");
        Objects.requireNonNull(signedness, "signedness");
        if (payloadBytes < 1) {
            throw new IllegalArgumentException("payloadBytes must be positive");
        }
        if ((minimum != null && !Double.isFinite(minimum))
                || (maximum != null && !Double.isFinite(maximum))
                || minimum != null && maximum != null && minimum > maximum) {
            throw new IllegalArgumentException("Invalid descriptor bounds");
        }
        if (baseResolution != null && (!Double.isFinite(baseResolution) || baseResolution <= 0d)) {
            throw new IllegalArgumentException("baseResolution must be positive and finite");
        }
        // The record keeps its own copies, so later changes to the caller's collections don't show
        // through; a null collection or a null entry makes these calls throw.
        valueLabels = Map.copyOf(valueLabels);
        unitAliases = List.copyOf(unitAliases);
    }
}
