package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.nio.charset.Charset;

/**
 * Behavior contract for a single BACnet character-string encoding.
 * Each encoding maps to a JDK {@link Charset}, either a built-in
 * {@link java.nio.charset.StandardCharsets} constant or a charset resolved
 * by {@link Charset#forName}.
 */
public interface CharacterEncoder {

    /** The BACnet character-set code that prefixes the wire form. */
    int code();

    /** Display name — "ANSI X3.4", "ISO 8859-1", etc. */
    String name();

    /** Backing JDK {@link Charset}. */
    Charset charset();

    /**
     * Encode {@code value} into the target encoding's bytes.
     *
     * @param value the Java string to encode
     * @return the encoded bytes (newly allocated)
     */
    byte[] encode(String value);

    /**
     * Decode {@code bytes} (without the leading encoding byte) back into a Java string.
     *
     * @param bytes the encoded bytes (no leading encoding-code byte)
     * @return the decoded Java string
     */
    String decode(byte[] bytes);
}
