/*
 * Encodes and decodes a list of floor numbers as Unsigned8 values bracketed by opening and closing
 * context tag 0, keeping an unmodifiable copy of the list.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Unsigned8;

import java.util.ArrayList;
import java.util.List;

/** LiftCarCallList ::= SEQUENCE { floor-numbers [0] SEQUENCE OF Unsigned8 } */
public record LiftCarCallList(List<Unsigned8> floorNumbers) implements Encodable {

    private static final int LIST_TAG = 0;

    public LiftCarCallList {
        if (floorNumbers == null) {
            throw new IllegalArgumentException("floorNumbers cannot be null");
        }
        floorNumbers = List.copyOf(floorNumbers);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeOpeningTag(LIST_TAG);
        SequenceOf.encode(buffer, floorNumbers);
        buffer.writeClosingTag(LIST_TAG);
    }

    public static LiftCarCallList decode(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, LIST_TAG);
        final List<Unsigned8> floorNumbers = new ArrayList<>();
        while (!buffer.peekTag().closing()) {
            // Elements inside the bracket are read with the single-argument Unsigned8 decoder,
            // which takes no context tag number, one per pass until the closing tag appears; an
            // empty bracket gives an empty list.
            floorNumbers.add(Unsigned8.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, LIST_TAG);
        return new LiftCarCallList(floorNumbers);
    }
}
