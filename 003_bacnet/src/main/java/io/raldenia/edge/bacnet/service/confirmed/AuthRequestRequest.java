package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.AuthorizationScope;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;

import java.util.ArrayList;
import java.util.List;

/**
 * AuthRequestRequest — body for the AuthRequest service.
 *
 * <pre>
 * AuthRequest-Request ::= SEQUENCE {
 *     sub-service  CHOICE {
 *         token-request  [0] SEQUENCE {
 *                 client        [0] Unsigned32,
 *                 audience      [1] SEQUENCE OF INTEGER,
 *                 scope         [2] Scope
 *             }
 *     }
 * }
 * </pre>
 *
 * <p>The AuthRequest envelope is a SEQUENCE containing a CHOICE for the sub-service. The
 * {@link SubService} sealed interface models the CHOICE; {@link TokenRequest} is its only
 * permitted member.
 *
 * @param subService the sub-service CHOICE (only {@link TokenRequest} is supported)
 */
public record AuthRequestRequest(SubService subService) implements Encodable {

    /**
     * Every encode and decode passes through the sub-service, so it must be present.
     */
    public AuthRequestRequest {
        if (subService == null) {
            throw new IllegalArgumentException("AuthRequestRequest subService cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The sub-service writes its own enclosing opening and closing tag [0]. No tag is added
        // here.
        subService.encode(buffer);
    }

    public static AuthRequestRequest decode(final DecodeBuffer buffer) {
        return new AuthRequestRequest(SubService.decode(buffer));
    }

    /**
     * The AuthRequest sub-service CHOICE. Only {@link TokenRequest} is supported; any other
     * tag fails decoding.
     */
    public sealed interface SubService extends Encodable
            permits TokenRequest {

        /** Context tag opening the token-request CHOICE arm. */
        int TOKEN_REQUEST_TAG = 0;

        /**
         * Decodes the sub-service CHOICE. Peeks the opening context tag and dispatches to the
         * concrete sub-service record, consuming the surrounding opening and closing tags.
         *
         * @param buffer decode buffer positioned at the CHOICE opening tag
         * @return the decoded sub-service (always a {@link TokenRequest})
         */
        static SubService decode(final DecodeBuffer buffer) {
            // The tag is peeked first so that it can be checked before anything is consumed.
            final Tag tag = buffer.peekTag();
            // Only an opening tag numbered 0 is accepted. Any other tag, including a primitive
            // [0], throws BacnetParseException.
            if (tag.opening() && tag.number() == TOKEN_REQUEST_TAG) {
                // This consumes the opening [0], which TokenRequest.encode writes itself.
                // TokenRequest.decode therefore starts at the client tag.
                buffer.readTag();
                final TokenRequest request = TokenRequest.decode(buffer);
                // This consumes the closing [0] that ends the token-request arm. Its number is not
                // compared.
                buffer.readTag();
                return request;
            }
            throw new BacnetParseException("Unexpected tag for AuthRequest sub-service CHOICE: " + tag);
        }
    }

    /**
     * Token request — the listed audiences and requested scope.
     *
     * @param client   [0] the requesting client
     * @param audience [1] the audience entries, encoded between opening and closing tag [1]
     * @param scope    [2] the requested operation scope
     */
    public record TokenRequest(
            Unsigned32 client,
            List<SignedInteger> audience,
            AuthorizationScope scope) implements SubService {

        /** Context tag for {@link #client}. */
        private static final int CLIENT_TAG = 0;
        /** Context tag for {@link #audience}. */
        private static final int AUDIENCE_TAG = 1;
        /** Context tag for {@link #scope}. */
        private static final int SCOPE_TAG = 2;

        /** Compact constructor enforcing field presence. */
        public TokenRequest {
            if (client == null) {
                throw new IllegalArgumentException("TokenRequest client cannot be null");
            }
            if (audience == null) {
                throw new IllegalArgumentException("TokenRequest audience cannot be null");
            }
            if (scope == null) {
                throw new IllegalArgumentException("TokenRequest scope cannot be null");
            }
            // List.copyOf gives an unmodifiable list and throws on null elements, so every
            // audience entry can be encoded.
            audience = List.copyOf(audience);
        }

        /** Returns a defensively-copied view of the audience list. */
        public List<SignedInteger> audience() {
            return List.copyOf(audience);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // Opening tag of the token-request CHOICE arm.
            buffer.writeOpeningTag(TOKEN_REQUEST_TAG);

            // Encode order is client [0], audience [1], scope [2]. TokenRequest.decode reads in
            // the same order.
            client.encode(buffer, CLIENT_TAG);

            // [1] SEQUENCE OF INTEGER -> opening tag [1], elements, closing tag [1].
            buffer.writeOpeningTag(AUDIENCE_TAG);
            for (final SignedInteger member : audience) {
                member.encode(buffer);    // each preceded by its own INTEGER app tag
            }
            buffer.writeClosingTag(AUDIENCE_TAG);

            scope.encode(buffer, SCOPE_TAG);

            buffer.writeClosingTag(TOKEN_REQUEST_TAG);
        }

        /**
         * This expects the buffer to be just past the opening [0], which SubService.decode
         * consumes. Decode is not symmetric with encode, which writes that tag itself.
         */
        public static TokenRequest decode(final DecodeBuffer buffer) {
            final Unsigned32 client = Unsigned32.decode(buffer, CLIENT_TAG);

            final List<SignedInteger> audience = new ArrayList<>();
            // This consumes the opening tag [1] without checking its number.
            buffer.readTag();    // opening tag [1]
            // Elements are primitive INTEGERs, so the first closing tag seen is [1]. An empty
            // audience yields opening [1] followed directly by closing [1].
            while (!buffer.peekTag().closing()) {
                audience.add(SignedInteger.decode(buffer));
            }
            buffer.readTag();    // closing tag [1]

            final AuthorizationScope scope = AuthorizationScope.decode(buffer, SCOPE_TAG);

            return new TokenRequest(client, audience, scope);
        }
    }
}
