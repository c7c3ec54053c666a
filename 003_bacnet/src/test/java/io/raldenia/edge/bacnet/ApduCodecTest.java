/*
 * Round-trips one APDU of each kind through ApduCodec and checks that the decoder rejects a PDU
 * type it does not know. Equality after decode relies on each APDU class's equals, so a field that
 * the codec drops or corrupts makes the round trip fail.
 */
package io.raldenia.edge.bacnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.raldenia.edge.bacnet.apdu.AbortApdu;
import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ApduCodec;
import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.apdu.ConfirmedRequestApdu;
import io.raldenia.edge.bacnet.apdu.ErrorApdu;
import io.raldenia.edge.bacnet.apdu.PduType;
import io.raldenia.edge.bacnet.apdu.RejectApdu;
import io.raldenia.edge.bacnet.apdu.SegmentAckApdu;
import io.raldenia.edge.bacnet.apdu.SimpleAckApdu;
import io.raldenia.edge.bacnet.apdu.UnconfirmedRequestApdu;
import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.AbortReason;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.RejectReason;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Each APDU kind survives encode and decode, and its PDU type sits in the first octet's high nibble. */
class ApduCodecTest {

    @Test
    void everyApduKindRoundTrips() {
        // One parameter block serves as the service body of each body-carrying APDU and as the
        // segment content of the segmented variants, so every such kind is run with identical
        // bytes.
        byte[] params = {0x0C, 0x00, (byte) 0x80, 0x00, 0x01, 0x19, 0x55};
        // Each plain kind appears once, plus segmented forms of the confirmed request and the
        // complex ack made with withSegment, for ten APDUs in all.
        List<Apdu> apdus = List.of(
                ConfirmedRequestApdu.unsegmented(true, 65, 1476, 7, 12, params),
                ConfirmedRequestApdu.unsegmented(true, 65, 1476, 8, 7, params).withSegment(2, true, 4, params),
                new UnconfirmedRequestApdu(8, new byte[0]),
                new SimpleAckApdu(9, 15),
                ComplexAckApdu.unsegmented(10, 12, params),
                ComplexAckApdu.unsegmented(11, 14, params).withSegment(3, false, 2, params),
                new SegmentAckApdu(true, false, 12, 3, 4),
                new ErrorApdu(13, 12, ErrorClass.PROPERTY, ErrorCode.UNKNOWN_PROPERTY),
                new RejectApdu(14, RejectReason.UNRECOGNIZED_SERVICE),
                new AbortApdu(15, true, AbortReason.SEGMENTATION_NOT_SUPPORTED));
        for (Apdu apdu : apdus) {
            EncodeBuffer out = new EncodeBuffer();
            ApduCodec.encode(out, apdu);
            byte[] bytes = out.toByteArray();
            // The 0xFF mask keeps the shifted nibble positive. A first octet of 0xA0 is -96 as a
            // byte, and -96 >> 4 gives -6, while (0xA0 & 0xFF) >> 4 gives 10.
            assertEquals(apdu.pduType(), PduType.fromCode((bytes[0] & 0xFF) >> 4));
            assertEquals(apdu, ApduCodec.decode(DecodeBuffer.wrap(bytes)));
        }
    }

    @Test
    void unknownPduTypeIsAParseError() {
        // 0x80 puts 8 in the high nibble. The test requires the decoder to throw
        // BacnetParseException for it instead of returning an APDU.
        assertThrows(BacnetParseException.class, () -> ApduCodec.decode(DecodeBuffer.wrap(new byte[] {(byte) 0x80, 0x01})));
    }
}
