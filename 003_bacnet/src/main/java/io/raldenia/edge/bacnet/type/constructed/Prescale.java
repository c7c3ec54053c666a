/*
 * Pairs two unsigned integers and serializes them as context-tagged fields: multiplier under tag
 * 0, then moduloDivide under tag 1. Decoding reads them in the same order and passes both through
 * the canonical constructor, which rejects a null component.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

public record Prescale(UnsignedInteger multiplier, UnsignedInteger moduloDivide) implements Encodable {

    public Prescale {
        if (multiplier == null || moduloDivide == null) {
            throw new IllegalArgumentException("multiplier and moduloDivide cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // These are written in the same order decode reads them, tag 0 before tag 1.
        multiplier.encode(buffer, 0);
        moduloDivide.encode(buffer, 1);
    }

    public static Prescale decode(final DecodeBuffer buffer) {
        var multiplier = UnsignedInteger.decode(buffer, 0);
        var moduloDivide = UnsignedInteger.decode(buffer, 1);
        return new Prescale(multiplier, moduloDivide);
    }
}
