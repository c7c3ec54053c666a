/*
 * Wraps the response to an authentication request as a choice that has a single alternative. The
 * outer record passes encoding and decoding to SubServiceResponse. The alternative is selected by
 * tag: opening tag 0 means a TokenResponse, whose AccessToken sits between opening and closing tag
 * 0.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.AccessToken;

/**
 * AuthRequest-ACK ::= SEQUENCE {
 *    -- CHOICE (for future compatibility) of
 *    token-response  [0] SEQUENCE {
 *    access-token    AccessToken } }
 *    -- other alternative from below if ever needed
 */
public record AuthRequestAck(AuthRequestAck.SubServiceResponse subServiceResponse) implements Encodable {
    public AuthRequestAck {
        if (subServiceResponse == null) {
            throw new IllegalArgumentException("AuthRequestAck subServiceResponse cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        subServiceResponse.encode(buffer);
    }

    public static AuthRequestAck decode(final DecodeBuffer buffer) {
        return new AuthRequestAck(SubServiceResponse.decode(buffer));
    }

    /**
     * Being sealed, the interface allows only TokenResponse. A new alternative needs an entry in
     * the permits list and a branch in decode.
     */
    public sealed interface SubServiceResponse extends Encodable permits TokenResponse {
        int TOKEN_RESPONSE_TAG = 0;

        static SubServiceResponse decode(final DecodeBuffer buffer) {
            Tag tag = buffer.peekTag();

            // Both conditions must hold: the tag must be an opening tag and its number must be 0.
            // Any other tag falls through to the BacnetParseException, and since the tag was only
            // peeked, nothing is consumed.
            if (tag.opening() && tag.number() == TOKEN_RESPONSE_TAG) {
                buffer.readTag();
                var token = AccessToken.decode(buffer);
                // Consumes the closing tag that follows the token.
                buffer.readTag();
                return new TokenResponse(token);
            }

            throw new BacnetParseException("Unexpected tag for AuthRequest sub-service response CHOICE: " + tag);
        }
    }

    public record TokenResponse(AccessToken accessToken) implements SubServiceResponse {
        /**
         * Aliases the interface constant, so encode and decode use the same tag number.
         */
        private static final int TOKEN_RESPONSE_TAG = SubServiceResponse.TOKEN_RESPONSE_TAG;

        public TokenResponse {
            if (accessToken == null) {
                throw new IllegalArgumentException("TokenResponse accessToken cannot be null");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(TOKEN_RESPONSE_TAG);
            accessToken.encode(buffer);
            buffer.writeClosingTag(TOKEN_RESPONSE_TAG);
        }
    }

}
