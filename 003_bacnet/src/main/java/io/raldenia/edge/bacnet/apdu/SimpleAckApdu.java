package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * A <em>SimpleACK-PDU</em>: one octet for the type-nibble (low nibble
 * unused), an Invoke ID, and a Service ACK Choice octet.
 */
public record SimpleAckApdu(int invokeId, int serviceChoice) implements Apdu {

    @Override
    public PduType pduType() {
        return PduType.SIMPLE_ACK;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The low nibble is always written as zero.
        buffer.writeByte(PduType.SIMPLE_ACK.code() << 4);
        buffer.writeByte(invokeId);
        buffer.writeByte(serviceChoice);
    }

    /** Decodes a SimpleACK-PDU, rejecting any other PDU type. */
    public static SimpleAckApdu decode(final DecodeBuffer buffer) {
        int firstOctet = buffer.readUnsignedByte();
        // The low nibble is not checked on decode, so any value there is accepted.
        if (PduType.fromCode(firstOctet >> 4) != PduType.SIMPLE_ACK) {
            throw new BacnetParseException(
                    "Not a SimpleACK-PDU: first octet " + firstOctet);
        }
        // Neither octet is range-checked beyond what a single unsigned byte allows.
        int invokeId = buffer.readUnsignedByte();
        int serviceChoice = buffer.readUnsignedByte();
        return new SimpleAckApdu(invokeId, serviceChoice);
    }
}
