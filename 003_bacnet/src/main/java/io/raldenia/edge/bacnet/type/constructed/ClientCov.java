package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.Real;

import java.util.Optional;

/**
 * {@code Client-COV} — the COV increment requested by a subscriber.
 * <p>
 * A {@code CHOICE} of {@code Real} or {@code NULL}: {@code Real} carries the COV
 * increment; {@code NULL} carries no value and requests the default COV increment.
 * Modelled as an {@link Optional} that is present for the {@code Real} choice and empty
 * for the {@code NULL} choice.
 */
public record ClientCov(Optional<Real> increment) implements Encodable {

    /**
     * Absence of an increment must be Optional.empty rather than null, so encode always writes
     * either a Real or a NULL.
     */
    public ClientCov {
        if (increment == null) {
            throw new IllegalArgumentException("increment cannot be null");
        }
    }

    /** A {@code Client-COV} carrying the default COV increment. */
    public ClientCov() {
        this(Optional.empty());
    }

    /** A {@code Client-COV} carrying a real COV increment. */
    public ClientCov(final Real increment) {
        // Optional.of rejects a null Real with NullPointerException, not the
        // IllegalArgumentException of the canonical constructor.
        this(Optional.of(increment));
    }

    /** A {@code Client-COV} carrying a real COV increment value. */
    public ClientCov(final float increment) {
        this(Optional.of(new Real(increment)));
    }

    /** {@code true} when this carries a real COV increment. */
    public boolean isRealIncrement() {
        return increment.isPresent();
    }

    /** {@code true} when this carries the default COV increment. */
    public boolean isDefaultIncrement() {
        return increment.isEmpty();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // With no increment, NULL is written so the choice is never left out.
        increment.ifPresentOrElse(value -> value.encode(buffer), () -> BacnetNull.INSTANCE.encode(buffer));
    }

    /** Decodes a {@code Client-COV}, either a {@code Real} increment or the NULL default. */
    public static ClientCov decode(final DecodeBuffer buffer) {
        final Tag tag = buffer.peekTag();
        // Only application tag 0 selects the default. Every other tag goes to Real.decode, which
        // decides whether it is acceptable.
        if (tag.tagClass() == TagClass.APPLICATION && tag.number() == 0) {
            BacnetNull.decode(buffer);
            return new ClientCov();
        }
        return new ClientCov(Real.decode(buffer));
    }
}
