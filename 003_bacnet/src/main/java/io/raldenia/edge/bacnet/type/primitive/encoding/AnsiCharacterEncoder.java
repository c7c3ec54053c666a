package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.nio.charset.StandardCharsets;

/**
 * CharacterEncoder for the BACnet {@code ANSI} encoding (code 0, ANSI X3.4).
 *
 * <p>Backed by {@link StandardCharsets#US_ASCII}. ANSI X3.4 is 7-bit ASCII, so the
 * JDK mapping is a direct fit; unmappable bytes are replaced during decoding.
 */
public final class AnsiCharacterEncoder extends AbstractCharacterEncoder {

    public AnsiCharacterEncoder() {
        // Code 0. Characters above U+007F encode as '?', and bytes 0x80-0xFF decode to U+FFFD.
        super(0, "ANSI X3.4", StandardCharsets.US_ASCII);
    }
}
