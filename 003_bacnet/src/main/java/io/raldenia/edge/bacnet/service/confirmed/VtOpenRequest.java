package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.VtClass;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * VT-Open-Request.
 *
 * <pre>
 * VT-Open-Request ::= SEQUENCE {
 *   vtClass               ENUMERATED,
 *   localVTSessionId      Unsigned
 * }
 * </pre>
 */
public record VtOpenRequest(VtClass vtClass,
                            UnsignedInteger localVTSessionIdentifier) implements Encodable {

    /**
     * Canonical constructor.
     *
     * @param vtClass                   the virtual terminal class
     * @param localVTSessionIdentifier  the local session identifier
     * @throws IllegalArgumentException if any field is null
     */
    public VtOpenRequest {
        // Both fields are required; the encoding carries no way to mark one as absent.
        if (vtClass == null) {
            throw new IllegalArgumentException("VtOpenRequest vtClass cannot be null");
        }
        if (localVTSessionIdentifier == null) {
            throw new IllegalArgumentException("VtOpenRequest localVTSessionIdentifier cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // There are no context tags, so the class and the session identifier are distinguished
        // only by position. Encode and decode must keep this order.
        vtClass.encode(buffer);
        localVTSessionIdentifier.encode(buffer);
    }

    /**
     * Decodes a {@link VtOpenRequest} from the supplied buffer.
     *
     * @param buffer the buffer to decode from
     * @return the decoded request
     */
    public static VtOpenRequest decode(final DecodeBuffer buffer) {
        // Same order as encode: class first, then the local session identifier.
        final VtClass vtClass = VtClass.decode(buffer);
        final UnsignedInteger localVTSessionIdentifier = UnsignedInteger.decode(buffer);
        return new VtOpenRequest(vtClass, localVTSessionIdentifier);
    }
}
