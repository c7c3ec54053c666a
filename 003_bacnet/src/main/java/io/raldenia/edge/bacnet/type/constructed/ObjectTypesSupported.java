package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.primitive.BitString;

/**
 * Supported object types as a {@code BIT STRING} where {@code bit N} is set if object type N
 * is supported.
 *
 * <p>A new instance has {@link #MINIMUM_BIT_COUNT} bits; setting a higher object type number
 * widens the bit string to one past that number.
 */
public final class ObjectTypesSupported implements Encodable {

    /** Number of bits in a new, empty instance. */
    public static final int MINIMUM_BIT_COUNT = 65;

    /**
     * Never changed after construction. withSupported returns a new instance, so an instance can
     * be shared.
     */
    private final BitString bitString;

    public ObjectTypesSupported() {
        this.bitString = new BitString(new boolean[MINIMUM_BIT_COUNT]);
    }

    private ObjectTypesSupported(final BitString bitString) {
        this.bitString = bitString;
    }

    /** True if the given object type is supported. */
    public boolean isSupported(final ObjectType objectType) {
        return isSupported(objectType.number());
    }

    /** True if the object type with the given number is supported. */
    public boolean isSupported(final int objectTypeNumber) {
        // Negative numbers and numbers past the current width count as unsupported rather than
        // throwing. This lets narrow decoded bit strings be queried with any number.
        return objectTypeNumber >= 0 && objectTypeNumber < bitString.size() && bitString.get(objectTypeNumber);
    }

    /** A copy with the given object type's support flag set. */
    public ObjectTypesSupported withSupported(final ObjectType objectType, final boolean supported) {
        return withSupported(objectType.number(), supported);
    }

    /** A copy with the object type number's support flag set. */
    public ObjectTypesSupported withSupported(final int objectTypeNumber, final boolean supported) {
        if (objectTypeNumber < 0) {
            throw new IllegalArgumentException("Object type number must be non-negative, got " + objectTypeNumber);
        }
        // The width is the larger of the current size and number + 1. For example, setting 70 on a
        // 65-bit instance gives 71 bits, while setting 3 keeps 65. Clearing a number past the end
        // still widens.
        final boolean[] bits = new boolean[Math.max(bitString.size(), objectTypeNumber + 1)];
        for (int i = 0; i < bitString.size(); i++) {
            bits[i] = bitString.get(i);
        }
        bits[objectTypeNumber] = supported;
        return new ObjectTypesSupported(new BitString(bits));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        bitString.encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        bitString.encode(buffer, contextTagNumber);
    }

    /**
     * The decoded width is kept as it came, so it may be below MINIMUM_BIT_COUNT.
     */
    public static ObjectTypesSupported decode(final DecodeBuffer buffer) {
        return new ObjectTypesSupported(BitString.decode(buffer));
    }

    public static ObjectTypesSupported decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return new ObjectTypesSupported(BitString.decode(buffer, contextTagNumber));
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof ObjectTypesSupported that && bitString.equals(that.bitString));
    }

    @Override
    public int hashCode() {
        return bitString.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the width, not which bits are set.
        return "ObjectTypesSupported[bits=" + bitString.size() + "]";
    }
}
