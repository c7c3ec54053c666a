package io.raldenia.edge.bacnet.type;

/**
 * The BACnet {@code ABSTRACT-SYNTAX.&Type} value of a TimerStateChangeValue [1]: bracketed content
 * whose datatype the receiver does not know, kept as raw wire bytes.
 */
public final class AmbiguousValue extends EncodedValue {

    public AmbiguousValue(final byte[] content) {
        super(content);
    }

    /** Reads {@code [contextTag]}, the content and {@code [/contextTag]}. */
    public static AmbiguousValue decode(final DecodeBuffer buffer, final int contextTag) {
        return new AmbiguousValue(buffer.readRawBracketedContent(contextTag));
    }
}
