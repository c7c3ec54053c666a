package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.AuthenticationFactorType;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;

import java.util.Optional;

/**
 * BACnet {@code BACnetAuthenticationFactorFormat}. A bare sequence with no outer tag;
 * the context-tag overloads wrap it when nested:
 * <pre>{@code BACnetAuthenticationFactorFormat ::= SEQUENCE {
 *     format-type   [0] BACnetAuthenticationFactorType,
 *     vendor-id     [1] Unsigned16 OPTIONAL,
 *     vendor-format [2] Unsigned16 OPTIONAL }}</pre>
 *
 * <p>Any combination of present optional fields is accepted; no cross-field rule is
 * checked here.
 */
public record AuthenticationFactorFormat(
        /** {@code [0]} the factor type (required). */
        AuthenticationFactorType formatType,
        /** {@code [1]} vendor id (optional). */
        Optional<Unsigned16> vendorId,
        /** {@code [2]} vendor format (optional). */
        Optional<Unsigned16> vendorFormat) implements Encodable {

    private static final int FORMAT_TYPE_TAG = 0;
    private static final int VENDOR_ID_TAG = 1;
    private static final int VENDOR_FORMAT_TAG = 2;

    /**
     * The vendor fields must be Optional, empty when absent, never null.
     */
    public AuthenticationFactorFormat {
        if (formatType == null || vendorId == null || vendorFormat == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    /** Creates a format with the given type and no vendor fields. */
    public AuthenticationFactorFormat(final AuthenticationFactorType formatType) {
        // A format built this way encodes only its [0] field.
        this(formatType, Optional.empty(), Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        formatType.encode(buffer, FORMAT_TYPE_TAG);
        // Each optional field is written only when present. vendor-format may be written without
        // vendor-id.
        vendorId.ifPresent(v -> v.encode(buffer, VENDOR_ID_TAG));
        vendorFormat.ifPresent(v -> v.encode(buffer, VENDOR_FORMAT_TAG));
    }

    /** Context-tag overload wrapping in an opening + closing tag (use when nested). */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuthenticationFactorFormat decode(final DecodeBuffer buffer) {
        final AuthenticationFactorType formatType =
                AuthenticationFactorType.decode(buffer, FORMAT_TYPE_TAG);

        Optional<Unsigned16> vendorId = Optional.empty();
        // Each optional field has its own presence test. A body with [0] then [2] decodes with
        // vendorId empty and vendorFormat set.
        if (isContextTag(buffer, VENDOR_ID_TAG)) {
            vendorId = Optional.of(Unsigned16.decode(buffer, VENDOR_ID_TAG));
        }
        Optional<Unsigned16> vendorFormat = Optional.empty();
        if (isContextTag(buffer, VENDOR_FORMAT_TAG)) {
            vendorFormat = Optional.of(Unsigned16.decode(buffer, VENDOR_FORMAT_TAG));
        }
        return new AuthenticationFactorFormat(formatType, vendorId, vendorFormat);
    }

    /** Context-tag overload for nested decode. */
    public static AuthenticationFactorFormat decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final AuthenticationFactorFormat value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    /** {@code true} if the buffer's next tag is the given context tag and not a closing tag. */
    private static boolean isContextTag(final DecodeBuffer buffer, final int tagNumber) {
        // At the end of the buffer, both vendor fields are absent.
        if (!buffer.hasRemaining()) {
            return false;
        }
        final Tag tag = buffer.peekTag();
        // Closing tags are excluded because a wrapper numbered 1 or 2 would otherwise have its
        // closing tag read as vendor-id or vendor-format.
        return tag.isContextSpecific() && !tag.closing() && tag.number() == tagNumber;
    }
}
