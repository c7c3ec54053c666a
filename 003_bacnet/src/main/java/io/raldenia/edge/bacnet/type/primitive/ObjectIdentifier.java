package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * BACnet Object Identifier primitive, combining a 10-bit object type and a
 * 22-bit instance number into a single 32-bit value. Application tag number 12.
 *
 * <p>Encoded as a 4-byte unsigned integer carrying
 * {@code (objectType << 22) | instanceNumber}.
 *
 * @param objectType the 10-bit object type, in {@code [0, 1023]}
 * @param instanceNumber the 22-bit instance number, in {@code [0, 4_194_303]}
 */
public record ObjectIdentifier(int objectType, int instanceNumber) implements Encodable {

    /** BACnet application tag number for Object Identifier. */
    public static final int APPLICATION_TAG_NUMBER = 12;

    /** Maximum allowed value of {@code objectType} (10-bit field). */
    public static final int MAX_OBJECT_TYPE = 1023;

    /** Maximum allowed value of {@code instanceNumber} (22-bit field). */
    public static final int MAX_INSTANCE_NUMBER = 4_194_303;

    /** Number of bits used by the instance number. */
    public static final int INSTANCE_NUMBER_BITS = 22;

    /** Fixed encoded payload length of an Object Identifier, in bytes. */
    private static final int ENCODED_LENGTH = 4;

    /**
     * Compact constructor validating field ranges.
     *
     * @throws IllegalArgumentException if {@code objectType} is outside
     *         {@code [0, 1023]} or {@code instanceNumber} is outside
     *         {@code [0, 4_194_303]}
     */
    public ObjectIdentifier {
        // Both ranges are checked here so packed() can OR the fields without masking. An
        // out-of-range instance number would spill into the object-type bits.
        if (objectType < 0 || objectType > MAX_OBJECT_TYPE) {
            throw new IllegalArgumentException(
                    "Object type out of range [0," + MAX_OBJECT_TYPE + "]: " + objectType);
        }
        if (instanceNumber < 0 || instanceNumber > MAX_INSTANCE_NUMBER) {
            throw new IllegalArgumentException(
                    "Instance number out of range [0," + MAX_INSTANCE_NUMBER + "]: " + instanceNumber);
        }
    }

    /** Returns the packed 32-bit representation as an unsigned long. */
    private long packed() {
        // Widening to long before the shift matters because 1023 << 22 is 4,290,772,992, which
        // overflows int. For example, type 8 and instance 1234 pack to 0x020004D2.
        return (((long) objectType) << INSTANCE_NUMBER_BITS) | instanceNumber;
    }

    /** Decodes a packed 32-bit representation into an ObjectIdentifier. */
    private static ObjectIdentifier unpack(final long packed) {
        // A 4-byte payload leaves at most 10 bits after the shift, so objectType lands in [0,
        // 1023]. The mask keeps the low 22 bits for the instance.
        int objectType = (int) (packed >>> INSTANCE_NUMBER_BITS);
        int instanceNumber = (int) (packed & 0x3F_FFFFL);
        return new ObjectIdentifier(objectType, instanceNumber);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The length is fixed at 4 whatever the value, unlike the integer types, so leading zero
        // bytes are written for small identifiers.
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, ENCODED_LENGTH);
        buffer.writeUnsignedInt(packed(), ENCODED_LENGTH);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, ENCODED_LENGTH);
        buffer.writeUnsignedInt(packed(), ENCODED_LENGTH);
    }

    /**
     * Decodes an application-tagged Object Identifier from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @return the decoded ObjectIdentifier
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is
     *         not an application Object Identifier tag or the length is not 4
     */
    public static ObjectIdentifier decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return unpack(buffer.readUnsignedInt(ENCODED_LENGTH));
    }

    /**
     * Decodes a context-tagged Object Identifier from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded ObjectIdentifier
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag
     *         does not match or the length is not 4
     */
    public static ObjectIdentifier decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return unpack(buffer.readUnsignedInt(ENCODED_LENGTH));
    }

    private static void requireValidTag(final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Object Identifier tag (class=" + expectedClass + ", number=" + expectedNumber
                            + ") but got " + tag);
        }
        // Unlike the integer types, the length check lives in this method, so both decode paths
        // reject any length other than 4 before reading the payload.
        if (tag.length() != ENCODED_LENGTH) {
            throw new BacnetParseException(
                    "Object Identifier value must have length " + ENCODED_LENGTH + ", got " + tag.length());
        }
    }

    @Override
    public String toString() {
        // Prints the type and instance separated by one space, e.g. "8 1234".
        return objectType + " " + instanceNumber;
    }
}
