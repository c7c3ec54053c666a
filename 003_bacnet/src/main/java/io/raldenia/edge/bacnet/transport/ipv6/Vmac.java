package io.raldenia.edge.bacnet.transport.ipv6;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Arrays;
import java.util.Objects;

/**
 * A Virtual MAC address — the 3-byte identity BACnet/IPv6 (Annex U) uses in
 * place of an IPv6 address on the wire. Every BVLC6 message carries the source
 * VMAC; unicast NPDUs additionally carry the destination VMAC.
 *
 * <p>This class is a pure value type.
 *
 * @param bytes exactly {@value #VMAC_LENGTH} bytes, most-significant first
 */
public record Vmac(byte[] bytes) {

    /** Length of a BACnet/IPv6 VMAC, in bytes. */
    private static final int VMAC_LENGTH = 3;

    /**
     * @throws IllegalArgumentException if {@code bytes} is not {@value #VMAC_LENGTH} bytes
     */
    public Vmac {
        if (bytes == null || bytes.length != VMAC_LENGTH) {
            throw new IllegalArgumentException("VMAC must be exactly " + VMAC_LENGTH + " bytes");
        }
        bytes = bytes.clone();
    }

    /**
     * Builds a VMAC from three byte values (each taken modulo 256).
     *
     * @param b0 the most-significant byte
     * @param b1 the middle byte
     * @param b2 the least-significant byte
     */
    public Vmac(final int b0, final int b1, final int b2) {
        this(new byte[]{(byte) b0, (byte) b1, (byte) b2});
    }

    /** @return a defensive copy of the 3 bytes */
    public byte[] bytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(final Object other) {
        return this == other
                || other instanceof Vmac v && Arrays.equals(bytes, v.bytes);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash((Object) Arrays.hashCode(bytes));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Vmac[");
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.append(']').toString();
    }

    /** Encodes this VMAC (3 octets). */
    public void encode(final EncodeBuffer buffer) {
        buffer.writeBytes(bytes);
    }

    /** Decodes a VMAC (3 octets) at the current read position. */
    public static Vmac decode(final DecodeBuffer buffer) {
        return new Vmac(buffer.readBytes(VMAC_LENGTH));
    }
}
