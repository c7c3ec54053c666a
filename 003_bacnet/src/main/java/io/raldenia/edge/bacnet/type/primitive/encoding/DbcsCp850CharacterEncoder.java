package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.nio.charset.Charset;

/**
 * CharacterEncoder for the BACnet {@code DBCS} encoding (code 1) with code page 850.
 *
 * <h2>JDK alias resolution</h2>
 * <p>The canonical name of the IBM850 charset varies across JDK versions and
 * distributions. We try {@code x-IBM850} first and fall back to the other aliases
 * in order, picking the first one that {@link Charset#isSupported(String)} accepts.
 * If none match, the constructor throws an {@link IllegalStateException}.
 */
public final class DbcsCp850CharacterEncoder extends AbstractDbcsCharacterEncoder {

    /**
     * Order matters, because the first supported alias wins.
     */
    private static final String[] CHARSET_ALIASES = {
            "x-IBM850",
            "IBM850",
            "Cp850",
            "IBM00850",
            "850"
    };

    public DbcsCp850CharacterEncoder() {
        // The charset is resolved again for every new instance.
        super(1, "DBCS CP850", resolveCharset());
    }

    private static Charset resolveCharset() {
        for (final String name : CHARSET_ALIASES) {
            if (Charset.isSupported(name)) {
                return Charset.forName(name);
            }
        }
        // The exception escapes the constructor. StandardCharacterEncodings.materialize turns it
        // into an empty result, so registry lookups skip this encoder.
        throw new IllegalStateException(
                "No CP850 charset alias is registered on this JDK");
    }
}
