/*
 * Represents the binary present value, with exactly two instances for 0 and 1. valueOf returns one
 * of those two shared constants and throws for any other number. Decoding reads an Enumerated
 * primitive and passes its value through valueOf, so an out-of-range number fails during decoding.
 * Encoding writes the number, application-tagged or context-tagged.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

/** BACnet BinaryPV (enumerated, only 0..1). */
public final class BinaryPv implements Encodable, EnumeratedValue {
    /**
     * These two constants are the only instances ever built, because the constructor is private
     * and valueOf never creates new ones.
     */
    public static final BinaryPv INACTIVE = new BinaryPv(0, "inactive");
    public static final BinaryPv ACTIVE = new BinaryPv(1, "active");

    private final int number;
    private final String bacnetName;

    private BinaryPv(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * For example, 0 returns INACTIVE and 1 returns ACTIVE. A value such as 2 raises
     * IllegalArgumentException instead of producing an unnamed instance.
     */
    public static BinaryPv valueOf(final int number) {
        if (number == INACTIVE.number) {
            return INACTIVE;
        }
        if (number == ACTIVE.number) {
            return ACTIVE;
        }
        throw new IllegalArgumentException("BinaryPV value must be 0 or 1, got " + number);
    }

    @Override
    public int number() {
        return number;
    }

    @Override
    public String bacnetName() {
        return bacnetName;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static BinaryPv decode(final DecodeBuffer buffer) {
        // The IllegalArgumentException from valueOf reaches the caller if the decoded value is
        // anything other than 0 or 1.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static BinaryPv decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    /**
     * Since only two instances exist and equals is not overridden, reference comparison is enough
     * to tell the values apart.
     */
    @Override
    public String toString() {
        return bacnetName;
    }
}
