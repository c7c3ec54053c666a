package io.raldenia.edge.lorawan.mac;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.CodecException;

import java.nio.ByteOrder;

/**
 * LoRaWAN Join-Request MAC payload (18 bytes, LSB-first).
 *
 * <pre>
 *   JoinEUI  : uint64 LE (8 bytes)
 *   DevEUI   : uint64 LE (8 bytes)
 *   DevNonce : uint16 LE (2 bytes)
 * </pre>
 */
public record JoinRequest(
    long joinEui,
    long devEui,
    int devNonce
) {
    /** Expected payload length in bytes. */
    public static final int PAYLOAD_LENGTH = 18;

    /** Decodes a Join-Request from raw bytes (no MHDR/MIC). */
    public static JoinRequest decode(final byte[] body) {
        // Null or short bodies are rejected. Longer bodies are accepted, and bytes after the first
        // 18 are ignored.
        if (body == null || body.length < PAYLOAD_LENGTH) {
            throw new CodecException(
                "Join-Request requires " + PAYLOAD_LENGTH + " bytes, got "
                    + (body == null ? 0 : body.length));
        }
        final var reader = new ByteReader(body, 0, body.length, ByteOrder.LITTLE_ENDIAN);
        // Java evaluates arguments left to right, so the reads follow the wire order JoinEUI,
        // DevEUI, DevNonce.
        return new JoinRequest(reader.readU64(), reader.readU64(), reader.readU16());
    }
}
