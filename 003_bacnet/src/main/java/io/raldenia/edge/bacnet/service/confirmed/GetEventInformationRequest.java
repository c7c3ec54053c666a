/*
 * Carries the two optional fields of a GetEventInformation request and converts them to and from
 * context-tagged elements [0] and [1]. The constructor rejects a null Optional, so encode can call
 * ifPresent directly. decode loops over peeked tags, filling whichever field each tag names, and
 * stops at the first tag it does not recognise.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * GetEventInformation-Request ::= SEQUENCE {
 *     lastReceivedObjectIdentifier   [0] BACnetObjectIdentifier OPTIONAL,
 *     notificationClass              [1] Unsigned OPTIONAL
 * }
 *
 * Both fields are optional context-tagged values.
 */
public record GetEventInformationRequest(
    Optional<ObjectIdentifier> lastReceivedObjectIdentifier,
    Optional<Integer> notificationClass
) implements Encodable {

    private static final int LAST_RECEIVED_OBJECT_IDENTIFIER_TAG = 0;
    private static final int NOTIFICATION_CLASS_TAG = 1;

    /**
     * Canonical constructor — rejects null Optional fields; callers must
     * explicitly pass {@code Optional.empty()} to indicate "not supplied".
     */
    public GetEventInformationRequest {
        if (lastReceivedObjectIdentifier == null) {
            throw new IllegalArgumentException(
                "GetEventInformationRequest lastReceivedObjectIdentifier cannot be null "
            + "(use Optional.empty())");
        }
        if (notificationClass == null) {
            throw new IllegalArgumentException(
                "GetEventInformationRequest notificationClass cannot be null "
            + "(use Optional.empty())");
        }
    }

    /**
     * Both fields are empty, so encode writes nothing for this request.
     */
    public GetEventInformationRequest() {
        this(Optional.empty(), Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        lastReceivedObjectIdentifier.ifPresent(v -> v.encode(buffer, LAST_RECEIVED_OBJECT_IDENTIFIER_TAG));
        // The Integer notification class is passed to UnsignedInteger as a plain int.
        notificationClass.ifPresent(v -> new UnsignedInteger(v.intValue()).encode(buffer, NOTIFICATION_CLASS_TAG));
    }

    public static GetEventInformationRequest decode(final DecodeBuffer buffer) {
        Optional<ObjectIdentifier> lastReceivedObjectIdentifier = Optional.empty();
        Optional<Integer> notificationClass = Optional.empty();

        // The two fields may arrive in either order. If a tag number repeats, the later value
        // wins. An empty buffer gives a request with both fields empty.
        while (buffer.hasRemaining()) {
            final var next = buffer.peekTag();
            // A tag that is not context-specific ends decoding, and that element is left
            // undecoded.
            if (!next.isContextSpecific()) break;
            if (next.number() == LAST_RECEIVED_OBJECT_IDENTIFIER_TAG) {
                lastReceivedObjectIdentifier = Optional.of(ObjectIdentifier.decode(buffer, LAST_RECEIVED_OBJECT_IDENTIFIER_TAG));
            } else if (next.number() == NOTIFICATION_CLASS_TAG) {
                // The decoded unsigned value is narrowed to int to fit the Integer field.
                notificationClass = Optional.of((int) UnsignedInteger.decode(buffer, NOTIFICATION_CLASS_TAG).value());
            } else {
                // Any other context tag number, for example a [2], stops the loop without being
                // decoded.
                break;
            }
        }

        return new GetEventInformationRequest(lastReceivedObjectIdentifier, notificationClass);
    }
}
