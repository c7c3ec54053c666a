/*
 * Checks that the MS/TP decoder, fed byte by byte a frame whose data CRC is broken, emits nothing
 * and stays in sync, so that an intact copy fed straight after decodes to an equal frame.
 */
package io.raldenia.edge.bacnet.transport.mstp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class MstpFrameDecoderTest {

    @Test
    void frameWithBadDataCrcIsDroppedAndTheNextFrameDecodes() {
        var frame = new MstpFrame(MstpFrameType.BACNET_DATA_NOT_EXPECTING_REPLY, 255, 5, new byte[] {1, 4, 0x10, 0x08});
        byte[] good = MstpFrameCodec.encode(frame);
        byte[] bad = good.clone();
        bad[9] ^= 0x01; // preamble 2 + header 5 + header CRC 1, then the data
        var decoder = new MstpFrameDecoder();
        // Every byte of the corrupted frame, its CRC bytes included, must give empty, so the bad
        // frame is dropped without any result.
        for (byte b : bad) {
            assertTrue(decoder.feed(b).isEmpty());
        }
        // Only the result of the last byte is kept, and the whole frame should appear exactly
        // then.
        Optional<MstpFrame> last = Optional.empty();
        for (byte b : good) {
            last = decoder.feed(b);
        }
        assertEquals(Optional.of(frame), last);
    }
}
