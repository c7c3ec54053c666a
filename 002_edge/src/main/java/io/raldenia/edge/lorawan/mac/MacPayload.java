package io.raldenia.edge.lorawan.mac;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

/**
 * LoRaWAN Data MAC Payload:
 *
 * <pre>
 *   +------------------+-------+-----------------------+
 *   |  FHDR (7–22 B)   | FPort | FRMPayload (0-N bytes)|
 *   +------------------+-------+-----------------------+
 * </pre>
 *
 * <p>{@link #decode(ByteReader)} keeps payload bytes as-is; no decryption is
 * performed here.
 */
public record MacPayload(
    /** Frame header containing DevAddr, FCtrl, FCnt, and FOpts. */
    Fhdr fhdr,

    /** FPort — null means no FRMPayload section. Value 0 = MAC commands. */
    Integer fPort,

    /**
     * Raw FRMPayload bytes as stored on the wire (encrypted).
     */
    byte[] frmPayload
) {
    /**
     * fhdr is required, the port must fit one byte, and a non-empty payload requires a port.
     */
    public MacPayload {
        Objects.requireNonNull(fhdr, "fhdr must not be null");
        frmPayload = frmPayload == null ? new byte[0] : frmPayload.clone();
        if (fPort != null && (fPort < 0 || fPort > 0xFF)) {
            throw new IllegalArgumentException("fPort must be in [0, 255]: " + fPort);
        }
        if (frmPayload.length > 0 && fPort == null) {
            throw new IllegalArgumentException("fPort is required when frmPayload is non-empty");
        }
    }

    /** Returns a defensive copy of {@link #frmPayload()}. */
    public byte[] frmPayload() {
        return frmPayload.clone();
    }

    /** Writes the MAC payload (FHDR + FPort + FRMPayload) to the given writer. */
    public void writeTo(final ByteWriter writer) {
        fhdr.writeTo(writer);
        // Without a port, neither FPort nor payload is written. A port with an empty payload
        // writes only the FPort byte.
        if (fPort != null) {
            writer.writeU8(fPort);
            if (frmPayload.length > 0) {
                writer.writeBytes(frmPayload);
            }
        }
    }

    /** Serializes the MAC payload to a byte array. */
    public byte[] encode() {
        // The capacity is the exact maximum size: the FHDR, one FPort byte, and the payload.
        final var writer = new ByteWriter(fhdr.byteLength() + 1 + frmPayload.length, ByteOrder.LITTLE_ENDIAN);
        writeTo(writer);
        return writer.toByteArray();
    }

    /**
     * Decodes a MAC payload from a {@link ByteReader} positioned after the MHDR.
     *
     * <p>The {@link #frmPayload()} field contains raw bytes as they appear on
     * the wire (encrypted).
     */
    public static MacPayload decode(final ByteReader reader) {
        final var fhdr = Fhdr.decode(reader);
        // Nothing after the FHDR means no FPort and no FRMPayload.
        if (reader.remaining() == 0) {
            return new MacPayload(fhdr, null, new byte[0]);
        }
        final int port = reader.readU8();
        // Every byte after FPort belongs to FRMPayload. It is kept encrypted as it appears on the
        // wire.
        final var payload = reader.remaining() > 0
            ? reader.readBytes(reader.remaining())
            : new byte[0];
        // Port 0 carries MAC commands in the payload, so it is rejected when FOpts also hold them.
        if (port == 0 && fhdr.fOpts().length > 0) {
            throw new CodecException("FPort 0 is not allowed when FOpts are present");
        }
        return new MacPayload(fhdr, port, payload);
    }

    /**
     * Compares frmPayload by content, because a record's default equals compares arrays by
     * reference.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof MacPayload other) {
            return Objects.equals(fhdr, other.fhdr)
                && Objects.equals(fPort, other.fPort)
                && Arrays.equals(frmPayload, other.frmPayload);
        }
        return false;
    }

    @Override
    public int hashCode() {
        var result = Objects.hash(fhdr, fPort);
        result = 31 * result + Arrays.hashCode(frmPayload);
        return result;
    }
}
