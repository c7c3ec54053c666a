/*
 * Encodes and decodes an authorization constraint as two application-tagged enumerated values,
 * origin then authentication, with no context tags to tell them apart. Because both fields share
 * one type, only their position distinguishes them, so encode and decode must keep the same order.
 * The overloads that take a tag number bracket the pair with an opening and a closing tag of that
 * number. AuthorizationPolicy uses this to embed the constraint under tag 3.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

/**
 * Authorization Constraint SEQUENCE: origin and authentication enumerations,
 * encoded in that order without context tags.
 */
public record AuthorizationConstraint(
        Enumerated origin,
        Enumerated authentication
) implements Encodable {

    public AuthorizationConstraint {
        if (origin == null || authentication == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        origin.encode(buffer);
        authentication.encode(buffer);
    }

    /**
     * Swapping these two reads would still decode without error, but it would exchange origin and
     * authentication.
     */
    public static AuthorizationConstraint decode(final DecodeBuffer buffer) {
        Enumerated origin = Enumerated.decode(buffer);
        Enumerated authentication = Enumerated.decode(buffer);
        return new AuthorizationConstraint(origin, authentication);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuthorizationConstraint decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AuthorizationConstraint value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
