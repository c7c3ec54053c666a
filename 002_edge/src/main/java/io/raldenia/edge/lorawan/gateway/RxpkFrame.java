/*
 * Turns the JSON text of a PUSH_DATA payload into a list of received-packet records, using regular
 * expressions instead of a JSON parser. parseRxpkList finds the "rxpk" array, splits it into
 * object bodies with RXPK_OBJECT_PATTERN, and pulls each field out with the extract helpers. Each
 * helper falls back to a default when a key is absent or its value cannot be parsed. The record
 * copies the payload bytes on the way in and on every read.
 */
package io.raldenia.edge.lorawan.gateway;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single {@code rxpk} object inside {@code PUSH_DATA}.
 *
 * <p>Represents a received uplink radio packet.
 */
public record RxpkFrame(
    long tmst,
    double freq,
    int chan,
    int rfch,
    String modu,
    String datr,
    String codr,
    int rssi,
    double lsnr,
    int size,
    byte[] data
) {

    /**
     * Group 1 captures the text between a '{' and the next '}', without the braces, so each match
     * is one object body scanned on its own.
     */
    private static final Pattern RXPK_OBJECT_PATTERN =
        Pattern.compile("\\{([^}]+)\\}");
    private static final Pattern TMST_PATTERN =
        Pattern.compile("\"tmst\"\\s*:\\s*(\\d+)");
    /**
     * Only digits and dots are accepted. "868.1" parses, while "1.2.3" matches but fails in
     * Double.parseDouble, so extractDouble returns the default.
     */
    private static final Pattern FREQ_PATTERN =
        Pattern.compile("\"freq\"\\s*:\\s*([0-9.]+)");
    private static final Pattern CHAN_PATTERN =
        Pattern.compile("\"chan\"\\s*:\\s*(\\d+)");
    private static final Pattern RFCH_PATTERN =
        Pattern.compile("\"rfch\"\\s*:\\s*(\\d+)");
    private static final Pattern MODU_PATTERN =
        Pattern.compile("\"modu\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern DATR_PATTERN =
        Pattern.compile("\"datr\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern CODR_PATTERN =
        Pattern.compile("\"codr\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * The optional minus sign lets readings such as -57 match.
     */
    private static final Pattern RSSI_PATTERN =
        Pattern.compile("\"rssi\"\\s*:\\s*(-?\\d+)");
    private static final Pattern LSNR_PATTERN =
        Pattern.compile("\"lsnr\"\\s*:\\s*(-?[0-9.]+)");
    private static final Pattern SIZE_PATTERN =
        Pattern.compile("\"size\"\\s*:\\s*(\\d+)");
    private static final Pattern DATA_PATTERN =
        Pattern.compile("\"data\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Null strings get the same defaults the parser uses. The byte array is cloned so later
     * changes to the caller's array do not reach the record.
     */
    public RxpkFrame {
        modu = modu == null ? "LORA" : modu;
        datr = datr == null ? "SF7BW125" : datr;
        codr = codr == null ? "4/5" : codr;
        data = data == null ? new byte[0] : data.clone();
    }

    @Override
    public byte[] data() {
        // Returns a new copy on each call so callers cannot alter the stored bytes.
        return data.clone();
    }

    /** Parse a {@code PUSH_DATA} JSON payload into a list of {@link RxpkFrame}. */
    public static List<RxpkFrame> parseRxpkList(final String json) {
        final var result = new ArrayList<RxpkFrame>();
        // A null input or one without an "rxpk" key gives an empty, mutable list rather than an
        // error.
        if (json == null || !json.contains("\"rxpk\"")) {
            return result;
        }
        final int rxpkStart = json.indexOf("\"rxpk\"");
        final int arrayStart = json.indexOf('[', rxpkStart);
        final int arrayEnd = json.indexOf(']', arrayStart);
        if (arrayStart < 0 || arrayEnd < 0) {
            return result;
        }
        // The substring keeps both brackets and runs up to the first ']' after the '['.
        final String arrayContent = json.substring(arrayStart, arrayEnd + 1);
        final Matcher m = RXPK_OBJECT_PATTERN.matcher(arrayContent);
        while (m.find()) {
            final String obj = m.group(1);
            final long tmst = extractLong(TMST_PATTERN, obj, 0);
            final double freq = extractDouble(FREQ_PATTERN, obj, 902.3);
            final int chan = extractInt(CHAN_PATTERN, obj, 0);
            final int rfch = extractInt(RFCH_PATTERN, obj, 0);
            final String modu = extractString(MODU_PATTERN, obj, "LORA");
            final String datr = extractString(DATR_PATTERN, obj, "SF7BW125");
            final String codr = extractString(CODR_PATTERN, obj, "4/5");
            final int rssi = extractInt(RSSI_PATTERN, obj, -80);
            final double lsnr = extractDouble(LSNR_PATTERN, obj, 8.0);
            final int size = extractInt(SIZE_PATTERN, obj, 0);
            final String b64Data = extractString(DATA_PATTERN, obj, null);
            final byte[] raw;
            // A missing or blank data field yields an empty payload instead of skipping the frame.
            if (b64Data != null && !b64Data.isBlank()) {
                try {
                    raw = Base64.getDecoder().decode(b64Data);
                } catch (final IllegalArgumentException ignored) {
                    // Undecodable Base64 drops only this object; later objects in the array are
                    // still parsed.
                    continue;
                }
            } else {
                raw = new byte[0];
            }
            // A size that is absent or zero is replaced by the decoded length. For example, no
            // "size" key with 12 decoded bytes gives size 12.
            result.add(new RxpkFrame(tmst, freq, chan, rfch, modu, datr, codr,
                rssi, lsnr, size > 0 ? size : raw.length, raw));
        }
        return result;
    }

    private static String extractString(final java.util.regex.Pattern pattern, final String src,
                                        final String def) {
        final Matcher m = pattern.matcher(src);
        // Only the first match is used, so if a key appears twice in one object the earlier value
        // wins.
        return m.find() ? m.group(1) : def;
    }

    private static int extractInt(final java.util.regex.Pattern pattern, final String src,
                                  final int def) {
        final Matcher m = pattern.matcher(src);
        try {
            // Digits beyond int range, such as "99999999999", throw NumberFormatException and fall
            // back to the default.
            return m.find() ? Integer.parseInt(m.group(1)) : def;
        } catch (final NumberFormatException e) {
            return def;
        }
    }

    private static long extractLong(final java.util.regex.Pattern pattern, final String src,
                                    final long def) {
        final Matcher m = pattern.matcher(src);
        try {
            // A value with more digits than a long can hold also returns the default instead of
            // failing the whole frame.
            return m.find() ? Long.parseLong(m.group(1)) : def;
        } catch (final NumberFormatException e) {
            return def;
        }
    }

    private static double extractDouble(final java.util.regex.Pattern pattern, final String src,
                                        final double def) {
        final Matcher m = pattern.matcher(src);
        try {
            return m.find() ? Double.parseDouble(m.group(1)) : def;
        } catch (final NumberFormatException e) {
            return def;
        }
    }
}
