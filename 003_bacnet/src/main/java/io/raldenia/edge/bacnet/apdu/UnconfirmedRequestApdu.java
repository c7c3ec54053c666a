package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Arrays;

/**
 * An <em>Unconfirmed-Request PDU</em>: one octet for the type-nibble (low
 * nibble unused), a Service Choice octet, and the raw service-parameter
 * bytes, which make up the rest of the buffer.
 *
 * @param serviceChoice the Unconfirmed-Service-Choice octet, identifying
 *     the service whose parameters follow
 * @param serviceParameters the raw service-parameter bytes; the accessor
 *     and the canonical constructor both copy the array defensively, so
 *     the stored bytes are never aliased to a caller's array
 */
public record UnconfirmedRequestApdu(int serviceChoice, byte[] serviceParameters) implements Apdu {

    public UnconfirmedRequestApdu {
        // Calling clone on a null array throws NullPointerException, so null parameters are
        // rejected; an empty array is allowed.
        serviceParameters = serviceParameters.clone();
    }

    /** Returns a fresh copy of the raw service-parameter bytes. */
    @Override
    public byte[] serviceParameters() {
        return serviceParameters.clone();
    }

    @Override
    public PduType pduType() {
        return PduType.UNCONFIRMED_REQUEST;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeByte(PduType.UNCONFIRMED_REQUEST.code() << 4);
        buffer.writeByte(serviceChoice);
        // No length prefix is written. decode takes every remaining byte as parameters, so this
        // PDU must end the buffer.
        buffer.writeBytes(serviceParameters);
    }

    /** Decodes an Unconfirmed-Request PDU, rejecting any other PDU type. */
    public static UnconfirmedRequestApdu decode(final DecodeBuffer buffer) {
        int firstOctet = buffer.readUnsignedByte();
        if (PduType.fromCode(firstOctet >> 4) != PduType.UNCONFIRMED_REQUEST) {
            throw new BacnetParseException(
                    "Not an Unconfirmed-Request-PDU: first octet " + firstOctet);
        }
        int serviceChoice = buffer.readUnsignedByte();
        // Consumes the rest of the buffer; with nothing left, the parameters are an empty array.
        return new UnconfirmedRequestApdu(serviceChoice, buffer.readBytes(buffer.remaining()));
    }

    // Compares the parameter bytes by content; the generated record equals
    // would only compare the array references.
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnconfirmedRequestApdu that)) {
            return false;
        }
        // Reads the other record's field directly so that comparing does not clone its array.
        return serviceChoice == that.serviceChoice()
                && Arrays.equals(serviceParameters, that.serviceParameters);
    }

    @Override
    public int hashCode() {
        // Hashes array content so that records equal under equals get equal hash codes.
        return 31 * serviceChoice + Arrays.hashCode(serviceParameters);
    }
}
