package io.raldenia.edge.bacnet.transport.ip;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Arrays;

/**
 * One entry of a BBMD's Broadcast Distribution Table: the peer BBMD's endpoint followed by a {@code 4}-octet
 * {@code Broadcast-Distribution-Mask}.
 */
public record BdtEntry(IpEndpoint endpoint, byte[] broadcastDistributionMask) {

    /** The fixed size of the {@code Broadcast-Distribution-Mask} field, in octets. */
    private static final int MASK_LENGTH = 4;

    /** The encoded length of an entry: the endpoint followed by the {@code 4}-octet {@code Broadcast-Distribution-Mask}. */
    static final int ENCODED_LENGTH = IpEndpoint.encodedLength() + MASK_LENGTH;

    public BdtEntry(IpEndpoint endpoint, byte[] broadcastDistributionMask) {

        if (endpoint == null) {
            throw new IllegalArgumentException("BdtEntry endpoint cannot be null"); //$NON-NLS-1$
        }
        if (broadcastDistributionMask == null || broadcastDistributionMask.length != MASK_LENGTH) {
            throw new IllegalArgumentException("BdtEntry broadcastDistributionMask must be exactly 4 bytes"); //$NON-NLS-1$
        }
        // Defensive copy so a caller-held array can't mutate the entry.
        broadcastDistributionMask = broadcastDistributionMask.clone();

        this.endpoint = endpoint;
        this.broadcastDistributionMask = broadcastDistributionMask;
    }

    /** @return a defensive copy of the {@code 4}-octet {@code Broadcast-Distribution-Mask} */
    public byte[] broadcastDistributionMask() {
        return broadcastDistributionMask.clone();
    }

    /** Encodes the endpoint followed by the {@code 4}-octet {@code Broadcast-Distribution-Mask}. */
    public void encode(final EncodeBuffer buffer) {
        endpoint.encode(buffer);
        buffer.writeBytes(broadcastDistributionMask);
    }

    /** Decodes one BDT entry at the buffer's current position. */
    public static BdtEntry decode(final DecodeBuffer buffer) {
        final IpEndpoint endpoint = IpEndpoint.decode(buffer);
        final byte[] mask = buffer.readBytes(MASK_LENGTH);
        return new BdtEntry(endpoint, mask);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof final BdtEntry that
                && endpoint.equals(that.endpoint)
                && Arrays.equals(broadcastDistributionMask, that.broadcastDistributionMask);
    }

    @Override
    public int hashCode() {
        return 31 * endpoint.hashCode() + Arrays.hashCode(broadcastDistributionMask);
    }
}
