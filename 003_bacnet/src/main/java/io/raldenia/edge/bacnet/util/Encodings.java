package io.raldenia.edge.bacnet.util;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/** Tiny utility for converting an in-memory BACnet value to its encoded byte[]. */
public final class Encodings {

    private Encodings() {}

    /** Encode any {@link Encodable} into a byte[]. */
    public static byte[] encode(final Encodable value) {
        // A new buffer per call, so separate encodings share no state.
        final EncodeBuffer buffer = new EncodeBuffer();
        value.encode(buffer);
        return buffer.toByteArray();
    }
}
