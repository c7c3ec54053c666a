package io.raldenia.edge.bacnet.type;

/**
 * BACnet tag header — number, class, and value length or the opening/closing
 * constructed-value marker.
 *
 * <p>The tag number is in {@code [0, 254]}. An opening tag sets {@link #opening},
 * a closing tag sets {@link #closing}, and a primitive tag sets neither;
 * {@link #length} is the value-content byte count and is only meaningful for a
 * primitive tag.
 *
 * @param number         the tag number, in {@code [0, 254]}
 * @param tagClass       application or context-specific
 * @param opening        true for an opening (constructed-value start) tag
 * @param closing        true for a closing (constructed-value end) tag
 * @param length         the value-content length in bytes (primitive tags only)
 */
public record Tag(int number, TagClass tagClass, boolean opening, boolean closing,
                  long length) {

    /** Highest valid tag number. */
    private static final int MAX_TAG_NUMBER = 254;

    /**
     * Creates a tag.
     *
     * @throws IllegalArgumentException if the tag number is out of range, both
     *                                  opening and closing are set, or the length
     *                                  is negative
     */
    public Tag {
        // With an upper bound of 254, an extended tag-number octet of 255 fails here;
        // DecodeBuffer.readTag turns that into a parse error.
        if (number < 0 || number > MAX_TAG_NUMBER) {
            throw new IllegalArgumentException("Tag number out of range: " + number);
        }
        if (opening && closing) {
            throw new IllegalArgumentException("A tag cannot be both opening and closing");
        }
        // A negative length has no wire encoding, so it is rejected at construction.
        if (length < 0) {
            throw new IllegalArgumentException("Tag length cannot be negative: " + length);
        }
    }

    /**
     * Returns whether this is a primitive (non-constructed) tag.
     *
     * @return true if this tag is neither opening nor closing
     */
    public boolean isPrimitive() {
        // Opening and closing tags are constructed-value markers; readTag builds them with length
        // 0.
        return !opening && !closing;
    }

    /**
     * Returns whether this is a context-specific tag.
     *
     * @return true if the tag class is context-specific
     */
    public boolean isContextSpecific() {
        return tagClass == TagClass.CONTEXT_SPECIFIC;
    }
}
