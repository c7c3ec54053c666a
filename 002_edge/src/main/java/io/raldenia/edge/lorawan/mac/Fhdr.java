package io.raldenia.edge.lorawan.mac;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.util.Arrays;
import java.util.Objects;

/**
 * LoRaWAN Frame Header (FHDR):
 *
 * <pre>
 *   DevAddr : uint32 LE (4 bytes)
 *   FCtrl   : uint8     (1 byte)
 *   FCnt    : uint16 LE (2 bytes)
 *   FOpts   : opaque    (0-15 bytes; length in FCtrl[3:0])
 * </pre>
 *
 * <p>FCtrl bits: [7] ADR, [6] ADRACKReq, [5] ACK, [4] FPending, [3:0] FOptsLen
 */
public record Fhdr(
    int devAddr,
    int fCtrl,
    int fCnt,
    byte[] fOpts
) {
    /**
     * fCnt must fit the 16-bit wire field. fOpts is copied before its length is checked.
     */
    public Fhdr(
        final int devAddr,
        final int fCtrl,
        final int fCnt,
        final byte[] fOpts)
    {
        if (fCnt < 0 || fCnt > 0xFFFF) {
            throw new IllegalArgumentException("fCnt must be in [0, 65535]: " + fCnt);
        }
        final var opts = fOpts == null ? new byte[0] : fOpts.clone();
        // FOptsLen is a 4-bit field
        if (opts.length > 15) {
            throw new IllegalArgumentException("fOpts length must be <= 15: " + opts.length);
        }
        this.devAddr = devAddr;
        // The low nibble is always replaced by the real FOpts length. For example, fCtrl 0xA5 with
        // 2 option bytes becomes 0xA2.
        this.fCtrl   = (fCtrl & 0xF0) | (opts.length & 0x0F);
        this.fCnt    = fCnt;
        this.fOpts   = opts;
    }

    @Override
    public byte[] fOpts() {
        return fOpts.clone();
    }

    /** True when the ADR bit is set. */
    public boolean adr() {
        return (fCtrl & 0x80) != 0;
    }

    /** True when the ACK bit is set. */
    public boolean ack() {
        return (fCtrl & 0x20) != 0;
    }

    /** Returns the byte length of this FHDR when serialized. */
    public int byteLength() {
        // The result ranges from 7 bytes (no FOpts) to 22 bytes (15 FOpts bytes).
        return 4 + 1 + 2 + fOpts.length;
    }

    /** Writes this FHDR into a {@link ByteWriter}. */
    public void writeTo(final ByteWriter writer) {
        // Masking to unsigned keeps a negative int DevAddr as its 32-bit pattern.
        writer.writeU32(devAddr & 0xFFFFFFFFL);
        writer.writeU8(fCtrl & 0xFF);
        writer.writeU16(fCnt & 0xFFFF);
        if (fOpts.length > 0) {
            writer.writeBytes(fOpts);
        }
    }

    /** Reads a FHDR from a {@link ByteReader}. */
    public static Fhdr decode(final ByteReader reader) {
        // 7 bytes is the fixed part: DevAddr, FCtrl and FCnt.
        if (reader.remaining() < 7) {
            throw new CodecException("FHDR requires at least 7 bytes, got " + reader.remaining());
        }
        // Addresses of 0x80000000 and above become negative ints. They round-trip through the mask
        // in writeTo.
        final int addr = (int) reader.readU32();
        final int ctrl = reader.readU8();
        final int cnt  = reader.readU16();
        final int optsLen = ctrl & 0x0F;
        if (reader.remaining() < optsLen) {
            throw new CodecException("Truncated FOpts in FHDR: expected " + optsLen + " bytes");
        }
        final var opts = optsLen > 0 ? reader.readBytes(optsLen) : new byte[0];
        return new Fhdr(addr, ctrl, cnt, opts);
    }

    /**
     * Arrays are compared by content. The record default would compare references.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Fhdr other) {
            return devAddr == other.devAddr
                && fCtrl == other.fCtrl
                && fCnt == other.fCnt
                && Arrays.equals(fOpts, other.fOpts);
        }
        return false;
    }

    @Override
    public int hashCode() {
        var result = Objects.hash(devAddr, fCtrl, fCnt);
        result = 31 * result + Arrays.hashCode(fOpts);
        return result;
    }
}
