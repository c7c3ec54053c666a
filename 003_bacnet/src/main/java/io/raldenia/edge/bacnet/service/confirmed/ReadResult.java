/*
 * Represents one property's outcome inside a read response: either raw value bytes or a decoded
 * BacnetError, never a non-empty value together with an error. The constructor copies the value
 * bytes and the accessor returns another copy, so equals and hashCode are written by hand to
 * compare array contents. encode writes a whole entry in one call. The static helpers
 * encodePrefix, writeValueOpeningTag, writeValueClosingTag and encodeError produce the same layout
 * piece by piece, with the caller writing the value bytes between the brackets itself. decode
 * reads the header, then picks the value or error branch from the number of the next context tag.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Arrays;
import java.util.Optional;

/**
 * One property read result.
 *
 * <p>Layout:
 * <ul>
 *   <li>{@code [2]} property identifier.</li>
 *   <li>{@code [3]} optional property array index.</li>
 *   <li>{@code [4]} constructed holds the property value, stored verbatim in
 *       {@link #propertyValue}.</li>
 *   <li>{@code [5]} constructed holds a {@link BacnetError} in place of the value.</li>
 * </ul>
 *
 * <p>The property value is stored as pre-encoded BACnet application-tagged
 * bytes ({@link #propertyValue}) — bit-identical round-trip.
 */
public record ReadResult(
    PropertyIdentifier propertyIdentifier,
    Optional<Integer> propertyArrayIndex,
    byte[] propertyValue,
    Optional<BacnetError> propertyAccessError
) implements Encodable {

    /**
     * Shared by encode, the streaming helpers and decode, so output written piece by piece matches
     * encode byte for byte.
     */
    private static final int PROPERTY_IDENTIFIER_TAG = 2;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 3;
    private static final int PROPERTY_VALUE_TAG = 4;
    private static final int PROPERTY_ACCESS_ERROR_TAG = 5;

    /**
     * Ctor validating nullability and copying the property-value bytes (defensive:
     * mutations to the caller's array after construction must NOT affect our
     * equals/hashCode/encode output).
     */
    public ReadResult(PropertyIdentifier propertyIdentifier,
                      Optional<Integer> propertyArrayIndex,
                      byte[] propertyValue,
                      Optional<BacnetError> propertyAccessError) {
        // propertyValue is left out of this check because null is accepted and replaced by an
        // empty array below.
        if (propertyIdentifier == null || propertyArrayIndex == null || propertyAccessError == null) {
            throw new IllegalArgumentException("ReadResult fields cannot be null");
        }
        // An empty array counts as no value, so an error may come with a zero-length value. The
        // error convenience constructor depends on this by passing new byte[0].
        if (propertyValue != null && propertyValue.length > 0 && propertyAccessError.isPresent()) {
            throw new IllegalArgumentException(
                "ReadResult cannot carry both a value and an error");
        }
        byte[] copy;
        if (propertyValue == null) {
            copy = new byte[0];
        } else {
            // Cloning detaches the stored bytes from the caller's array, so later writes to that
            // array cannot change equality, hashing or encoded output.
            copy = propertyValue.clone();
        }
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
        this.propertyValue = copy;
        this.propertyAccessError = propertyAccessError;
    }

    /** Convenience — successful per-entry result with a property value, no array index. */
    public ReadResult(PropertyIdentifier propertyIdentifier, byte[] propertyValue) {
        this(propertyIdentifier, Optional.empty(), propertyValue, Optional.empty());
    }

    /** Convenience — failed per-entry result carrying a BACnet error. */
    public ReadResult(PropertyIdentifier propertyIdentifier, BacnetError propertyAccessError) {
        this(propertyIdentifier, Optional.empty(), new byte[0], Optional.of(propertyAccessError));
    }

    /**
     * Returns a fresh copy on every call, so a caller that modifies the result does not change
     * this record.
     */
    @Override
    public byte[] propertyValue() {
        return propertyValue.clone();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(idx ->
            new UnsignedInteger(idx).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));

        // When an error is present the value bytes are not written, so an error entry encodes as
        // the header followed by the [5] bracket only.
        if (propertyAccessError.isPresent()) {
            buffer.writeOpeningTag(PROPERTY_ACCESS_ERROR_TAG);
            propertyAccessError.orElseThrow().encode(buffer);
            buffer.writeClosingTag(PROPERTY_ACCESS_ERROR_TAG);
        } else {
            buffer.writeOpeningTag(PROPERTY_VALUE_TAG);
            // The bytes are written verbatim between the [4] tags, without being checked or
            // re-encoded here.
            buffer.writeBytes(propertyValue);
            buffer.writeClosingTag(PROPERTY_VALUE_TAG);
        }
    }

    /**
     * Encode just the property-identifier + optional property-array-index header.
     * Bit-identical to the header portion of {@link #encode}.
     */
    public static void encodePrefix(final EncodeBuffer buffer,
                                    final PropertyIdentifier propertyIdentifier,
                                    final Optional<Integer> propertyArrayIndex) {
        // These two steps are identical to the start of encode and must stay in step with it for
        // the streamed output to match.
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        propertyArrayIndex.ifPresent(idx ->
            new UnsignedInteger(idx).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
    }

    /** Open the {@code [4]} (property value) bracket — caller writes the value bytes then {@link #writeValueClosingTag}. */
    public static void writeValueOpeningTag(final EncodeBuffer buffer) {
        buffer.writeOpeningTag(PROPERTY_VALUE_TAG);
    }

    /** Close the {@code [4]} (property value) bracket. */
    public static void writeValueClosingTag(final EncodeBuffer buffer) {
        buffer.writeClosingTag(PROPERTY_VALUE_TAG);
    }

    /** Encode a per-entry {@code [5]} propertyAccessError bracket wrapping {@code error}. */
    public static void encodeError(final EncodeBuffer buffer, final BacnetError error) {
        // Uses the same bracket sequence as the error branch of encode.
        buffer.writeOpeningTag(PROPERTY_ACCESS_ERROR_TAG);
        error.encode(buffer);
        buffer.writeClosingTag(PROPERTY_ACCESS_ERROR_TAG);
    }

    public static ReadResult decode(final DecodeBuffer buffer) {
        final PropertyIdentifier propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        // Short-circuiting means an application tag, a constructed tag or another number falls
        // through with no index and nothing consumed.
        if (buffer.hasRemaining()
                && buffer.peekTag().isContextSpecific()
                && buffer.peekTag().isPrimitive()
                && buffer.peekTag().number() == PROPERTY_ARRAY_INDEX_TAG) {
            final UnsignedInteger idx = UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG);
            propertyArrayIndex = Optional.of((int) idx.value());
        }

        // Either [4] or [5] must follow the header. A buffer that ends here is a parse error, not
        // an empty value.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("ReadResult missing expected property value or error");
        }
        final Tag next = buffer.peekTag();
        final byte[] propertyValue;
        final Optional<BacnetError> error;
        if (next.isContextSpecific() && next.number() == PROPERTY_VALUE_TAG) {
            // The value is kept as the raw bracketed content without being parsed, which is what
            // lets encode reproduce the input exactly.
            propertyValue = buffer.readRawBracketedContent(PROPERTY_VALUE_TAG);
            error = Optional.empty();
        } else if (next.isContextSpecific() && next.number() == PROPERTY_ACCESS_ERROR_TAG) {
            final byte[] errorBytes = buffer.readRawBracketedContent(PROPERTY_ACCESS_ERROR_TAG);
            propertyValue = new byte[0];
            // The error is parsed from its own buffer wrapped around the extracted bytes, so
            // BacnetError.decode sees only the content of the [5] bracket.
            error = Optional.of(BacnetError.decode(DecodeBuffer.wrap(errorBytes)));
        } else {
            throw new BacnetParseException(
                "ReadResult expected context tag " + PROPERTY_VALUE_TAG
                + " (property value) or " + PROPERTY_ACCESS_ERROR_TAG
                + " (error)");
        }
        return new ReadResult(propertyIdentifier, propertyArrayIndex, propertyValue, error);
    }

    /**
     * The generated record equals would compare the byte array by reference. Arrays.equals
     * compares contents, so two results decoded from identical bytes are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof ReadResult that)) return false;
        return propertyIdentifier.equals(that.propertyIdentifier)
            && propertyArrayIndex.equals(that.propertyArrayIndex)
            && propertyAccessError.equals(that.propertyAccessError)
            && Arrays.equals(propertyValue, that.propertyValue);
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode to match the content comparison in equals, so equal results always
        // produce equal hashes.
        int result = propertyIdentifier.hashCode();
        result = 31 * result + propertyArrayIndex.hashCode();
        result = 31 * result + Arrays.hashCode(propertyValue);
        result = 31 * result + propertyAccessError.hashCode();
        return result;
    }
}
