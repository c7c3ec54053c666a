package io.raldenia.edge.knx.cemi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.CodecException;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CemiFrameTest {

    private static byte[] hex(final String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static CemiFrame decode(final String s) {
        return CemiFrame.decode(new ByteReader(hex(s)));
    }

    @Test
    void encodesTheStandardLDataLayout() {
        final var none = new IndividualAddress(0, 0, 0);
        assertArrayEquals(hex("11 00 bc e0 00 00 09 01 01 00 00"),
                CemiFrame.groupValueRead(none, GroupAddress.parse("1/1/1")).encode());
        assertArrayEquals(hex("29 00 9c e0 11 f0 0a 01 03 00 40 0c 33"),
                CemiFrame.groupValueResponse(IndividualAddress.parse("1.1.240"),
                        GroupAddress.parse("1/2/1"), hex("0c33"), false).encode());
        assertArrayEquals(hex("11 00 bc e0 00 00 09 01 01 00 81"),
                CemiFrame.groupValueWrite(17, none, GroupAddress.parse("1/1/1"), hex("01"), true).encode());
    }

    @Test
    void decodesGroupFramesAndConfirmations() {
        final var response = decode("29 00 9c e0 11 f0 0a 01 03 00 40 0c 33");
        assertEquals(0x29, response.messageCode());
        assertEquals("1/2/1", response.destination().to3LevelString());
        assertEquals(Apci.GROUP_VALUE_RESPONSE, response.apci());
        assertArrayEquals(hex("0c33"), response.data());
        assertArrayEquals(hex("29 00 9c e0 11 f0 0a 01 03 00 40 0c 33"), response.encode());

        // Compact data loses its APCI bits; additional info is skipped; a .con decodes too.
        final var write = decode("2e 02 aa bb bc e0 00 00 09 01 01 00 81");
        assertEquals(0x2E, write.messageCode());
        assertEquals(Apci.GROUP_VALUE_WRITE, write.apci());
        assertArrayEquals(hex("01"), write.data());

        // An individual destination has no group address.
        assertNull(decode("29 00 bc 60 11 01 11 02 01 00 00").destination());
    }

    @Test
    void truncatedFramesAreCodecErrors() {
        assertThrows(CodecException.class, () -> decode("29 00 9c e0 11 f0 0a 01 03 00 40 0c"));
    }
}
