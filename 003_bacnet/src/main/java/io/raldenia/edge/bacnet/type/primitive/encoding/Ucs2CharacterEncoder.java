package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.nio.charset.Charset;

/**
 * CharacterEncoder for the BACnet {@code ISO 10646 (UCS-2)} encoding (code 4).
 *
 * <p>UCS-2 is codepoint-wise compatible with UTF-16BE for the Basic Multilingual
 * Plane (U+0000..U+FFFF), so the JDK's UTF-16BE codec is used.
 */
public final class Ucs2CharacterEncoder extends AbstractCharacterEncoder {

    public Ucs2CharacterEncoder() {
        // Code 4. Characters outside the BMP are written as UTF-16 surrogate pairs, which takes 4
        // bytes.
        super(4, "ISO 10646 (UCS-2)", Charset.forName("UTF-16BE"));
    }
}
