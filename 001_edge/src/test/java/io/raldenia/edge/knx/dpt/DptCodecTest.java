package io.raldenia.edge.knx.dpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.raldenia.edge.common.codec.CodecException;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class DptCodecTest {

    private static byte[] hex(final String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void encodesAndDecodesTheCommonTypes() {
        assertArrayEquals(hex("0c33"), DptCodec.encode(DptType.DPT9, 21.5));
        assertEquals(21.5, (double) DptCodec.decode(DptType.DPT9, hex("0c33")), 0.001);
        assertArrayEquals(hex("80"), DptCodec.encode(DptType.DPT5, 50.2));
        assertEquals(100.0, (double) DptCodec.decode(DptType.DPT5, hex("ff")), 0.001);
        assertArrayEquals(hex("01"), DptCodec.encode(DptType.DPT1, "on"));
        assertEquals(false, DptCodec.decode(DptType.DPT1, hex("00")));
    }

    @Test
    void badWireInputIsACodecErrorAndBadValuesAreCallerErrors() {
        assertThrows(CodecException.class, () -> DptCodec.decode(DptType.DPT9, hex("0c")));
        assertThrows(CodecException.class, () -> DptCodec.decode(DptType.DPT1, hex("02")));
        assertThrows(IllegalArgumentException.class, () -> DptCodec.encode(DptType.DPT5, 101));
    }
}
