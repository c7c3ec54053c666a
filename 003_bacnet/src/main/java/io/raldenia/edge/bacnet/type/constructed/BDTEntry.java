/*
 * Holds a broadcast distribution table entry as a required host-and-port address under context tag
 * 0 and an optional broadcast mask under tag 1, and encodes and decodes it in that order.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.util.Optional;

/**
 * {@code BDTEntry}: a BBMD address with an optional broadcast mask.
 */
public record BDTEntry(
        HostNPort bbmdAddress,
        Optional<OctetString> broadcastMask
) implements Encodable {

    private static final int BBMD_ADDRESS_TAG = 0;
    private static final int BROADCAST_MASK_TAG = 1;

    /**
     * Both components must be non-null; an entry without a mask uses Optional.empty(), which the
     * one-argument constructor supplies.
     */
    public BDTEntry {
        if (bbmdAddress == null || broadcastMask == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    public BDTEntry(final HostNPort bbmdAddress) {
        this(bbmdAddress, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        bbmdAddress.encode(buffer, BBMD_ADDRESS_TAG);
        // With no mask, nothing follows the address.
        broadcastMask.ifPresent(mask -> mask.encode(buffer, BROADCAST_MASK_TAG));
    }

    /**
     * Decode the BBMD address and, if the next tag is context tag 1, the broadcast mask.
     */
    public static BDTEntry decode(final DecodeBuffer buffer) {
        var bbmdAddress = HostNPort.decode(buffer, BBMD_ADDRESS_TAG);
        var broadcastMask = Optional.<OctetString>empty();
        if (buffer.hasRemaining()) {
            var tag = buffer.peekTag();
            // Any other next tag is left unread for the caller, so an entry followed by an
            // unrelated value decodes with an empty mask.
            if (tag.isContextSpecific() && tag.number() == BROADCAST_MASK_TAG) {
                broadcastMask = Optional.of(OctetString.decode(buffer, BROADCAST_MASK_TAG));
            }
        }
        return new BDTEntry(bbmdAddress, broadcastMask);
    }
}
