/*
 * Encodes and decodes an authorization scope description as two application-tagged character
 * strings, name then description, with no context tags. Position alone separates the two fields of
 * the same type, so encode and decode must keep one order. The overloads that take a tag number
 * bracket the pair with an opening and a closing tag of that number, for use inside a larger
 * constructed value.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;

/**
 * Authorization Scope Description SEQUENCE: name and description, encoded in
 * that order without context tags.
 */
public record AuthorizationScopeDescription(
        CharacterString name,
        CharacterString description
) implements Encodable {

    public AuthorizationScopeDescription {
        if (name == null || description == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        name.encode(buffer);
        description.encode(buffer);
    }

    /**
     * Reading these in reverse order would silently swap the name and the description rather than
     * fail.
     */
    public static AuthorizationScopeDescription decode(final DecodeBuffer buffer) {
        CharacterString name = CharacterString.decode(buffer);
        CharacterString description = CharacterString.decode(buffer);
        return new AuthorizationScopeDescription(name, description);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Requires the caller's opening tag, decodes both strings, then requires the matching closing
     * tag.
     */
    public static AuthorizationScopeDescription decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AuthorizationScopeDescription value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
