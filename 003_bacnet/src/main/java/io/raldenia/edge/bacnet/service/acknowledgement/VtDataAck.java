/*
 * Holds a VT-Data acknowledgement made of a context-tagged boolean and an optional context-tagged
 * unsigned octet count. encode always writes tag 0 and writes tag 1 only when the count is
 * present. decode reads tag 0, then consumes tag 1 only if the next tag is primitive,
 * context-specific and numbered 1; otherwise it leaves the buffer unread.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * VT-Data-ACK.
 *
 * <pre>
 * VT-Data-Ack ::= SEQUENCE {
 *   all-new-data-accepted          [0] BOOLEAN,
 *   accepted-octet-count           [1] Unsigned OPTIONAL
 * }
 * </pre>
 *
 * @param allNewDataAccepted     True if all new data was accepted
 * @param acceptedOctetCount     Optional number of octets accepted
 */
public record VtDataAck(
        BacnetBoolean allNewDataAccepted,
        Optional<UnsignedInteger> acceptedOctetCount
) implements Encodable {

    private static final int ALL_NEW_DATA_ACCEPTED_TAG = 0;
    private static final int ACCEPTED_OCTET_COUNT_TAG = 1;

    /**
     * Both components are required; an absent octet count is represented by Optional.empty(),
     * never null, so that encode can call ifPresent safely.
     */
    public VtDataAck {
        if (allNewDataAccepted == null) {
            throw new IllegalArgumentException("VtDataAck allNewDataAccepted cannot be null");
        }
        if (acceptedOctetCount == null) {
            throw new IllegalArgumentException(
                    "VtDataAck acceptedOctetCount cannot be null (use Optional.empty())");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        allNewDataAccepted.encode(buffer, ALL_NEW_DATA_ACCEPTED_TAG);
        // When the Optional is empty nothing is written, so the encoding ends after tag 0.
        acceptedOctetCount.ifPresent(count -> count.encode(buffer, ACCEPTED_OCTET_COUNT_TAG));
    }

    public static VtDataAck decode(final DecodeBuffer buffer) {
        final BacnetBoolean allNewDataAccepted =
                BacnetBoolean.decode(buffer, ALL_NEW_DATA_ACCEPTED_TAG);

        Optional<UnsignedInteger> acceptedOctetCount = Optional.empty();
        // hasRemaining is checked first so that no peek happens at the end of the buffer. A tag of
        // any other kind or number is left in the buffer for the caller.
        if (buffer.hasRemaining() && buffer.peekTag().isPrimitive()
                && buffer.peekTag().isContextSpecific()
                && buffer.peekTag().number() == ACCEPTED_OCTET_COUNT_TAG) {
            acceptedOctetCount = Optional.of(UnsignedInteger.decode(buffer, ACCEPTED_OCTET_COUNT_TAG));
        }

        return new VtDataAck(allNewDataAccepted, acceptedOctetCount);
    }
}
