/*
 * Encodes and decodes a signed access token as ten context-tagged fields, numbered 0 to 9, in
 * fixed ascending order. The audience list is written between opening and closing tags 2 through
 * SequenceOf. The not-before and not-after times are written only when present. Decoding mirrors
 * the encode order and detects the two optional times by looking at the next tag. The
 * context-number overloads bracket the whole sequence in an extra opening and closing tag.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;
import io.raldenia.edge.bacnet.type.primitive.Unsigned8;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * BACnet ACCESS-TOKEN.
 *
 * <pre>
 * ACCESS-TOKEN ::= SEQUENCE {
 *     issuer      [0] Unsigned,                        -- 32 bits
 *     issued      [1] BACnetDateTime,
 *     audience    [2] SEQUENCE OF INTEGER,             -- list
 *     not-before  [3] BACnetDateTime OPTIONAL,
 *     not-after   [4] BACnetDateTime OPTIONAL,
 *     client      [5] Unsigned,                        -- 32 bits
 *     constraint  [6] BACnetAuthorizationConstraint,
 *     scope       [7] BACnetAuthorizationScope,
 *     keyId       [8] Unsigned8,
 *     signature   [9] OCTET STRING
 * }
 * </pre>
 * Represents a signed authorization token.
 */
public record AccessToken(
        Unsigned32 issuer,
        DateTime issued,
        List<SignedInteger> audience,
        Optional<DateTime> notBefore,
        Optional<DateTime> notAfter,
        Unsigned32 client,
        AuthorizationConstraint constraint,
        AuthorizationScope scope,
        Unsigned8 keyId,
        OctetString signature) implements Encodable {

    private static final int ISSUER_TAG = 0;
    private static final int ISSUED_TAG = 1;
    private static final int AUDIENCE_TAG = 2;
    private static final int NOT_BEFORE_TAG = 3;
    private static final int NOT_AFTER_TAG = 4;
    private static final int CLIENT_TAG = 5;
    private static final int CONSTRAINT_TAG = 6;
    private static final int SCOPE_TAG = 7;
    private static final int KEY_ID_TAG = 8;
    private static final int SIGNATURE_TAG = 9;

    public AccessToken {
        if (issuer == null || issued == null || audience == null
                || notBefore == null || notAfter == null
                || client == null || constraint == null || scope == null
                || keyId == null || signature == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // The list is wrapped in an unmodifiable view, so it cannot be changed through the
        // audience accessor; the view still reflects later changes to the list the caller passed
        // in.
        audience = Collections.unmodifiableList(audience);
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        issuer.encode(buffer, ISSUER_TAG);
        issued.encode(buffer, ISSUED_TAG);
        SequenceOf.encodeBracketed(buffer, AUDIENCE_TAG, audience);
        notBefore.ifPresent(v -> v.encode(buffer, NOT_BEFORE_TAG));
        notAfter.ifPresent(v -> v.encode(buffer, NOT_AFTER_TAG));
        client.encode(buffer, CLIENT_TAG);
        constraint.encode(buffer, CONSTRAINT_TAG);
        scope.encode(buffer, SCOPE_TAG);
        keyId.encode(buffer, KEY_ID_TAG);
        signature.encode(buffer, SIGNATURE_TAG);
    }

    public static AccessToken decode(DecodeBuffer buffer) {
        Unsigned32 issuer = Unsigned32.decode(buffer, ISSUER_TAG);
        DateTime issued = DateTime.decode(buffer, ISSUED_TAG);
        // The elements sit between opening and closing tag 2 and are read back with
        // SignedInteger.decode, the application-tagged form, matching how encode writes them.
        List<SignedInteger> audience = SequenceOf.decodeBracketed(buffer, AUDIENCE_TAG,
                b -> SignedInteger.decode(b));

        Optional<DateTime> notBefore = Optional.empty();
        Optional<DateTime> notAfter = Optional.empty();

        // Each optional time is present only if the next tag is an opening or primitive context
        // tag with its number; if only not-after is present, this first check sees tag 4, leaves
        // notBefore empty, and the second check reads it.
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && !tag.closing() && tag.number() == NOT_BEFORE_TAG) {
                notBefore = Optional.of(DateTime.decode(buffer, NOT_BEFORE_TAG));
            }
        }
        // Checked after notBefore because the encoder writes tag 3 before tag 4; a buffer that
        // ends here leaves both empty, and the client decode below meets the end.
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && !tag.closing() && tag.number() == NOT_AFTER_TAG) {
                notAfter = Optional.of(DateTime.decode(buffer, NOT_AFTER_TAG));
            }
        }

        // From here on every field is mandatory and is read in tag order 5 to 9, matching encode.
        Unsigned32 client = Unsigned32.decode(buffer, CLIENT_TAG);
        AuthorizationConstraint constraint = AuthorizationConstraint.decode(buffer, CONSTRAINT_TAG);
        AuthorizationScope scope = AuthorizationScope.decode(buffer, SCOPE_TAG);
        Unsigned8 keyId = Unsigned8.decode(buffer, KEY_ID_TAG);
        OctetString signature = OctetString.decode(buffer, SIGNATURE_TAG);

        return new AccessToken(issuer, issued, audience, notBefore, notAfter,
                client, constraint, scope, keyId, signature);
    }

    /**
     * Wraps the same ten fields in an opening and closing tag with the caller's context number,
     * for when the token is itself a field of a larger sequence.
     */
    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AccessToken decode(DecodeBuffer buffer, int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
