package io.raldenia.edge.bacnet.transport.mstp;

import java.io.ByteArrayOutputStream;

/**
 * Encodes {@link MstpFrame} instances into their on-the-wire octet form,
 * including the preamble and both CRCs (ASHRAE 135 Clause 9).
 *
 * <p>The inverse, decoding from a byte stream, lives in
 * {@link MstpFrameDecoder}, which consumes octets one at a time and detects
 * frame boundaries itself.
 */
public final class MstpFrameCodec {

    private MstpFrameCodec() {
        // stateless utility
    }

    /**
     * Encodes a frame into its transmittable octet sequence.
     *
     * <p>The result is the preamble ({@code 0x55 0xFF}), the five header
     * octets (type, destination, source, length high, length low), the one's
     * complemented header CRC byte, and — when the data length is non-zero —
     * the data octets followed by the two one's-complemented data CRC octets
     * (least significant octet first).
     */
    public static byte[] encode(final MstpFrame frame) {
        // Initial size: 8 octets of preamble, header and header CRC, plus the data, plus 2 CRC
        // octets; 10 data octets give 20.
        final var out = new ByteArrayOutputStream(8 + frame.length() + 2);

        out.write(MstpConstants.PREAMBLE1);
        out.write(MstpConstants.PREAMBLE2);

        out.write(frame.frameTypeId() & 0xFF);
        out.write(frame.destinationAddress() & 0xFF);
        out.write(frame.sourceAddress() & 0xFF);
        // Length goes out high octet first; for example, 501 is written as 0x01 0xF5.
        out.write((frame.length() >> 8) & 0xFF);
        out.write(frame.length() & 0xFF);

        final var headerCrc = new MstpCrc.Header();
        // The CRC covers only the five header octets, fed in the same order they were written; the
        // preamble is excluded.
        headerCrc.update(frame.frameTypeId());
        headerCrc.update(frame.destinationAddress());
        headerCrc.update(frame.sourceAddress());
        headerCrc.update((frame.length() >> 8) & 0xFF);
        headerCrc.update(frame.length() & 0xFF);
        out.write(headerCrc.encoded());

        // A header-only frame ends after the header CRC, with no data CRC octets.
        if (frame.length() > 0) {
            final var dataCrc = new MstpCrc.Data();
            final byte[] data = frame.data();
            for (final byte b : data) {
                dataCrc.update(b & 0xFF);
            }
            out.writeBytes(data);
            final int crc = dataCrc.encoded();
            // Data CRC goes out low octet first.
            out.write(crc & 0xFF);
            out.write((crc >> 8) & 0xFF);
        }

        return out.toByteArray();
    }

}
