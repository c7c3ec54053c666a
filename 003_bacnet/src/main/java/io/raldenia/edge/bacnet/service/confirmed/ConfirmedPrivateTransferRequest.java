/*
 * Encodes and decodes the private transfer request as two required unsigned fields and an optional
 * parameters block. The parameters are kept as an already-encoded value, so this record never
 * interprets their contents. Decoding reads fields in tag order and treats the parameters as
 * present only when a matching tag follows.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.EncodedValue;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Request type for the private transfer service.
 * <p>
 * ConfirmedPrivateTransfer-Request ::= SEQUENCE {
 *   vendorID              [0] Unsigned,
 *   serviceNumber         [1] Unsigned,
 *   serviceParameters     [2] ABSTRACT-SYNTAX.&Type OPTIONAL }
 */
public record ConfirmedPrivateTransferRequest(UnsignedInteger vendorId, UnsignedInteger serviceNumber,
                                             Optional<EncodedValue> serviceParameters) implements Encodable {

    /**
     * Context tag numbers shared by encode and decode.
     */
    private static final int VENDOR_ID_TAG = 0;
    private static final int SERVICE_NUMBER_TAG = 1;
    private static final int SERVICE_PARAMETERS_TAG = 2;

    /**
     * serviceParameters must be an Optional, never null, since encode calls ifPresent on it.
     */
    public ConfirmedPrivateTransferRequest {
        if (vendorId == null) {
            throw new IllegalArgumentException("ConfirmedPrivateTransferRequest vendorId cannot be null");
        } else if (serviceNumber == null) {
            throw new IllegalArgumentException("ConfirmedPrivateTransferRequest serviceNumber cannot be null");
        } else if (serviceParameters == null) {
            throw new IllegalArgumentException("ConfirmedPrivateTransferRequest serviceParameters " +
                    "cannot be null (use Optional.empty())");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        vendorId.encode(buffer, VENDOR_ID_TAG);
        serviceNumber.encode(buffer, SERVICE_NUMBER_TAG);
        // With no parameters nothing is written, so the encoding ends right after the service
        // number.
        serviceParameters.ifPresent(params -> params.encode(buffer, SERVICE_PARAMETERS_TAG));
    }

    public static ConfirmedPrivateTransferRequest decode(final DecodeBuffer buffer) {
        final UnsignedInteger vendorId = UnsignedInteger.decode(buffer, VENDOR_ID_TAG);
        final UnsignedInteger serviceNumber = UnsignedInteger.decode(buffer, SERVICE_NUMBER_TAG);

        Optional<EncodedValue> serviceParameters = Optional.empty();
        // The parameters are read only when bytes remain and the next tag is context-specific tag
        // 2. In any other case serviceParameters stays empty, and any remaining bytes are left
        // unread in the buffer.
        if (buffer.hasRemaining() && buffer.peekTag().isContextSpecific() &&
                buffer.peekTag().number() == SERVICE_PARAMETERS_TAG) {
            serviceParameters = Optional.of(EncodedValue.decode(buffer, SERVICE_PARAMETERS_TAG));
        }

        return new ConfirmedPrivateTransferRequest(vendorId, serviceNumber, serviceParameters);
    }
}
