package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

import java.util.Arrays;

/**
 * BACnet Octet String — an opaque sequence of zero or more bytes. Application
 * tag number 6.
 *
 * <p>The backing array is copied on the way in and out, and the class provides
 * value-based {@link #equals(Object)}, {@link #hashCode()}, and
 * {@link #toString()} over the array contents.
 */
public final class OctetString implements Encodable {

    /** BACnet application tag number for Octet String. */
    public static final int APPLICATION_TAG_NUMBER = 6;

    /**
     * The constructor and bytes() both copy, so neither the caller's array nor a returned array
     * aliases this one.
     */
    private final byte[] bytes;

    /**
     * Creates an OctetString copying the provided bytes.
     *
     * @param bytes the raw bytes backing this string
     */
    public OctetString(final byte[] bytes) {
        // A null argument throws NullPointerException here. An empty array is allowed and gives a
        // zero-length string.
        this.bytes = bytes.clone();
    }

    /**
     * Returns a defensive copy of the underlying bytes.
     *
     * @return a new byte array equal to the backing bytes
     */
    public byte[] bytes() {
        return bytes.clone();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The tag length is the byte count itself and may be zero, so an empty string encodes as a
        // tag with no payload.
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, bytes.length);
        buffer.writeBytes(bytes);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, bytes.length);
        buffer.writeBytes(bytes);
    }

    /**
     * Decodes an application-tagged Octet String from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @return the decoded OctetString (possibly with zero-length payload)
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is
     *         not an application Octet String tag
     */
    public static OctetString decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        // Any length is accepted here, including zero, which yields an empty string.
        return new OctetString(buffer.readBytes((int) tag.length()));
    }

    /**
     * Decodes a context-tagged Octet String from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded OctetString
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag
     *         does not match
     */
    public static OctetString decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return new OctetString(buffer.readBytes((int) tag.length()));
    }

    private static void requireValidTag(final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Octet String tag (class=" + expectedClass + ", number=" + expectedNumber
                            + ") but got " + tag);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OctetString that)) {
            return false;
        }
        // Arrays compare by identity, so contents are compared instead. hashCode below uses the
        // matching content hash to keep equals and hashCode consistent.
        return Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("OctetString[");
        for (byte b : bytes) {
            // Writes two uppercase hex digits per byte, negative bytes included. For example,
            // {0x0A, (byte) 0xFF} prints "OctetString[0AFF]".
            builder.append(String.format("%02X", b));
        }
        return builder.append(']').toString();
    }
}
