package io.raldenia.edge.bacnet.type;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * The raw content of a constructed, bracketed value ({@code [n] ... [/n]}), kept as wire bytes
 * without interpreting them.
 */
public class EncodedValue implements Encodable {

    private final byte[] content;

    public EncodedValue(final byte[] content) {
        // Copied so later changes to the caller's array cannot alter this value.
        this.content = content.clone();
    }

    /** Reads {@code [contextTag]}, the content and {@code [/contextTag]}. */
    public static EncodedValue decode(final DecodeBuffer buffer, final int contextTag) {
        return new EncodedValue(buffer.readRawBracketedContent(contextTag));
    }

    /** Writes the raw content alone. */
    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeBytes(content);
    }

    /** Writes the content between opening and closing {@code contextTag}, as {@link #decode} reads it. */
    public void encode(final EncodeBuffer buffer, final int contextTag) {
        buffer.writeOpeningTag(contextTag);
        buffer.writeBytes(content);
        buffer.writeClosingTag(contextTag);
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(content, ((EncodedValue) o).content);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(content);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + HexFormat.of().formatHex(content) + "]";
    }
}
