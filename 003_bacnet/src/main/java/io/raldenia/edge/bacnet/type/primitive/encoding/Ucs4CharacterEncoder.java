package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.nio.charset.Charset;

/**
 * CharacterEncoder for the BACnet {@code ISO 10646 (UCS-4)} encoding (code 3).
 *
 * <p>Backed by {@code UTF-32BE}: 4 octets per character, big-endian.
 */
public final class Ucs4CharacterEncoder extends AbstractCharacterEncoder {

    public Ucs4CharacterEncoder() {
        // Code 3. Every character takes 4 bytes; for example, "A" becomes 00 00 00 41.
        super(3, "ISO 10646 (UCS-4)", Charset.forName("UTF-32BE"));
    }
}
