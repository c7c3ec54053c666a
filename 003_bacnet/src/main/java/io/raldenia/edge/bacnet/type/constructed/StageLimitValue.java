/*
 * Holds a stage's limit, its bit-string of values and its deadband, and writes or reads them as
 * three consecutive application-tagged elements with no enclosing tag. The decoder reads the
 * fields in the same order the encoder writes them, and both paths end in the null-checking
 * constructor.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.Real;

/**
 * StageLimitValue.
 *
 * <p>A limit, the set of values evaluated against it, and the deadband used with that limit,
 * each encoded application-tagged in sequence.
 */
public record StageLimitValue(
        Real limit,
        BitString values,
        Real deadband
) implements Encodable {

    /**
     * All three components are required, so a record built directly or by decode never has a
     * missing field for encode to dereference.
     */
    public StageLimitValue(Real limit, BitString values, Real deadband) {
        if (limit == null || values == null || deadband == null) {
            throw new IllegalArgumentException("limit, values, and deadband cannot be null");
        }
        this.limit = limit;
        this.values = values;
        this.deadband = deadband;
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        limit.encode(buffer);
        values.encode(buffer);
        deadband.encode(buffer);
    }

    /**
     * The order limit, values, deadband must match encode exactly, because no tags name the fields
     * and a mismatch would misread bytes or fail while parsing.
     */
    public static StageLimitValue decode(DecodeBuffer buffer) {
        Real limit = Real.decode(buffer);
        BitString values = BitString.decode(buffer);
        Real deadband = Real.decode(buffer);
        return new StageLimitValue(limit, values, deadband);
    }
}
