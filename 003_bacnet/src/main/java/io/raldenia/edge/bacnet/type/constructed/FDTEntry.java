/*
 * Holds one table entry made of an IP address octet string, a time-to-live and a remaining
 * time-to-live. It writes or reads them as context-tagged elements 0, 1 and 2, in that order, with
 * no enclosing tags.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;

public record FDTEntry(
    OctetString bacnetIpAddress,
    Unsigned16 timeToLive,
    Unsigned16 remainingTimeToLive
) implements Encodable {

    private static final int ADDRESS_TAG = 0;
    private static final int TIME_TO_LIVE_TAG = 1;
    private static final int REMAINING_TIME_TAG = 2;

    /**
     * All three fields are required because encode calls each one without a null check. A missing
     * field fails here with IllegalArgumentException instead.
     */
    public FDTEntry {
        if (bacnetIpAddress == null
            || timeToLive == null
            || remainingTimeToLive == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        bacnetIpAddress.encode(buffer, ADDRESS_TAG);
        timeToLive.encode(buffer, TIME_TO_LIVE_TAG);
        remainingTimeToLive.encode(buffer, REMAINING_TIME_TAG);
    }

    /**
     * Decoding follows the same tag order as encode, so reordering either method breaks round
     * trips.
     */
    public static FDTEntry decode(final DecodeBuffer buffer) {
        final OctetString bacnetIpAddress = OctetString.decode(buffer, ADDRESS_TAG);
        final Unsigned16 timeToLive = Unsigned16.decode(buffer, TIME_TO_LIVE_TAG);
        final Unsigned16 remainingTimeToLive = Unsigned16.decode(buffer, REMAINING_TIME_TAG);
        return new FDTEntry(bacnetIpAddress, timeToLive, remainingTimeToLive);
    }
}
