/*
 * Describes a routing entry of network number, MAC address, status and an optional performance
 * index, encoded as context-tagged fields 0 to 3 in that order. Encode writes tag 3 only when the
 * index is present, and decode reads the three required fields in sequence and then looks for tag
 * 3, so an entry without an index comes back with an empty index.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.Unsigned8;

import java.util.Optional;

public record RouterEntry(Unsigned16 networkNumber, OctetString macAddress,
                           Enumerated status, Optional<Unsigned8> performanceIndex)
        implements Encodable {

    private static final int NETWORK_NUMBER_TAG = 0;
    private static final int MAC_ADDRESS_TAG = 1;
    private static final int STATUS_TAG = 2;
    private static final int PERFORMANCE_INDEX_TAG = 3;

    /**
     * The Optional itself must be non-null; absence is expressed with Optional.empty(), as the
     * three-argument constructor does.
     */
    public RouterEntry {
        if (networkNumber == null || macAddress == null || status == null
                || performanceIndex == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    /**
     * Convenience form for entries without a performance index.
     */
    public RouterEntry(final Unsigned16 networkNumber, final OctetString macAddress,
                       final Enumerated status) {
        this(networkNumber, macAddress, status, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Field order matters: decode reads tags 0, 1 and 2 strictly in sequence with no
        // lookahead.
        networkNumber.encode(buffer, NETWORK_NUMBER_TAG);
        macAddress.encode(buffer, MAC_ADDRESS_TAG);
        status.encode(buffer, STATUS_TAG);
        performanceIndex.ifPresent(p -> p.encode(buffer, PERFORMANCE_INDEX_TAG));
    }

    public static RouterEntry decode(final DecodeBuffer buffer) {
        final Unsigned16 networkNumber = Unsigned16.decode(buffer, NETWORK_NUMBER_TAG);
        final OctetString macAddress = OctetString.decode(buffer, MAC_ADDRESS_TAG);
        final Enumerated status = Enumerated.decode(buffer, STATUS_TAG);
        Optional<Unsigned8> performanceIndex = Optional.empty();
        // The index is read only when the next tag is a primitive context tag 3. If the buffer has
        // ended or another tag follows, such as an enclosing closing tag 3, the field stays empty
        // and that tag is left for the caller.
        if (buffer.hasRemaining()) {
            final Tag tag = buffer.peekTag();
            // The primitive check keeps an opening or closing tag numbered 3 from being taken for
            // the index.
            if (tag.isContextSpecific() && tag.isPrimitive() && tag.number() == PERFORMANCE_INDEX_TAG) {
                performanceIndex = Optional.of(Unsigned8.decode(buffer, PERFORMANCE_INDEX_TAG));
            }
        }
        return new RouterEntry(networkNumber, macAddress, status, performanceIndex);
    }
}
