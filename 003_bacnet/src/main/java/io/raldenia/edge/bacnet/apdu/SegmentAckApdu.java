package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * A <em>SegmentACK-PDU</em>: one octet for the type-nibble and flag bits
 * (negative-ack, server), followed by the original invoke ID, the sequence
 * number being acknowledged, and the actual window size the acknowledging
 * party will offer.
 *
 * <p>The {@code actualWindowSize} must be in {@code [1, 127]}; any other
 * value is rejected by the constructor.
 */
public record SegmentAckApdu(
        boolean negativeAck,
        boolean server,
        int invokeId,
        int sequenceNumber,
        int actualWindowSize) implements Apdu {

    /**
     * The two flag bits sit in the low nibble of the first octet, below the PDU type in the high
     * nibble; the other low bits are written as zero.
     */
    private static final int NEGATIVE_ACK_BIT = 0x02;
    private static final int SERVER_BIT = 0x01;

    public SegmentAckApdu {
        // decode also builds through this constructor, so a window-size octet of 0 or above 127
        // read from the wire surfaces as IllegalArgumentException, not BacnetParseException.
        if (actualWindowSize < 1 || actualWindowSize > 127) {
            throw new IllegalArgumentException(
                    "actualWindowSize must be in [1,127]: " + actualWindowSize);
        }
        // encode writes each field as a single octet, so only 0..255 is accepted.
        if (invokeId < 0 || invokeId > 0xFF) {
            throw new IllegalArgumentException("invokeId must be in [0,255]: " + invokeId);
        }
        if (sequenceNumber < 0 || sequenceNumber > 0xFF) {
            throw new IllegalArgumentException(
                    "sequenceNumber must be in [0,255]: " + sequenceNumber);
        }
    }

    @Override
    public PduType pduType() {
        return PduType.SEGMENT_ACK;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // A negative-ack from a server sets both flag bits, so the low nibble is 0x3.
        int header = (PduType.SEGMENT_ACK.code() << 4)
                | (negativeAck ? NEGATIVE_ACK_BIT : 0)
                | (server ? SERVER_BIT : 0);
        buffer.writeByte(header);
        buffer.writeByte(invokeId);
        buffer.writeByte(sequenceNumber);
        buffer.writeByte(actualWindowSize);
    }

    /** Decodes a SegmentACK-PDU, rejecting any other PDU type. */
    public static SegmentAckApdu decode(final DecodeBuffer buffer) {
        int firstOctet = buffer.readUnsignedByte();
        // readUnsignedByte yields 0..255, so the shift leaves just the 4-bit type code.
        if (PduType.fromCode(firstOctet >> 4) != PduType.SEGMENT_ACK) {
            throw new BacnetParseException(
                    "Not a SegmentACK-PDU: first octet " + firstOctet);
        }
        // Only these two low bits are read; any other low-nibble bits are ignored.
        boolean negativeAck = (firstOctet & NEGATIVE_ACK_BIT) != 0;
        boolean server = (firstOctet & SERVER_BIT) != 0;
        int invokeId = buffer.readUnsignedByte();
        int sequenceNumber = buffer.readUnsignedByte();
        int actualWindowSize = buffer.readUnsignedByte();
        return new SegmentAckApdu(negativeAck, server, invokeId, sequenceNumber, actualWindowSize);
    }
}
