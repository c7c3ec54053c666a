package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * VT-Data-Request.
 *
 * <pre>
 * VT-Data-Request ::= SEQUENCE {
 *   vtSessionIdentifier   Unsigned,
 *   vtNewData             OCTET STRING,
 *   vtDataFlag            Unsigned
 * }
 * </pre>
 */
public record VtDataRequest(UnsignedInteger vtSessionIdentifier,
                            OctetString vtNewData,
                            UnsignedInteger vtDataFlag) implements Encodable {

    /**
     * Canonical constructor.
     *
     * @param vtSessionIdentifier the VT session identifier
     * @param vtNewData           the application data being transmitted
     * @param vtDataFlag          the VT data flag
     * @throws IllegalArgumentException if any field is null
     */
    public VtDataRequest {
        // All three fields are required, since the encoding has no way to mark a field as absent.
        if (vtSessionIdentifier == null) {
            throw new IllegalArgumentException("VtDataRequest vtSessionIdentifier cannot be null");
        }
        if (vtNewData == null) {
            throw new IllegalArgumentException("VtDataRequest vtNewData cannot be null");
        }
        if (vtDataFlag == null) {
            throw new IllegalArgumentException("VtDataRequest vtDataFlag cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // There are no context tags, so the fields are told apart only by position. This order
        // must match decode.
        vtSessionIdentifier.encode(buffer);
        vtNewData.encode(buffer);
        vtDataFlag.encode(buffer);
    }

    /**
     * Decodes a {@link VtDataRequest} from the supplied buffer.
     *
     * @param buffer the buffer to decode from
     * @return the decoded request
     */
    public static VtDataRequest decode(final DecodeBuffer buffer) {
        // Read in the same fixed order as encode. Type mismatches are left to the individual
        // decoders.
        final UnsignedInteger vtSessionIdentifier = UnsignedInteger.decode(buffer);
        final OctetString vtNewData = OctetString.decode(buffer);
        final UnsignedInteger vtDataFlag = UnsignedInteger.decode(buffer);
        return new VtDataRequest(vtSessionIdentifier, vtNewData, vtDataFlag);
    }
}
