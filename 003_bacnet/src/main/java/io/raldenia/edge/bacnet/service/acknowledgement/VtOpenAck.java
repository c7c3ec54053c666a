/*
 * Wraps the session identifier returned by a VT-Open acknowledgement, encoded as a single
 * UnsignedInteger with no context tag. encode and decode both use the UnsignedInteger overloads
 * that take no tag number.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * VT-Open-ACK.
 *
 * <pre>
 * VT-Open-Ack ::= SEQUENCE {
 *     remoteVTSessionIdentifier Unsigned
 * }
 * </pre>
 *
 * @param remoteVTSessionIdentifier  Assigned VT session identifier
 */
public record VtOpenAck(
        UnsignedInteger remoteVTSessionIdentifier
) implements Encodable {

    public VtOpenAck {
        if (remoteVTSessionIdentifier == null) {
            throw new IllegalArgumentException("VtOpenAck remoteVTSessionIdentifier cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // This uses the overload without a tag number, unlike the other acknowledgements; decode
        // must use the matching overload to read it back.
        remoteVTSessionIdentifier.encode(buffer);
    }

    public static VtOpenAck decode(final DecodeBuffer buffer) {
        final UnsignedInteger remoteVTSessionIdentifier = UnsignedInteger.decode(buffer);
        return new VtOpenAck(remoteVTSessionIdentifier);
    }
}
