/*
 * Encodes and decodes an authorization policy. It holds optional validity bounds not-before [0]
 * and not-after [1], then a client list bracketed by tag 2 that holds application-tagged
 * Unsigned32 values. After that come a constraint [3] and a scope [4], each bracketed by its own
 * tag. Decode probes for each optional date by peeking, then reads the mandatory parts in a fixed
 * order through SequenceOf, AuthorizationConstraint and AuthorizationScope. The overloads that
 * take a tag number add an outer bracket.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Authorization Policy SEQUENCE: optional not-before [0] and not-after [1]
 * times, a bracketed list of clients [2], the constraint [3] and the scope [4].
 */
public record AuthorizationPolicy(
        Optional<DateTime> notBefore,
        Optional<DateTime> notAfter,
        List<Unsigned32> clients,
        AuthorizationConstraint constraint,
        AuthorizationScope scope
) implements Encodable {

    private static final int NOT_BEFORE_TAG = 0;
    private static final int NOT_AFTER_TAG = 1;
    private static final int CLIENTS_TAG = 2;
    private static final int CONSTRAINT_TAG = 3;
    private static final int SCOPE_TAG = 4;

    public AuthorizationPolicy {
        if (notBefore == null || notAfter == null || clients == null || constraint == null || scope == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // Collections.unmodifiableList returns a read-only view of the supplied list rather than a
        // copy of it.
        clients = Collections.unmodifiableList(clients);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Absent dates write nothing; when both are absent, the output starts directly with the
        // opening tag 2 of the client list.
        notBefore.ifPresent(v -> v.encode(buffer, NOT_BEFORE_TAG));
        notAfter.ifPresent(v -> v.encode(buffer, NOT_AFTER_TAG));
        SequenceOf.encodeBracketed(buffer, CLIENTS_TAG, clients);
        constraint.encode(buffer, CONSTRAINT_TAG);
        scope.encode(buffer, SCOPE_TAG);
    }

    public static AuthorizationPolicy decode(final DecodeBuffer buffer) {
        Optional<DateTime> notBefore = Optional.empty();
        Optional<DateTime> notAfter = Optional.empty();

        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            // If the first tag is the opening tag 2 of the client list, neither date check
            // matches, both stay empty, and decoding moves straight on to the clients.
            if (tag.isContextSpecific() && !tag.closing() && tag.number() == NOT_BEFORE_TAG) {
                notBefore = Optional.of(DateTime.decode(buffer, NOT_BEFORE_TAG));
            }
        }
        if (buffer.hasRemaining()) {
            Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && !tag.closing() && tag.number() == NOT_AFTER_TAG) {
                notAfter = Optional.of(DateTime.decode(buffer, NOT_AFTER_TAG));
            }
        }

        // Unlike the dates, the client list is read without peeking, because encode writes its
        // bracket even when the list is empty.
        List<Unsigned32> clients = SequenceOf.decodeBracketed(buffer, CLIENTS_TAG, b -> Unsigned32.decode(b));
        AuthorizationConstraint constraint = AuthorizationConstraint.decode(buffer, CONSTRAINT_TAG);
        AuthorizationScope scope = AuthorizationScope.decode(buffer, SCOPE_TAG);
        return new AuthorizationPolicy(notBefore, notAfter, clients, constraint, scope);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuthorizationPolicy decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AuthorizationPolicy value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
