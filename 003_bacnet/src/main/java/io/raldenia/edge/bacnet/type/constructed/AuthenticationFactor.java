package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet {@code BACnetAuthenticationFactor}. A bare sequence with no outer tag; the
 * context-tag overloads wrap it when nested:
 * <pre>{@code BACnetAuthenticationFactor ::= SEQUENCE {
 *     format-type  [0] Enumerated,
 *     format-class [1] Unsigned,
 *     value        [2] OCTET STRING }}</pre>
 *
 * <p>The {@code value} bytes are carried as-is and never interpreted.
 */
public record AuthenticationFactor(
        Enumerated formatType,
        UnsignedInteger formatClass,
        OctetString value) implements Encodable {

    private static final int FORMAT_TYPE_TAG = 0;
    private static final int FORMAT_CLASS_TAG = 1;
    private static final int VALUE_TAG = 2;

    /**
     * All three fields are required, so decode needs no lookahead.
     */
    public AuthenticationFactor {
        if (formatType == null || formatClass == null || value == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The fields are written in tag order 0, 1, 2. Decode expects exactly this order.
        formatType.encode(buffer, FORMAT_TYPE_TAG);
        formatClass.encode(buffer, FORMAT_CLASS_TAG);
        value.encode(buffer, VALUE_TAG);
    }

    /**
     * Each field is required, so a missing tag fails inside the element decoder rather than
     * yielding a default.
     */
    public static AuthenticationFactor decode(final DecodeBuffer buffer) {
        final Enumerated formatType = Enumerated.decode(buffer, FORMAT_TYPE_TAG);
        final UnsignedInteger formatClass = UnsignedInteger.decode(buffer, FORMAT_CLASS_TAG);
        final OctetString value = OctetString.decode(buffer, VALUE_TAG);
        return new AuthenticationFactor(formatType, formatClass, value);
    }

    /** Context-tag overload wrapping in an opening + closing tag (use when nested). */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /** Context-tag overload for nested decode. */
    public static AuthenticationFactor decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final AuthenticationFactor value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
