package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Static helpers for writing and reading BACnet {@code SEQUENCE OF} collections,
 * either as a plain run of elements or enclosed in an opening/closing tag pair.
 */
public final class SequenceOf {

    private SequenceOf() {
    }

    /**
     * Writes each element of the sequence in order, with no enclosing tag pair.
     *
     * @param buffer the encode buffer to append to.
     * @param items  the sequence elements.
     */
    public static void encode(final EncodeBuffer buffer, final Iterable<? extends Encodable> items) {
        // Nothing is written between elements, so each element must delimit itself through its own
        // tags.
        for (Encodable item : items) {
            item.encode(buffer);
        }
    }

    /**
     * Decodes elements until the buffer is exhausted. Only suitable when the
     * sequence takes up the rest of the buffer; a sequence followed by other
     * fields must be read with {@link #decodeBracketed} instead.
     *
     * @param buffer      the decode buffer.
     * @param itemDecoder the decoder for a single element.
     * @param <T>         the element type.
     * @return the decoded elements in order.
     */
    public static <T> List<T> decodeRemaining(final DecodeBuffer buffer, final Function<DecodeBuffer, T> itemDecoder) {
        // An empty buffer gives an empty list. Every remaining byte is handed to itemDecoder,
        // including any closing tag, so this suits only a sequence that ends the buffer.
        List<T> items = new ArrayList<>();
        while (buffer.hasRemaining()) {
            items.add(itemDecoder.apply(buffer));
        }
        return items;
    }

    /**
     * Decodes the elements of a {@code SEQUENCE OF} enclosed within an opening
     * and closing tag pair of {@code contextTagNumber}. Elements are read until
     * the next closing tag, which is then consumed as the matching closing tag.
     *
     * @param buffer           the decode buffer.
     * @param contextTagNumber the tag number enclosing the sequence.
     * @param itemDecoder      the decoder for a single element.
     * @param <T>              the element type.
     * @return the decoded elements in order.
     */
    public static <T> List<T> decodeBracketed(final DecodeBuffer buffer, final int contextTagNumber,
                                               final Function<DecodeBuffer, T> itemDecoder) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        List<T> items = new ArrayList<>();
        // The loop peeks for the first closing tag at this level. itemDecoder must consume an
        // element's nested pairs completely, or their closing tag would end the sequence early. An
        // opening tag followed directly by its closing tag yields an empty list.
        while (!buffer.peekTag().closing()) {
            items.add(itemDecoder.apply(buffer));
        }
        // Also checks that the closing tag's number matches contextTagNumber, not just that some
        // closing tag was found.
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return items;
    }

    /**
     * Writes a {@code SEQUENCE OF} enclosed within an opening and closing tag
     * pair of {@code contextTagNumber} -- the shape {@link #decodeBracketed} reads.
     *
     * @param buffer           the encode buffer to append to.
     * @param contextTagNumber the tag number enclosing the sequence.
     * @param items            the sequence elements.
     */
    public static void encodeBracketed(final EncodeBuffer buffer, final int contextTagNumber,
                                       final Iterable<? extends Encodable> items) {
        // Opening tag, then elements, then closing tag: the exact order decodeBracketed expects.
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer, items);
        buffer.writeClosingTag(contextTagNumber);
    }
}
