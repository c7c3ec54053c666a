/*
 * Holds an established VT session as a local session id, a remote session id and a remote address.
 * These are written as three untagged elements in that order, and read back in the same order.
 * Construction rejects any null field, so both direct creation and decode give a complete session.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * VTSession.
 *
 * <p>Defines the three elements required for an established VT session:
 * the local and remote session ids and the remote address, each encoded application-tagged in sequence.
 */
public record VtSession(
        UnsignedInteger localVtSessionId,
        UnsignedInteger remoteVtSessionId,
        Address remoteVtAddress
) implements Encodable {

    /**
     * Every field is mandatory; an IllegalArgumentException is thrown here instead of a
     * NullPointerException later during encode.
     */
    public VtSession(UnsignedInteger localVtSessionId, UnsignedInteger remoteVtSessionId, Address remoteVtAddress) {
        if (localVtSessionId == null || remoteVtSessionId == null || remoteVtAddress == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        this.localVtSessionId = localVtSessionId;
        this.remoteVtSessionId = remoteVtSessionId;
        this.remoteVtAddress = remoteVtAddress;
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        // The element order is the only thing that tells the two session ids apart, so swapping
        // these lines would silently swap local and remote on the wire.
        localVtSessionId.encode(buffer);
        remoteVtSessionId.encode(buffer);
        remoteVtAddress.encode(buffer);
    }

    /**
     * The reads must follow the encode order: local id first, then remote id, then address.
     */
    public static VtSession decode(DecodeBuffer buffer) {
        UnsignedInteger localVtSessionId = UnsignedInteger.decode(buffer);
        UnsignedInteger remoteVtSessionId = UnsignedInteger.decode(buffer);
        Address remoteVtAddress = Address.decode(buffer);
        return new VtSession(localVtSessionId, remoteVtSessionId, remoteVtAddress);
    }
}
