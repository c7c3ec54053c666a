/*
 * Holds an authorization status as a required posture plus seven optional parts, and converts it
 * to and from context-tagged encoding. encode writes the posture under tag 0 and then each present
 * part in tag order 1 to 7, with the four event lists bracketed through SequenceOf. decode reads
 * the posture first, then takes optional parts by peeking each tag until it meets a non-context
 * tag, a closing tag or the end of the buffer. The tagged overloads wrap this same field sequence
 * in an opening and closing tag of a number the caller chooses.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * {@code AuthorizationStatus}: a posture plus optional error and authentication/authorization event lists.
 */
public record AuthorizationStatus(
        Enumerated posture,
        Optional<BacnetError> error,
        Optional<ObjectPropertyReference> errorSource,
        Optional<CharacterString> errorDetails,
        Optional<List<AuthenticationEvent>> authenticationSuccess,
        Optional<List<AuthenticationEvent>> authenticationFailure,
        Optional<List<AuthorizationEvent>> authorizationSuccess,
        Optional<List<AuthorizationEvent>> authorizationFailure
) implements Encodable {

    /**
     * Context tag numbers for each field; encode and decode both read them, so changing one
     * changes the wire format in both directions.
     */
    private static final int POSTURE_TAG = 0;
    private static final int ERROR_TAG = 1;
    private static final int ERROR_SOURCE_TAG = 2;
    private static final int ERROR_DETAILS_TAG = 3;
    private static final int AUTHENTICATION_SUCCESS_TAG = 4;
    private static final int AUTHENTICATION_FAILURE_TAG = 5;
    private static final int AUTHORIZATION_SUCCESS_TAG = 6;
    private static final int AUTHORIZATION_FAILURE_TAG = 7;

    /**
     * Compact constructor: rejects null for every component, so an absent part must be
     * Optional.empty(), and wraps each present list in a read-only view so callers cannot change a
     * list through the record's accessors.
     */
    public AuthorizationStatus {
        if (posture == null
                || error == null
                || errorSource == null
                || errorDetails == null
                || authenticationSuccess == null
                || authenticationFailure == null
                || authorizationSuccess == null
                || authorizationFailure == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        authenticationSuccess = authenticationSuccess.map(Collections::unmodifiableList);
        authenticationFailure = authenticationFailure.map(Collections::unmodifiableList);
        authorizationSuccess = authorizationSuccess.map(Collections::unmodifiableList);
        authorizationFailure = authorizationFailure.map(Collections::unmodifiableList);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The posture is written unconditionally and first because decode reads it before looking
        // for any optional field.
        posture.encode(buffer, POSTURE_TAG);
        // Absent parts write nothing, so a status with only a posture encodes as just the tag 0
        // value.
        error.ifPresent(v -> v.encode(buffer, ERROR_TAG));
        errorSource.ifPresent(v -> v.encode(buffer, ERROR_SOURCE_TAG));
        errorDetails.ifPresent(v -> v.encode(buffer, ERROR_DETAILS_TAG));
        authenticationSuccess.ifPresent(v -> SequenceOf.encodeBracketed(buffer, AUTHENTICATION_SUCCESS_TAG, v));
        authenticationFailure.ifPresent(v -> SequenceOf.encodeBracketed(buffer, AUTHENTICATION_FAILURE_TAG, v));
        authorizationSuccess.ifPresent(v -> SequenceOf.encodeBracketed(buffer, AUTHORIZATION_SUCCESS_TAG, v));
        authorizationFailure.ifPresent(v -> SequenceOf.encodeBracketed(buffer, AUTHORIZATION_FAILURE_TAG, v));
    }

    /**
     * Decode a field sequence until an enclosing close tag or end of buffer.
     */
    public static AuthorizationStatus decode(final DecodeBuffer buffer) {
        // The posture must come first on the wire; after it, the optional parts are taken in
        // whatever order they appear.
        var posture = Enumerated.decode(buffer, POSTURE_TAG);
        var error = Optional.<BacnetError>empty();
        var errorSource = Optional.<ObjectPropertyReference>empty();
        var errorDetails = Optional.<CharacterString>empty();
        var authenticationSuccess = Optional.<List<AuthenticationEvent>>empty();
        var authenticationFailure = Optional.<List<AuthenticationEvent>>empty();
        var authorizationSuccess = Optional.<List<AuthorizationEvent>>empty();
        var authorizationFailure = Optional.<List<AuthorizationEvent>>empty();
        // Each pass consumes one optional field; order is not checked, and a repeated tag simply
        // replaces the value read earlier.
        while (buffer.hasRemaining()) {
            var tag = buffer.peekTag();
            // Stopping at a closing tag leaves it unread so the tagged decode overload can consume
            // it; stopping at an application tag leaves that value for the caller.
            if (!tag.isContextSpecific() || tag.closing()) {
                break;
            }
            switch (tag.number()) {
                case ERROR_TAG -> error = Optional.of(BacnetError.decode(buffer, ERROR_TAG));
                case ERROR_SOURCE_TAG -> errorSource = Optional.of(ObjectPropertyReference.decode(buffer, ERROR_SOURCE_TAG));
                case ERROR_DETAILS_TAG -> errorDetails = Optional.of(CharacterString.decode(buffer, ERROR_DETAILS_TAG));
                case AUTHENTICATION_SUCCESS_TAG -> authenticationSuccess = Optional.of(
                        SequenceOf.decodeBracketed(buffer, AUTHENTICATION_SUCCESS_TAG, b -> AuthenticationEvent.decode(b)));
                case AUTHENTICATION_FAILURE_TAG -> authenticationFailure = Optional.of(
                        SequenceOf.decodeBracketed(buffer, AUTHENTICATION_FAILURE_TAG, b -> AuthenticationEvent.decode(b)));
                case AUTHORIZATION_SUCCESS_TAG -> authorizationSuccess = Optional.of(
                        SequenceOf.decodeBracketed(buffer, AUTHORIZATION_SUCCESS_TAG, b -> AuthorizationEvent.decode(b)));
                case AUTHORIZATION_FAILURE_TAG -> authorizationFailure = Optional.of(
                        SequenceOf.decodeBracketed(buffer, AUTHORIZATION_FAILURE_TAG, b -> AuthorizationEvent.decode(b)));
                // Any other context number aborts decoding, including a second tag 0 for the
                // posture; for example, context tag 9 raises this exception.
                default -> throw new RuntimeException("Unexpected tag in AuthorizationStatus: " + tag);
            }
        }
        // Goes through the canonical constructor, so decoded lists also end up as read-only views.
        return new AuthorizationStatus(
                posture,
                error,
                errorSource,
                errorDetails,
                authenticationSuccess,
                authenticationFailure,
                authorizationSuccess,
                authorizationFailure
        );
    }

    /**
     * Writes opening tag N, the field sequence, then closing tag N, mirroring decode(buffer, N).
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * The inner decode breaks out of its loop at the closing tag without reading it, so
     * requireClosingTag can then check it against the same number.
     */
    public static AuthorizationStatus decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
