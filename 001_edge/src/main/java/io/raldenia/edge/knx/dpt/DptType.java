/*
 * Fixed registry of the supported KNX datapoint types: each constant builds one DptDescriptor from
 * its constructor arguments, and the enum exposes the code, main number and some descriptor
 * fields. Lookups go either through fromExactCode, which needs the canonical code, or through
 * fromCode, which also accepts a DPT prefix, the constant name or a bare main number.
 */
package io.raldenia.edge.knx.dpt;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public enum DptType {
    DPT1("1.001", 1, "Switch", "", "boolean", "boolean1", "notApplicable", 1, 0d, 1d, 1d,
            Map.of(0, "Off", 1, "On"), List.of()),
    DPT1_UP_DOWN("1.008", 1, "Up/Down", "", "boolean", "boolean1", "notApplicable", 1, 0d, 1d, 1d,
            Map.of(0, "Up", 1, "Down"), List.of()),
    /**
     * The resolution equals 100/255, one step of the single payload byte spread over 0 to 100 %.
     */
    DPT5("5.001", 5, "Scaling", "%", "real", "scaling8", "unsigned", 1, 0d, 100d, 0.39215686274509803d,
            Map.of(), List.of()),
    DPT5_COUNTER("5.010", 5, "Unsigned Counter", "pulses", "unsigned", "unsigned8", "unsigned",
            1, 0d, 255d, 1d, Map.of(), List.of("counter pulses")),
    /**
     * The upper bound is the largest 16-bit KNX float: 2046 × 0.01 × 2^15 = 670,433.28.
     */
    DPT9("9.001", 9, "Temperature", "°C", "real", "knxFloat16", "signed", 2, -273d,
            670_433.28d, 0.01d, Map.of(), List.of()),
    DPT9_LUX("9.004", 9, "Illuminance", "lx", "real", "knxFloat16", "signed", 2, 0d,
            670_433.28d, 0.01d, Map.of(), List.of("lux", "Lux")),
    DPT9_HUMIDITY("9.007", 9, "Humidity", "%", "real", "knxFloat16", "signed", 2, 0d,
            670_433.28d, 0.01d, Map.of(), List.of("%RH")),
    DPT9_AIR_QUALITY("9.008", 9, "Air Quality", "ppm", "real", "knxFloat16", "signed",
            2, 0d, 670_433.28d, 0.01d, Map.of(), List.of()),
    DPT12("12.001", 12, "Unsigned Counter", "pulses", "unsigned", "unsigned32", "unsigned",
            4, 0d, 4_294_967_295d, 1d, Map.of(), List.of("counter pulses")),
    DPT13_ENERGY("13.010", 13, "Active Energy", "Wh", "signed", "signed32", "signed",
            4, -2_147_483_648d, 2_147_483_647d, 1d, Map.of(), List.of()),
    /**
     * A null resolution gives the 32-bit float no fixed step size; the bounds are the largest
     * finite float magnitudes widened to double.
     */
    DPT14("14.056", 14, "Power", "W", "real", "ieeeFloat32", "signed", 4,
            (double) -Float.MAX_VALUE, (double) Float.MAX_VALUE, null, Map.of(), List.of()),
    DPT16("16.001", 16, "Character String", "", "string", "latin1-14", "notApplicable",
            14, null, null, null, Map.of(), List.of()),
    DPT20_HVAC("20.102", 20, "HVAC Operating Mode", "", "enum", "enum8", "unsigned",
            1, 0d, 4d, 1d, Map.of(
            0, "Auto", 1, "Comfort", 2, "Standby", 3, "Economy", 4, "Building Protection"),
            List.of());

    public static final int REGISTRY_VERSION = 1;
    private final String code;
    private final int mainNumber;
    private final DptDescriptor descriptor;

    /**
     * Builds the descriptor once per constant. smallPayload is true only for main number 1, so
     * DPT5_COUNTER and the other one-byte types are not marked small, and every constant can both
     * decode and encode.
     */
    DptType(final String code, final int mainNumber, final String description, final String unit,
            final String dataType, final String encoding, final String signedness,
            final int payloadBytes, final Double minimum, final Double maximum,
            final Double baseResolution, final Map<Integer, String> valueLabels,
            final List<String> unitAliases) {
        this.code = code;
        this.mainNumber = mainNumber;
        this.descriptor = new DptDescriptor(code, description, unit, dataType, encoding,
                signedness, payloadBytes, mainNumber == 1, minimum, maximum, baseResolution,
                valueLabels, unitAliases, true, true);
    }

    public String code() {
        return code;
    }

    public int mainNumber() {
        return mainNumber;
    }

    public String description() {
        return descriptor.description();
    }

    public String unit() {
        return descriptor.unit();
    }

    public boolean isSmallPayload() {
        return descriptor.smallPayload();
    }

    public DptDescriptor descriptor() {
        return descriptor;
    }

    public static List<DptDescriptor> descriptors() {
        return Arrays.stream(values())
                .map(DptType::descriptor)
                .toList();
    }

    /**
     * Case-sensitive match against the canonical code only: "9.004" gives DPT9_LUX, while
     * "DPT9.004" or null throws.
     */
    public static DptType fromExactCode(final String code) {
        for (DptType dpt : DptType.values()) {
            if (dpt.code.equals(code)) {
                return dpt;
            }
        }
        throw new IllegalArgumentException("Unsupported or noncanonical KNX DPT code");
    }

    /**
     * Lenient lookup: trims and upper-cases, strips a leading DPT and one following '-' or '_',
     * then matches a code or, using the trimmed original text, a constant name ignoring case.
     * Example: " dpt-9.004 " becomes "9.004" and yields DPT9_LUX; "dpt9_lux" matches by name.
     */
    public static DptType fromCode(final String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("DPT code must not be blank");
        }
        var normalized = text.trim().toUpperCase(Locale.ROOT);
        if (normalized.startsWith("DPT")) {
            normalized = normalized.substring(3).trim();
            if (normalized.startsWith("-") || normalized.startsWith("_")) {
                normalized = normalized.substring(1).trim();
            }
        }
        for (var dpt : DptType.values()) {
            if (dpt.code.equals(normalized) || dpt.name().equalsIgnoreCase(text.trim())) {
                return dpt;
            }
        }
        // A bare main number falls back to one chosen constant per family, e.g. "DPT 9" gives DPT9
        // (temperature); 13 and 20 have no fallback and throw.
        return switch (normalized) {
            case "1" -> DPT1;
            case "5" -> DPT5;
            case "9" -> DPT9;
            case "12" -> DPT12;
            case "14" -> DPT14;
            case "16" -> DPT16;
            default -> throw new IllegalArgumentException("Unsupported KNX DPT code: " + text);
        };
    }
}
