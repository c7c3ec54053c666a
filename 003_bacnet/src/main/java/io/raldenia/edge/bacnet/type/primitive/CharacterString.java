package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * A BACnet Character String. Its content octets begin with a leading octet selecting the character
 * set, followed by zero or more octets of string data, so the string itself may be empty.
 */
public record CharacterString(String value, CharacterEncoding encoding) implements Encodable {

    /** Application tag number of the Character String data type. */
    public static final int APPLICATION_TAG_NUMBER = 7;

    /** The length of the leading character-set encoding octet. */
    private static final int ENCODING_BYTE_LENGTH = 1;

    /** Creates a Character String using the standard {@link CharacterEncoding#ANSI_X3_4} encoding. */
    public CharacterString(String value) {
        // Used when no encoding is given. ANSI_X3_4 converts with UTF-8.
        this(value, CharacterEncoding.ANSI_X3_4);
    }

    /**
     * Both components are required. An empty string is allowed and encodes to just the encoding
     * octet, with tag length 1.
     */
    public CharacterString {
        if (value == null) {
            throw new IllegalArgumentException("CharacterString value cannot be null");
        }
        if (encoding == null) {
            throw new IllegalArgumentException("CharacterString encoding cannot be null");
        }
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        // The length is counted in bytes after conversion, not characters: "é" under ANSI_X3_4 is
        // 2 bytes, giving tag length 3. Characters the charset cannot represent become its
        // replacement bytes instead of failing.
        byte[] stringBytes = value.getBytes(encoding.charset());
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, ENCODING_BYTE_LENGTH + stringBytes.length);
        // The encoding octet goes first so decoders know the charset before reading the string
        // bytes.
        buffer.writeByte(encoding.code());
        buffer.writeBytes(stringBytes);
    }

    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        byte[] stringBytes = value.getBytes(encoding.charset());
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, ENCODING_BYTE_LENGTH + stringBytes.length);
        buffer.writeByte(encoding.code());
        buffer.writeBytes(stringBytes);
    }

    /** Decodes an application-tagged Character String. */
    public static CharacterString decode(DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    /** Decodes a context-tagged Character String. */
    public static CharacterString decode(DecodeBuffer buffer, int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static CharacterString readValue(DecodeBuffer buffer, Tag tag) {
        // Zero length is rejected before reading, since the encoding octet is required.
        if (tag.length() < ENCODING_BYTE_LENGTH) {
            throw new BacnetParseException(
                    "Character String value must have at least the encoding byte, got length " + tag.length());
        }
        // An unknown code throws here, before any string byte is consumed.
        CharacterEncoding encoding = CharacterEncoding.fromCode(buffer.readUnsignedByte());
        byte[] stringBytes = buffer.readBytes((int) tag.length() - ENCODING_BYTE_LENGTH);
        // Malformed byte sequences decode to replacement characters instead of failing.
        return new CharacterString(new String(stringBytes, encoding.charset()), encoding);
    }

    private static void requireValidTag(Tag tag, TagClass expectedClass, int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException("Expected Character String tag (class="
                    + expectedClass + ", number=" + expectedNumber + ") but got " + tag);
        }
    }

    /**
     * Only the text is returned, so two values with different encodings can print alike.
     */
    @Override
    public String toString() {
        return value;
    }
}
