/*
 * Holds one foreign-device table row and moves it to and from its 10-octet wire form. encode
 * writes the 6-octet endpoint through IpEndpoint, then Time-To-Live, then Remaining-Time-To-Live
 * as 2-octet unsigned values; decode reads the same three fields in the same order.
 */
package io.raldenia.edge.bacnet.transport.ip;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * Foreign-Device-Table entry — 10 octets.
 *
 * <ul>
 *   <li>octets 0..5: IP-Address + UDP-Port (6 octets)
 *   <li>octets 6..7: Time-To-Live (16-bit, seconds)
 *   <li>octets 8..9: Remaining-Time-To-Live (16-bit, seconds)
 * </ul>
 */
public record FdtEntry(IpEndpoint endpoint, int timeToLiveSeconds, int remainingSeconds) {

    private static final int FIELD_LENGTH = 2;

    /** Wire length in octets. */
    static final int ENCODED_LENGTH = IpEndpoint.encodedLength() + FIELD_LENGTH + FIELD_LENGTH;

    public FdtEntry {
        // Only the endpoint is checked; both time values are stored as given.
        if (endpoint == null) {
            throw new IllegalArgumentException("FdtEntry endpoint cannot be null");
        }
    }

    public void encode(EncodeBuffer buffer) {
        endpoint.encode(buffer);
        // This order must mirror decode; otherwise a round trip would swap TTL and remaining time.
        buffer.writeUnsignedInt(timeToLiveSeconds, FIELD_LENGTH);
        buffer.writeUnsignedInt(remainingSeconds, FIELD_LENGTH);
    }

    public static FdtEntry decode(DecodeBuffer buffer) {
        IpEndpoint endpoint = IpEndpoint.decode(buffer);
        // A 2-octet unsigned read is at most 65535, so the cast to int loses nothing.
        int timeToLive = (int) buffer.readUnsignedInt(FIELD_LENGTH);
        int remaining = (int) buffer.readUnsignedInt(FIELD_LENGTH);
        return new FdtEntry(endpoint, timeToLive, remaining);
    }
}
