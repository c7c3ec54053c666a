/*
 * Holds a ReadRange acknowledgement and converts it to and from its context-tagged wire form. The
 * compact constructor checks every field and copies the item bytes, and the overridden accessor,
 * equals and hashCode keep those bytes private and compared by content. encode writes tags 0 to 6
 * in ascending order and leaves out tags 2 and 6 when their Optional is empty. decode reads the
 * same order and peeks at the next tag to decide whether each optional field is present. The item
 * data stays as raw bytes between opening and closing tag 5, so neither direction interprets the
 * elements.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.ResultFlags;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Arrays;
import java.util.Optional;

/**
 * ReadRangeACK. Carries a portion of a list or BACnetARRAY property.
 *
 * <pre>
 * ReadRange-Ack ::= SEQUENCE {
 *   object-identifier      [0] BACnetObjectIdentifier,
 *   property-identifier    [1] BACnetPropertyIdentifier,
 *   property-array-index   [2] Unsigned OPTIONAL,
 *   result-flags           [3] BACnetResultFlags,
 *   item-count             [4] Unsigned,
 *   item-data              [5] SEQUENCE OF ABSTRACT-SYNTAX.&amp;TYPE,
 *   first-sequence-number  [6] Unsigned OPTIONAL
 * }
 * </pre>
 *
 * <p>The {@code item-data} sequence is held as raw bytes, independent of the
 * elements' datatype.
 *
 * @param objectIdentifier    Object the property belongs to
 * @param propertyIdentifier  Property identifier
 * @param propertyArrayIndex  Optional array index
 * @param resultFlags         Result flags
 * @param itemCount           Number of items in {@code itemData}
 * @param itemData            Encoded items (raw bytes of the elements)
 * @param firstSequenceNumber Optional first sequence number of the range
 */
public record ReadRangeAck(
        ObjectIdentifier objectIdentifier,
        PropertyIdentifier propertyIdentifier,
        Optional<Integer> propertyArrayIndex,
        ResultFlags resultFlags,
        long itemCount,
        byte[] itemData,
        Optional<Long> firstSequenceNumber) implements Encodable {

    /**
     * Context tag numbers from the ASN.1 sequence; encode and decode must use the same number for
     * each field, or decoding a value this record produced will fail or misread fields.
     */
    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;
    private static final int RESULT_FLAGS_TAG = 3;
    private static final int ITEM_COUNT_TAG = 4;
    private static final int ITEM_DATA_TAG = 5;
    private static final int FIRST_SEQUENCE_NUMBER_TAG = 6;

    /**
     * Absent optional fields must be Optional.empty() rather than null, because encode, equals and
     * hashCode call methods on them without null checks. itemCount is not checked against the
     * number of items actually inside itemData.
     */
    public ReadRangeAck {
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("ReadRangeAck objectIdentifier cannot be null");
        }
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("ReadRangeAck propertyIdentifier cannot be null");
        }
        if (propertyArrayIndex == null) {
            throw new IllegalArgumentException(
                    "ReadRangeAck propertyArrayIndex cannot be null (use Optional.empty())");
        }
        if (resultFlags == null) {
            throw new IllegalArgumentException("ReadRangeAck resultFlags cannot be null");
        }
        // The count is written as an UnsignedInteger, so a negative value is rejected here rather
        // than at encode time; zero is allowed, for example for an empty range.
        if (itemCount < 0) {
            throw new IllegalArgumentException("ReadRangeAck itemCount cannot be negative");
        }
        if (itemData == null) {
            throw new IllegalArgumentException("ReadRangeAck itemData cannot be null");
        }
        if (firstSequenceNumber == null) {
            throw new IllegalArgumentException(
                    "ReadRangeAck firstSequenceNumber cannot be null (use Optional.empty())");
        }
        // Copying the array means a caller who changes its own array afterwards cannot change this
        // record.
        itemData = itemData.clone();
    }

    /**
     * Convenience constructor without array index or first sequence number.
     */
    public ReadRangeAck(final ObjectIdentifier objectIdentifier,
                        final PropertyIdentifier propertyIdentifier,
                        final ResultFlags resultFlags,
                        final long itemCount,
                        final byte[] itemData) {
        // Passes Optional.empty() for both optional fields, so encode writes neither tag 2 nor tag
        // 6.
        this(objectIdentifier, propertyIdentifier, Optional.empty(), resultFlags,
                itemCount, itemData, Optional.empty());
    }

    /**
     * Returns a fresh copy on each call so that callers cannot modify the stored bytes.
     */
    @Override
    public byte[] itemData() {
        return itemData.clone();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        // Tag 2 is written only when an index is present; decode detects its absence because the
        // next tag is then context tag 3.
        propertyArrayIndex.ifPresent(index ->
                new UnsignedInteger(index).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        resultFlags.encode(buffer, RESULT_FLAGS_TAG);
        new UnsignedInteger(itemCount).encode(buffer, ITEM_COUNT_TAG);
        // itemData is written unchanged between the brackets, so it must already be a complete
        // element encoding; this method adds no framing of its own.
        buffer.writeOpeningTag(ITEM_DATA_TAG);
        buffer.writeBytes(itemData);
        buffer.writeClosingTag(ITEM_DATA_TAG);
        // The optional sequence number comes last, so when it is empty the encoding ends with
        // closing tag 5.
        firstSequenceNumber.ifPresent(seq ->
                new UnsignedInteger(seq).encode(buffer, FIRST_SEQUENCE_NUMBER_TAG));
    }

    /**
     * Decode a ReadRangeACK from the buffer.
     *
     * @param buffer source decode buffer
     * @return Decoded ReadRangeAck
     */
    public static ReadRangeAck decode(final DecodeBuffer buffer) {
        // Fields must be read in tag order, because each decode call expects its own tag number
        // next.
        final ObjectIdentifier objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        final PropertyIdentifier propertyIdentifier =
                PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

        Optional<Integer> propertyArrayIndex = Optional.empty();
        // Peeking does not consume anything. If the next tag is, for example, context tag 3 for
        // the result flags, the index stays empty and ResultFlags.decode reads that tag next.
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (next.isPrimitive() && next.isContextSpecific()
                    && next.number() == PROPERTY_ARRAY_INDEX_TAG) {
                // The unsigned value comes back as a long and is cast to int to match the
                // Optional<Integer> field.
                propertyArrayIndex = Optional.of(
                        (int) UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG).value());
            }
        }

        final ResultFlags resultFlags = ResultFlags.decode(buffer, RESULT_FLAGS_TAG);
        final long itemCount = UnsignedInteger.decode(buffer, ITEM_COUNT_TAG).value();
        // Takes the bytes enclosed by opening and closing tag 5 as they are, which matches how
        // encode wrote them.
        final byte[] itemData = buffer.readRawBracketedContent(ITEM_DATA_TAG);

        Optional<Long> firstSequenceNumber = Optional.empty();
        // The acknowledgement may end right after the item data, so hasRemaining is checked before
        // peeking for the optional tag 6.
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (next.isPrimitive() && next.isContextSpecific()
                    && next.number() == FIRST_SEQUENCE_NUMBER_TAG) {
                firstSequenceNumber = Optional.of(
                        UnsignedInteger.decode(buffer, FIRST_SEQUENCE_NUMBER_TAG).value());
            }
        }

        return new ReadRangeAck(objectIdentifier, propertyIdentifier, propertyArrayIndex,
                resultFlags, itemCount, itemData, firstSequenceNumber);
    }

    /**
     * Overridden because a record's generated equals compares arrays by reference; here itemData
     * is compared element by element.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof ReadRangeAck that)) return false;
        return objectIdentifier.equals(that.objectIdentifier)
                && propertyIdentifier.equals(that.propertyIdentifier)
                && propertyArrayIndex.equals(that.propertyArrayIndex)
                && resultFlags.equals(that.resultFlags)
                && itemCount == that.itemCount
                && firstSequenceNumber.equals(that.firstSequenceNumber)
                && Arrays.equals(itemData, that.itemData);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the factor 31, and uses Arrays.hashCode for the
        // bytes, so equal records produce equal hash codes.
        int result = objectIdentifier.hashCode();
        result = 31 * result + propertyIdentifier.hashCode();
        result = 31 * result + propertyArrayIndex.hashCode();
        result = 31 * result + resultFlags.hashCode();
        result = 31 * result + Long.hashCode(itemCount);
        result = 31 * result + firstSequenceNumber.hashCode();
        result = 31 * result + Arrays.hashCode(itemData);
        return result;
    }
}
