package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * BACnet GetAlarmSummary-Request is a zero-parameter service.
 * <p>
 * Decoding rejects any trailing octets.
 */
public record GetAlarmSummaryRequest() implements Encodable {

    /**
     * The body is empty, so nothing is written.
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // This service is a zero-parameter service and encodes to zero bytes.
    }

    public static GetAlarmSummaryRequest decode(final DecodeBuffer buffer) {
        // Any leftover octet fails the parse, and the count appears in the message. Only an empty
        // buffer yields a request.
        if (buffer.hasRemaining()) {
            throw new BacnetParseException("GetAlarmSummary request has no parameters but " +
                    buffer.remaining() + " trailing octet(s) were present");
        }

        return new GetAlarmSummaryRequest();
    }
}
