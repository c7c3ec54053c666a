package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.nio.charset.StandardCharsets;

/**
 * CharacterEncoder for the BACnet {@code ISO 8859-1} encoding (code 5).
 *
 * <p>Backed by {@link StandardCharsets#ISO_8859_1}. ISO/IEC 8859-1 maps every byte
 * value 0..255 to the corresponding Unicode codepoint, so decoding is lossless
 * for any single-byte input; characters above U+00FF are not representable and
 * are substituted with {@code '?'} on encode.
 */
public final class Iso8859CharacterEncoder extends AbstractCharacterEncoder {

    public Iso8859CharacterEncoder() {
        // Code 5. Decoding never substitutes, because every byte 0-255 maps to U+0000-U+00FF.
        super(5, "ISO 8859-1", StandardCharsets.ISO_8859_1);
    }
}
