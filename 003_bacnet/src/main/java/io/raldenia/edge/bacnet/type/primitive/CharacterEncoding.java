package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set of a BACnet Character String, selected by the leading encoding octet of the
 * value. Each constant carries its wire code and the Java {@link Charset} used to convert the
 * string bytes.
 */
public enum CharacterEncoding {

    /** ANSI X3.4 (UTF-8-compatible). Code 0. */
    ANSI_X3_4(0, StandardCharsets.UTF_8),

    /** ISO 10646 (UCS-4 / UTF-32, big-endian). Code 3. */
    ISO_10646_UCS_4(3, Charset.forName("UTF-32BE")),

    /** ISO 10646 (UCS-2 / UTF-16, big-endian). Code 4. */
    ISO_10646_UCS_2(4, StandardCharsets.UTF_16BE),

    /** ISO 8859-1 (Latin-1). Code 5. */
    ISO_8859_1(5, StandardCharsets.ISO_8859_1);

    /**
     * The wire code is stored explicitly, so reordering or adding constants never changes a code.
     * Ordinals are not used.
     */
    private final int code;
    private final Charset charset;

    CharacterEncoding(int code, Charset charset) {
        this.code = code;
        this.charset = charset;
    }

    /** Returns the BACnet wire code for this encoding. */
    public int code() {
        return code;
    }

    /** Returns the Java {@link Charset} used to convert the string bytes of this encoding. */
    public Charset charset() {
        return charset;
    }

    /**
     * Resolves the encoding for a BACnet wire code.
     *
     * @param code the leading encoding octet
     * @return the matching encoding
     * @throws BacnetParseException if the code is not one of the supported character sets
     */
    public static CharacterEncoding fromCode(int code) {
        // Linear scan over the constants. Codes with no constant, such as 1, fall through to the
        // exception below.
        for (CharacterEncoding encoding : values()) {
            if (encoding.code == code) {
                return encoding;
            }
        }
        // Thrown for any unlisted code, so decoding stops before the string bytes are read.
        throw new BacnetParseException("Unknown BACnet character set code: " + code);
    }
}
