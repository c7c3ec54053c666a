package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.nio.charset.Charset;

/**
 * Marker superclass for variable-width Double-Byte Character Set (DBCS) encoders.
 * Keeping it separate from {@link AbstractCharacterEncoder} lets callers branch on
 * the subtype without re-deriving which encodings are multi-byte.
 */
public abstract class AbstractDbcsCharacterEncoder extends AbstractCharacterEncoder {

    protected AbstractDbcsCharacterEncoder(
            final int codePage,
            final String name,
            final Charset charset
    ) {
        // The codePage argument becomes code(), the wire character-set code. Both DBCS subclasses
        // pass 1 here, not the page number.
        super(codePage, name, charset);
    }
}
