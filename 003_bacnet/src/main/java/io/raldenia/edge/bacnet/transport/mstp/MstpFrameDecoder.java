package io.raldenia.edge.bacnet.transport.mstp;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reassembles {@link MstpFrame}s from a stream of received octets (ASHRAE 135
 * Clause 9), applying header and data CRC validation.
 *
 * <p>Bytes are fed one at a time with {@link #feed(byte)}; the decoder returns
 * the frame once a complete, CRC-valid frame has arrived and otherwise
 * {@link Optional#empty()}. It silently resynchronizes on corruption: on a bad
 * header CRC or an out-of-range length it discards the candidate frame and
 * waits for the next {@code <55> <FF>} preamble, and on a bad data CRC it
 * discards the frame as well. This mirrors how a real receiver ignores garbage
 * on the bus rather than throwing.
 *
 * <p>This decoder holds mutable state and is not thread-safe; feed it from a
 * single thread.
 *
 * @see MstpFrameCodec
 */
public final class MstpFrameDecoder {

    private static final Logger log = LoggerFactory.getLogger(MstpFrameDecoder.class);

    /** Decoder state machine positions. */
    private enum State {
        IDLE, PREAMBLE, HEADER, HEADER_CRC, DATA, DATA_CRC
    }

    /**
     * Order: IDLE → PREAMBLE on 0x55 → HEADER on 0xFF → HEADER_CRC after 5 octets → DATA if length
     * > 0 → DATA_CRC after the data → back to IDLE.
     */
    private State state = State.IDLE;
    /**
     * Holds, in order: type, destination, source, length high octet, length low octet.
     */
    private final byte[] header = new byte[5];
    private int headerIndex;
    private final MstpCrc.Header headerCrc = new MstpCrc.Header();
    private byte[] data;
    private int dataIndex;
    private final MstpCrc.Data dataCrc = new MstpCrc.Data();
    private int dataCrcIndex;

    /**
     * Feeds one received octet to the decoder.
     *
     * @param b the next octet from the link
     * @return the completed frame, or {@link Optional#empty()} if a frame has
     *         not yet been fully received (or was discarded on error)
     */
    public Optional<MstpFrame> feed(final byte b) {
        final int octet = b & 0xFF;
        switch (state) {
            case IDLE -> {
                // Every octet except 0x55 is dropped while idle.
                if (octet == (MstpConstants.PREAMBLE1 & 0xFF)) {
                    state = State.PREAMBLE;
                }
            }
            case PREAMBLE -> handlePreamble(octet);
            case HEADER -> handleHeader(octet);
            case HEADER_CRC -> {
                return handleHeaderCrc(octet);
            }
            case DATA -> handleData(octet);
            case DATA_CRC -> {
                return handleDataCrc(octet);
            }
            // Every current State value is handled above; this branch only falls back to idle.
            default -> reset();
        }
        return Optional.empty();
    }

    /** Discards any partial frame and returns to idle. */
    public void reset() {
        state = State.IDLE;
        headerIndex = 0;
        data = null;
        dataIndex = 0;
        dataCrcIndex = 0;
    }

    /** Reports whether a frame is partially received, i.e. past its preamble. */
    public boolean isMidFrame() {
        // PREAMBLE does not count as mid-frame, because no header octet has been consumed yet.
        return state != State.IDLE && state != State.PREAMBLE;
    }

    private void handlePreamble(final int octet) {
        // A run such as 55 55 FF still synchronizes on the final pair.
        if (octet == (MstpConstants.PREAMBLE1 & 0xFF)) {
            // Stay waiting for the second preamble octet.
            return;
        }
        if (octet == (MstpConstants.PREAMBLE2 & 0xFF)) {
            state = State.HEADER;
            headerIndex = 0;
            // The CRC restarts at the first header octet, so the preamble never enters it.
            headerCrc.reset();
        } else {
            // Not a preamble after all; resynchronize.
            reset();
        }
    }

    private void handleHeader(final int octet) {
        header[headerIndex] = (byte) octet;
        headerCrc.update(octet);
        headerIndex++;
        if (headerIndex >= header.length) {
            state = State.HEADER_CRC;
        }
    }

    private Optional<MstpFrame> handleHeaderCrc(final int octet) {
        // The received CRC octet itself goes through the running CRC; a valid header then leaves
        // the fixed check value.
        headerCrc.update(octet);
        if (!headerCrc.isValid()) {
            log.trace("MS/TP header CRC error; resynchronizing");
            reset();
            return Optional.empty();
        }

        // Length is big-endian, matching the codec: 0x01 0xF5 means 501.
        final int length = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
        if (length == 0) {
            final MstpFrame frame = new MstpFrame(
                    header[0] & 0xFF, header[1] & 0xFF, header[2] & 0xFF, new byte[0]);
            // headerIndex and the CRC are left as they are here; both are reset when the next
            // preamble completes.
            state = State.IDLE;
            return Optional.of(frame);
        }
        // This rejects lengths that pass the CRC but exceed MAX_FRAME_DATA_LENGTH, so at most 501
        // octets are ever allocated.
        if (length > MstpConstants.MAX_FRAME_DATA_LENGTH) {
            log.trace("MS/TP frame data length {} exceeds maximum {}; resynchronizing",
                    length, MstpConstants.MAX_FRAME_DATA_LENGTH);
            reset();
            return Optional.empty();
        }

        // A fresh array for each frame, so a frame that was already returned is never overwritten.
        data = new byte[length];
        dataIndex = 0;
        dataCrc.reset();
        state = State.DATA;
        return Optional.empty();
    }

    private void handleData(final int octet) {
        data[dataIndex] = (byte) octet;
        dataCrc.update(octet);
        dataIndex++;
        if (dataIndex >= data.length) {
            state = State.DATA_CRC;
            dataCrcIndex = 0;
        }
    }

    private Optional<MstpFrame> handleDataCrc(final int octet) {
        dataCrc.update(octet);
        dataCrcIndex++;
        // Wait for the second CRC octet; validity is judged only after both have been received.
        if (dataCrcIndex < 2) {
            return Optional.empty();
        }
        Optional<MstpFrame> result = Optional.empty();
        if (dataCrc.isValid()) {
            result = Optional.of(new MstpFrame(
                    header[0] & 0xFF, header[1] & 0xFF, header[2] & 0xFF, data));
        } else {
            log.trace("MS/TP data CRC error; resynchronizing");
        }
        // Runs on both the valid and the invalid path, so the next frame starts from idle.
        reset();
        return result;
    }
}
