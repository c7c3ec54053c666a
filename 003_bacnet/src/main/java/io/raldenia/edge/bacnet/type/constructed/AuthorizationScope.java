/*
 * Encodes and decodes an authorization scope: an application-tagged bit string of standard scopes,
 * optionally followed by a list of character strings bracketed by context tag 0. The
 * single-argument constructor builds a scope with no extended list. Decode reads the bit string,
 * then checks whether an opening tag 0 follows before it reads the list. The overloads that take a
 * tag number bracket the whole scope, as AuthorizationPolicy does under tag 4.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Authorization Scope SEQUENCE.
 *
 * Holds a standard scope Bit-String and an optional
 * context-tagged (0) sequence of Character Strings.
 */
public record AuthorizationScope(
        BitString standard,
        Optional<List<CharacterString>> extended
) implements Encodable {

    private static final int EXTENDED_TAG = 0;

    public AuthorizationScope {
        if (standard == null || extended == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // Only a present list is wrapped in a read-only view; an empty Optional is kept as it is.
        if (extended.isPresent()) {
            extended = Optional.of(Collections.unmodifiableList(extended.get()));
        }
    }

    public AuthorizationScope(final BitString standard) {
        this(standard, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        standard.encode(buffer);
        // An absent list writes no bracket at all. A present but empty list writes opening and
        // closing tag 0, which decode returns as an Optional holding the decoded list.
        extended.ifPresent(values -> SequenceOf.encodeBracketed(buffer, EXTENDED_TAG, values));
    }

    public static AuthorizationScope decode(final DecodeBuffer buffer) {
        BitString standard = BitString.decode(buffer);
        Optional<List<CharacterString>> extended = Optional.empty();
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            // Requiring an opening tag keeps a closing tag 0 from being read as the list. If the
            // scope is decoded with decode(buffer, 0) and has no extended list, the next tag is
            // the wrapper's closing tag 0. That tag fails this test and is left for
            // requireClosingTag.
            if (tag.isContextSpecific() && tag.number() == EXTENDED_TAG && tag.opening()) {
                extended = Optional.of(
                        SequenceOf.decodeBracketed(buffer, EXTENDED_TAG, b -> CharacterString.decode(b)));
            }
        }
        return new AuthorizationScope(standard, extended);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuthorizationScope decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AuthorizationScope value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
