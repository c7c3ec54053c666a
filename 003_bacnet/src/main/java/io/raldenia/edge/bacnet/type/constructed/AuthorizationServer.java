/*
 * Encodes and decodes an authorization server entry: a required Unsigned32 under context tag 0 and
 * up to two signing keys as octet strings under context tags 1 and 2. Each key is written only
 * when present. Decode reads the required tag 0 value, then peeks before each key and takes it
 * only if the next tag is a non-closing context tag with the matching number. Key 1 is probed
 * before key 2, which matches the order encode uses. The overloads that take a tag number bracket
 * the whole entry.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;

import java.util.Optional;

/**
 * Authorization Server SEQUENCE: the auth server [0] as Unsigned32 and two
 * optional signing keys [1] and [2].
 */
public record AuthorizationServer(
        Unsigned32 authServer,
        Optional<OctetString> signingKey1,
        Optional<OctetString> signingKey2
) implements Encodable {

    private static final int AUTH_SERVER_TAG = 0;
    private static final int SIGNING_KEY1_TAG = 1;
    private static final int SIGNING_KEY2_TAG = 2;

    /**
     * Absent keys must be passed as Optional.empty(), not null.
     */
    public AuthorizationServer {
        if (authServer == null || signingKey1 == null || signingKey2 == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        authServer.encode(buffer, AUTH_SERVER_TAG);
        signingKey1.ifPresent(v -> v.encode(buffer, SIGNING_KEY1_TAG));
        signingKey2.ifPresent(v -> v.encode(buffer, SIGNING_KEY2_TAG));
    }

    public static AuthorizationServer decode(final DecodeBuffer buffer) {
        Unsigned32 authServer = Unsigned32.decode(buffer, AUTH_SERVER_TAG);
        Optional<OctetString> signingKey1 = Optional.empty();
        Optional<OctetString> signingKey2 = Optional.empty();

        // With only key 2 present, the first peek sees context tag 2 and leaves signingKey1 empty,
        // and the second peek then reads key 2.
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            // The closing check matters when the entry is decoded with decode(buffer, 1) or
            // decode(buffer, 2) and the keys are absent. The wrapper's closing tag then carries
            // the same number as a key tag and must be left for requireClosingTag.
            if (tag.isContextSpecific() && !tag.closing() && tag.number() == SIGNING_KEY1_TAG) {
                signingKey1 = Optional.of(OctetString.decode(buffer, SIGNING_KEY1_TAG));
            }
        }
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && !tag.closing() && tag.number() == SIGNING_KEY2_TAG) {
                signingKey2 = Optional.of(OctetString.decode(buffer, SIGNING_KEY2_TAG));
            }
        }
        return new AuthorizationServer(authServer, signingKey1, signingKey2);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuthorizationServer decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AuthorizationServer value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
