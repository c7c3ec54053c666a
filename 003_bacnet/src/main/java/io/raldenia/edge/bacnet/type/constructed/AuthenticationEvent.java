/*
 * Holds one authentication event as a record of four required fields and an optional text of
 * decision details, and converts it to and from context-tagged bytes. Encoding writes the fields
 * under tags 0 to 4 in order, and the details are written only when present. Decoding reads the
 * four required fields in that order, then peeks once for tag 4. The overloads that take a context
 * tag wrap the body in an opening and a closing tag with that number.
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
 * BACnet {@code BACnetAuthenticationEvent}. A bare sequence with no outer context tag
 * of its own; the context-tag overloads wrap it when nested:
 * <pre>{@code BACnetAuthenticationEvent ::= SEQUENCE {
 *     timestamp        [0] DateTime,
 *     peer             [1] BACnetAuthenticationPeer,
 *     client           [2] BACnetAuthenticationClient,
 *     decision         [3] Enumerated,
 *     decision-details [4] CharacterString OPTIONAL }}</pre>
 */
public record AuthenticationEvent(
        DateTime timestamp,
        AuthenticationPeer peer,
        AuthenticationClient client,
        Enumerated decision,
        Optional<CharacterString> decisionDetails) implements Encodable {

    /**
     * Encode and decode both use these tag numbers, so they must stay in step with the sequence
     * described above.
     */
    private static final int TIMESTAMP_TAG = 0;
    private static final int PEER_TAG = 1;
    private static final int CLIENT_TAG = 2;
    private static final int DECISION_TAG = 3;
    private static final int DECISION_DETAILS_TAG = 4;

    /**
     * Missing details must be passed as Optional.empty(); a null there throws like a null in any
     * other field.
     */
    public AuthenticationEvent {
        if (timestamp == null || peer == null || client == null || decision == null
                || decisionDetails == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    /**
     * Field order here must match the read order in decode(DecodeBuffer).
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        timestamp.encode(buffer, TIMESTAMP_TAG);
        peer.encode(buffer, PEER_TAG);
        // The client is written through AuthenticationClient's tagged overload, so its two values
        // sit between an opening tag 2 and a closing tag 2.
        client.encode(buffer, CLIENT_TAG);
        decision.encode(buffer, DECISION_TAG);
        decisionDetails.ifPresent(v -> v.encode(buffer, DECISION_DETAILS_TAG));
    }

    public static AuthenticationEvent decode(final DecodeBuffer buffer) {
        final DateTime timestamp = DateTime.decode(buffer, TIMESTAMP_TAG);
        final AuthenticationPeer peer = AuthenticationPeer.decode(buffer, PEER_TAG);
        final AuthenticationClient client = AuthenticationClient.decode(buffer, CLIENT_TAG);
        // The four required fields are read in a fixed order without any peeking.
        final Enumerated decision = Enumerated.decode(buffer, DECISION_TAG);

        Optional<CharacterString> decisionDetails = Optional.empty();
        // When the event ends at the end of the buffer, the details are treated as absent and no
        // tag is peeked.
        if (buffer.hasRemaining()) {
            final Tag tag = buffer.peekTag();
            // Closing tags are excluded so that, when this event is wrapped in context tag 4, the
            // wrapper's closing tag 4 is not read as the decision details.
            if (tag.isContextSpecific() && !tag.closing() && tag.number() == DECISION_DETAILS_TAG) {
                decisionDetails = Optional.of(CharacterString.decode(buffer, DECISION_DETAILS_TAG));
            }
        }

        // The constructor repeats its null checks. decisionDetails is never null here, because it
        // starts as Optional.empty().
        return new AuthenticationEvent(timestamp, peer, client, decision, decisionDetails);
    }

    /** Context-tag overload wrapping in an opening + closing tag (use when nested). */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /** Context-tag overload for nested decode. */
    public static AuthenticationEvent decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // The order is opening tag, then body, then closing tag. The closing-tag check confirms
        // that the body decode consumed exactly up to the matching closing tag.
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final AuthenticationEvent value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
