package io.raldenia.edge.bacnet.type;

import io.raldenia.edge.bacnet.exception.BacnetParseException;

import java.util.Arrays;

/**
 * An application-tagged primitive value, e.g. {@code Real 72.5},
 * {@code CharacterString "zone 1"} or {@code Enumerated 57}.
 *
 * <p>An opaque tag+content pair: {@link #content()} holds the raw encoded value
 * octets and is not interpreted here. For booleans the value is carried in the
 * LVT field and the content is empty.
 *
 * <p>{@link #decode} accepts any primitive application-class tag; its
 * {@code tag.length()} is taken as the content length.
 */
public final class ApplicationValue implements Encodable {

    private final Tag tag;
    private final byte[] content;

    /**
     * Creates an application value from its tag and raw encoded content.
     *
     * @param tag     the application tag; must not be null, opening, closing, or
     *                context-specific
     * @param content the raw encoded value octets (may be empty); must not be null
     * @throws IllegalArgumentException if {@code tag} is null, opening, closing or
     *                                  context-specific, or {@code content} is null
     */
    public ApplicationValue(final Tag tag, final byte[] content) {
        if (tag == null) {
            throw new IllegalArgumentException("ApplicationValue tag cannot be null");
        }
        if (content == null) {
            throw new IllegalArgumentException("ApplicationValue content cannot be null");
        }
        // Opening and closing tags carry no length or content, so they cannot frame a primitive
        // value.
        if (tag.opening() || tag.closing()) {
            throw new IllegalArgumentException(
                    "ApplicationValue tag cannot be an opening or closing tag: " + tag);
        }
        if (tag.tagClass() != TagClass.APPLICATION) {
            throw new IllegalArgumentException("ApplicationValue tag must be application-class: " + tag);
        }
        this.tag = tag;
        // Copied so later changes to the caller's array cannot alter this value or its hash code.
        this.content = content.clone();
    }

    /**
     * Wraps any encodable typed value as an application value by encoding
     * it and re-parsing the result, so it is byte-identical to what that value
     * writes on its own.
     *
     * @param value the typed value; must not be null
     * @return the corresponding application value
     * @throws BacnetParseException if the encoded value is not a primitive application value
     */
    public static ApplicationValue of(final Encodable value) {
        final EncodeBuffer buffer = new EncodeBuffer();
        value.encode(buffer);
        // Only the first tag and its content are read back; any further bytes the value wrote are
        // not checked.
        return decode(DecodeBuffer.wrap(buffer.toByteArray()));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // For a Boolean the tag length is the value itself and content is empty, so the whole
        // encoding is one octet.
        buffer.writeTag(tag.number(), tag.tagClass(), tag.length());
        buffer.writeBytes(content);
    }

    /**
     * Decodes an application value from {@code buffer}.
     *
     * <p>Accepts any primitive application-class tag with a length-framed content.
     * Rejects opening, closing and context-specific tags.
     *
     * @param buffer the decode buffer, positioned at the tag
     * @return the decoded application value
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is not a primitive
     *                                                         application tag
     */
    public static ApplicationValue decode(final DecodeBuffer buffer) {
        final Tag tag = buffer.readTag();
        if (tag.opening() || tag.closing() || tag.tagClass() != TagClass.APPLICATION) {
            throw new BacnetParseException(
                    "ApplicationValue requires a primitive application tag, got " + tag);
        }
        // Application tag 1 (Boolean) carries its value in the LVT field, not a
        // length, so no content follows; any other tag's length is the content length.
        final int contentLength = tag.number() == 1 ? 0 : (int) tag.length();
        // A length above Integer.MAX_VALUE wraps negative in this cast, e.g. 0xFFFFFFFF becomes
        // -1, and readBytes rejects it.
        final byte[] content = buffer.readBytes(contentLength);
        return new ApplicationValue(tag, content);
    }

    /**
     * Encodes this value inside a primitive {@code [contextTagNumber]} tag whose
     * content is the application-tagged encoding of this value.
     *
     * @param buffer           the encode buffer
     * @param contextTagNumber the context tag number wrapping this value
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        final EncodeBuffer inner = new EncodeBuffer();
        encode(inner);
        // The outer length covers the whole inner encoding, header included; e.g. a 4-octet Real
        // gives 5 inner octets, written as 0x2D 0x05 for context tag 2.
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, inner.size());
        buffer.writeBytes(inner.toByteArray());
    }

    /**
     * Decodes a {@code [contextTagNumber]} primitive wrapping a single application value —
     * the inverse of {@link #encode(EncodeBuffer, int)}.
     *
     * @param buffer           the decode buffer, positioned at the context tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded application value
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is not the expected
     *                                                         primitive context tag
     */
    public static ApplicationValue decode(final DecodeBuffer buffer, final int contextTagNumber) {
        final Tag outer = buffer.readTag();
        if (!outer.isContextSpecific() || outer.number() != contextTagNumber
                || outer.opening() || outer.closing()) {
            throw new BacnetParseException(
                    "Expected primitive context tag " + contextTagNumber + " but got " + outer);
        }
        // Taking the wrapper's length first bounds the inner decode to these bytes, so a bad inner
        // length cannot read past the wrapper.
        final byte[] raw = buffer.readBytes((int) outer.length());
        // Bytes left in raw after the inner value are not checked.
        return decode(DecodeBuffer.wrap(raw));
    }

    /**
     * Returns the value's tag.
     *
     * @return the tag
     */
    public Tag tag() {
        return tag;
    }

    /**
     * Returns a copy of the raw encoded value octets.
     *
     * @return the content bytes
     */
    public byte[] content() {
        // Copied so callers cannot change the stored content.
        return content.clone();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApplicationValue that)) {
            return false;
        }
        // Tag equality includes the length, so two Booleans differ by their LVT value even though
        // both have empty content.
        return tag.equals(that.tag) && Arrays.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        return 31 * tag.hashCode() + Arrays.hashCode(content);
    }

    @Override
    public String toString() {
        return "ApplicationValue[tag=" + tag + ", content=" + Arrays.toString(content) + "]";
    }
}
