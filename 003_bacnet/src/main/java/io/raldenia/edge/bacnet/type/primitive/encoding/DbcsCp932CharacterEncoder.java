package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.nio.charset.Charset;

/**
 * CharacterEncoder for the BACnet {@code DBCS} encoding (code 1) with code page 932.
 *
 * <p>The JDK exposes CP932 by the name {@code Windows-31J}, so the charset is
 * resolved by that name while the human-readable
 * {@link io.raldenia.edge.bacnet.type.primitive.encoding.CharacterEncoder#name() name()}
 * stays {@code "DBCS CP932"}.
 */
public final class DbcsCp932CharacterEncoder extends AbstractDbcsCharacterEncoder {

    public DbcsCp932CharacterEncoder() {
        // Code 1 is shared with CP850, so getByCode(1) returns both. If Windows-31J is absent,
        // forName throws UnsupportedCharsetException and the registry skips this encoder.
        super(1, "DBCS CP932", Charset.forName("Windows-31J"));
    }
}
