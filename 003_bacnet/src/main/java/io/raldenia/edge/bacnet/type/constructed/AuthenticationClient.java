package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;

/**
 * BACnet {@code BACnetAuthenticationClient}: an application-tagged BOOLEAN
 * {@code authenticated} followed by an application-tagged Unsigned32 {@code device}.
 * A bare sequence with no outer tag; the context-tag overloads wrap it when nested.
 */
public record AuthenticationClient(
        BacnetBoolean authenticated,
        Unsigned32 device) implements Encodable {

    /**
     * Both fields are required, since the sequence has no optional part.
     */
    public AuthenticationClient {
        if (authenticated == null || device == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Both values are application-tagged and are written in a fixed order. Decode reads them
        // back in the same order with no tag lookahead, so the order must not change.
        authenticated.encode(buffer);
        device.encode(buffer);
    }

    public static AuthenticationClient decode(final DecodeBuffer buffer) {
        final BacnetBoolean authenticated = BacnetBoolean.decode(buffer);
        final Unsigned32 device = Unsigned32.decode(buffer);
        return new AuthenticationClient(authenticated, device);
    }

    /** Context-tag overload wrapping in an opening + closing tag (use when nested). */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // The nested form is used when this is a field of another sequence, such as client [2] of
        // AuthenticationEvent.
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /** Context-tag overload for nested decode. */
    public static AuthenticationClient decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final AuthenticationClient value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
