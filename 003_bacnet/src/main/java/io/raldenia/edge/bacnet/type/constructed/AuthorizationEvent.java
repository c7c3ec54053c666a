/*
 * Encodes and decodes an authorization event. The timestamp [0], address [1] and decision [4] are
 * always written, while client [2], token [3] and decision details [5] are written only when
 * present. Absence is shown by omission, so decode peeks at the next tag before each optional
 * field. It reads the field only if that tag is context-specific and carries the expected number.
 * The overloads that take a tag number bracket the whole event in the caller's tag.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Optional;

/**
 * Authorization Event SEQUENCE: timestamp [0], peer address [1], optional
 * client [2], optional access token [3], decision [4] and optional decision
 * details [5].
 */
public record AuthorizationEvent(
        DateTime timestamp,
        Address address,
        Optional<AuthenticationClient> client,
        Optional<AccessToken> token,
        Enumerated decision,
        Optional<CharacterString> decisionDetails
) implements Encodable {

    private static final int TIMESTAMP_TAG = 0;
    private static final int ADDRESS_TAG = 1;
    private static final int CLIENT_TAG = 2;
    private static final int TOKEN_TAG = 3;
    private static final int DECISION_TAG = 4;
    private static final int DECISION_DETAILS_TAG = 5;

    /**
     * The Optional fields must themselves be non-null; an absent value is passed as
     * Optional.empty().
     */
    public AuthorizationEvent {
        if (timestamp == null || address == null || client == null || token == null
                || decision == null || decisionDetails == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        timestamp.encode(buffer, TIMESTAMP_TAG);
        address.encode(buffer, ADDRESS_TAG);
        // An empty Optional writes nothing, so the output holds no trace of the field, not even
        // its tag.
        client.ifPresent(v -> v.encode(buffer, CLIENT_TAG));
        token.ifPresent(v -> v.encode(buffer, TOKEN_TAG));
        decision.encode(buffer, DECISION_TAG);
        decisionDetails.ifPresent(v -> v.encode(buffer, DECISION_DETAILS_TAG));
    }

    public static AuthorizationEvent decode(final DecodeBuffer buffer) {
        DateTime timestamp = DateTime.decode(buffer, TIMESTAMP_TAG);
        Address address = Address.decode(buffer, ADDRESS_TAG);
        Optional<AuthenticationClient> client = Optional.empty();
        // The hasRemaining guard keeps peekTag from being called on an exhausted buffer when the
        // event is the last data in it.
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            // If the next tag is, for example, context tag 4, the client is taken as absent and
            // the bytes are left for the token check and then the decision.
            if (tag.isContextSpecific() && tag.number() == CLIENT_TAG) {
                client = Optional.of(AuthenticationClient.decode(buffer, CLIENT_TAG));
            }
        }
        Optional<AccessToken> token = Optional.empty();
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && tag.number() == TOKEN_TAG) {
                token = Optional.of(AccessToken.decode(buffer, TOKEN_TAG));
            }
        }
        Enumerated decision = Enumerated.decode(buffer, DECISION_TAG);
        Optional<CharacterString> decisionDetails = Optional.empty();
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            // The closing check matters when the event is decoded with decode(buffer, 5) and has
            // no details. In that case the next tag is the wrapper's closing tag 5, which has the
            // same number but must be left for requireClosingTag.
            if (tag.isContextSpecific() && !tag.closing() && tag.number() == DECISION_DETAILS_TAG) {
                decisionDetails = Optional.of(CharacterString.decode(buffer, DECISION_DETAILS_TAG));
            }
        }
        return new AuthorizationEvent(timestamp, address, client, token, decision, decisionDetails);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuthorizationEvent decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AuthorizationEvent value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
