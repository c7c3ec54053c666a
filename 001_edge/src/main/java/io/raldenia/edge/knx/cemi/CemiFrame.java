package io.raldenia.edge.knx.cemi;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.util.Arrays;
import java.util.Objects;

/**
 * cEMI L_Data frame (L_Data.req 0x11, L_Data.con 0x2E, L_Data.ind 0x29).
 *
 * <p>Layout: message code, additional-info length (and that many octets), ctrl1, ctrl2, source
 * individual address, destination address, NPDU length, TPCI, APCI, data. The NPDU length counts
 * the octets after the TPCI. A compact frame (NPDU length 1) carries up to 6 data bits in the low
 * bits of the APCI octet; otherwise the data follows the APCI octet.
 *
 * <p>The frame is kept as its header fields plus the TPDU (TPCI, APCI and data octets), so a
 * decoded frame encodes back to the same octets apart from any additional info.
 */
public final class CemiFrame {

    /** cEMI message codes. */
    private static final int L_DATA_REQ = 0x11;
    private static final int L_DATA_IND = 0x29;

    /** ctrl2: bit 7 marks a group destination; hop count 6. */
    private static final int CTRL2_GROUP = 0xE0;

    /** A standard frame holds a TPDU of at most 16 octets; longer ones need an extended frame. */
    private static final int MAX_STANDARD_TPDU = 16;

    private final int messageCode;
    private final int ctrl1;
    private final int ctrl2;
    private final IndividualAddress source;
    private final int destinationRaw;
    private final byte[] tpdu;

    private CemiFrame(final int messageCode, final int ctrl1, final int ctrl2,
                      final IndividualAddress source, final int destinationRaw, final byte[] tpdu) {
        this.messageCode = messageCode;
        this.ctrl1 = ctrl1;
        this.ctrl2 = ctrl2;
        this.source = source;
        this.destinationRaw = destinationRaw;
        this.tpdu = tpdu;
    }

    /** GroupValueRead as L_Data.req. */
    public static CemiFrame groupValueRead(final IndividualAddress src, final GroupAddress dst) {
        return group(L_DATA_REQ, src, dst, 0x00, new byte[0], true);
    }

    /** GroupValueWrite with the given message code; {@code smallPayload} packs 6 bits into the APCI. */
    public static CemiFrame groupValueWrite(final int messageCode, final IndividualAddress src,
                                            final GroupAddress dst, final byte[] data,
                                            final boolean smallPayload) {
        return group(messageCode, src, dst, 0x80, data, smallPayload);
    }

    /** GroupValueResponse as L_Data.ind, the form a gateway forwards to its tunnel client. */
    public static CemiFrame groupValueResponse(final IndividualAddress src, final GroupAddress dst,
                                               final byte[] data, final boolean smallPayload) {
        return group(L_DATA_IND, src, dst, 0x40, data, smallPayload);
    }

    private static CemiFrame group(final int messageCode, final IndividualAddress src,
                                   final GroupAddress dst, final int apciOctet, final byte[] data,
                                   final boolean smallPayload) {
        Objects.requireNonNull(src, "src");
        Objects.requireNonNull(dst, "dst");
        Objects.requireNonNull(data, "data");
        final byte[] tpdu;
        if (smallPayload) {
            // TPCI 0x00 (unnumbered data), then the APCI octet with the data in its low 6 bits.
            tpdu = new byte[] {0, (byte) (apciOctet | (data.length > 0 ? data[0] & 0x3F : 0))};
        } else {
            tpdu = new byte[2 + data.length];
            tpdu[1] = (byte) apciOctet;
            System.arraycopy(data, 0, tpdu, 2, data.length);
        }
        // ctrl1: standard frame, normal broadcast, low priority; the repeat bit is set on requests
        // and clear on indications. Bit 7 is cleared for an extended frame.
        int ctrl1 = messageCode == L_DATA_IND ? 0x9C : 0xBC;
        if (tpdu.length > MAX_STANDARD_TPDU) {
            ctrl1 &= 0x7F;
        }
        return new CemiFrame(messageCode, ctrl1, CTRL2_GROUP, src, dst.toRaw(), tpdu);
    }

    /**
     * Decodes an L_Data frame from the reader, which is positioned at the message code. Only the
     * octets the NPDU length names are read; anything after them stays in the reader.
     *
     * @throws CodecException when the frame is truncated
     */
    public static CemiFrame decode(final ByteReader r) {
        final int mc = r.readU8();
        r.skip(r.readU8());
        final int c1 = r.readU8();
        final int c2 = r.readU8();
        final var src = IndividualAddress.fromRaw(r.readU16());
        final int dst = r.readU16();
        // The TPDU is the TPCI plus the NPDU-length octets after it; length 0 is a TPCI-only
        // frame.
        final byte[] tpdu = r.readBytes(r.readU8() + 1);
        return new CemiFrame(mc, c1, c2, src, dst, tpdu);
    }

    public byte[] encode() {
        final var w = new ByteWriter(9 + tpdu.length);
        w.writeU8(messageCode);
        // No additional info.
        w.writeU8(0);
        w.writeU8(ctrl1);
        w.writeU8(ctrl2);
        w.writeU16(source.toRaw());
        w.writeU16(destinationRaw);
        w.writeU8(tpdu.length - 1);
        w.writeBytes(tpdu);
        return w.toByteArray();
    }

    public int messageCode() {
        return messageCode;
    }

    public int ctrl2() {
        return ctrl2;
    }

    /** The group destination, or {@code null} when ctrl2 marks an individual destination. */
    public GroupAddress destination() {
        return (ctrl2 & 0x80) != 0 ? GroupAddress.fromRaw(destinationRaw) : null;
    }

    /** The group service; a TPCI-only frame, or any other service, is {@link Apci#OTHER}. */
    public Apci apci() {
        if (tpdu.length < 2) {
            return Apci.OTHER;
        }
        return Apci.fromCode(((tpdu[0] & 0x03) << 2) | ((tpdu[1] & 0xC0) >>> 6));
    }

    /**
     * The data octets: for a compact frame the 6 data bits of the APCI octet as one byte,
     * otherwise the octets after the APCI octet.
     */
    public byte[] data() {
        if (tpdu.length < 2) {
            return new byte[0];
        }
        if (tpdu.length == 2) {
            return new byte[] {(byte) (tpdu[1] & 0x3F)};
        }
        return Arrays.copyOfRange(tpdu, 2, tpdu.length);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof CemiFrame f && messageCode == f.messageCode && ctrl1 == f.ctrl1
                && ctrl2 == f.ctrl2 && source.equals(f.source) && destinationRaw == f.destinationRaw
                && Arrays.equals(tpdu, f.tpdu);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageCode, ctrl1, ctrl2, source, destinationRaw, Arrays.hashCode(tpdu));
    }
}
