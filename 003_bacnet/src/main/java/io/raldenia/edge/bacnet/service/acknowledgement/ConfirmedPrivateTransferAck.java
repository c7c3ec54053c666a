/*
 * Carries a vendor ID, a service number, and an optional result block of already encoded data.
 * encode writes tags 0 and 1, and writes tag 2 only when a result is present. decode reads the two
 * mandatory fields and then peeks to decide whether a result block follows.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.EncodedValue;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * ConfirmedPrivateTransfer-ACK ::= SEQUENCE {
 *   vendor-id                     [0] Unsigned, -- proprietary enumerated vendor identifier
 * 	 service-number                [1] Unsigned, -- unique among all services defined by indicated vendor
 * 	 result-block                  [2] ABSTRACT-SYNTAX.&Type OPTIONAL, -- shall be used as defined in the
 * 																	   -- Reference Portion of this standard
 * }
 */
public record ConfirmedPrivateTransferAck(
        UnsignedInteger vendorId,
        UnsignedInteger serviceNumber,
        Optional<EncodedValue> resultBlock
) implements Encodable {
    private static final int VENDOR_ID_TAG = 0;
    private static final int SERVICE_NUMBER_TAG = 1;
    private static final int RESULT_BLOCK_TAG = 2;

    /**
     * All three components are required; an absent result block is written as Optional.empty(),
     * not null.
     */
    public ConfirmedPrivateTransferAck {
        if (vendorId == null) {
            throw new IllegalArgumentException("ConfirmedPrivateTransferAck vendorId cannot be null");
        }
        if (serviceNumber == null) {
            throw new IllegalArgumentException("ConfirmedPrivateTransferAck serviceNumber cannot be null");
        }
        if (resultBlock == null) {
            throw new IllegalArgumentException("ConfirmedPrivateTransferAck resultBlock cannot be null (use Optional.empty())");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        vendorId.encode(buffer, VENDOR_ID_TAG);
        serviceNumber.encode(buffer, SERVICE_NUMBER_TAG);
        // EncodedValue writes the result with tag 2 itself. When the result is absent, nothing
        // follows the service number.
        resultBlock.ifPresent(result -> result.encode(buffer, RESULT_BLOCK_TAG));
    }

    public static ConfirmedPrivateTransferAck decode(final DecodeBuffer buffer) {
        var vendorId = UnsignedInteger.decode(buffer, VENDOR_ID_TAG);
        var serviceNumber = UnsignedInteger.decode(buffer, SERVICE_NUMBER_TAG);
        Optional<EncodedValue> resultBlock = Optional.empty();
        // The acknowledgement may end right after the service number. In that case the buffer is
        // empty and resultBlock stays empty.
        if (buffer.hasRemaining()) {
            Tag maybeResult = buffer.peekTag();
            // Any other tag, for example an application tag, is left unread and the result stays
            // empty.
            if (maybeResult.isContextSpecific() && maybeResult.number() == RESULT_BLOCK_TAG) {
                resultBlock = Optional.of(EncodedValue.decode(buffer, RESULT_BLOCK_TAG));
            }
        }
        return new ConfirmedPrivateTransferAck(vendorId, serviceNumber, resultBlock);
    }
}
