/*
 * Pairs a recipient with an unsigned process identifier and converts the pair to and from its
 * tagged form. Both encode paths share writeFields and both decode paths share readFields, so the
 * body order is fixed: the recipient inside opening and closing tag 0, then the identifier under
 * context tag 1. The overloads taking a context tag number add one outer opening and closing pair
 * around that body.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

public record RecipientProcess(Recipient recipient, UnsignedInteger processIdentifier)
        implements Encodable {

    private static final int RECIPIENT_TAG = 0;
    private static final int PROCESS_IDENTIFIER_TAG = 1;

    /**
     * Rejects null fields so that encode never meets a missing value; decode also goes through
     * this check when it builds the record.
     */
    public RecipientProcess {
        if (recipient == null || processIdentifier == null) {
            throw new IllegalArgumentException("RecipientProcess fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        writeFields(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        writeFields(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    private void writeFields(final EncodeBuffer buffer) {
        // The recipient choice carries its own tag 0 or 1, so it is wrapped in a separate tag-0
        // pair here; readFields expects exactly this nesting.
        buffer.writeOpeningTag(RECIPIENT_TAG);
        recipient.encode(buffer);
        buffer.writeClosingTag(RECIPIENT_TAG);
        processIdentifier.encode(buffer, PROCESS_IDENTIFIER_TAG);
    }

    public static RecipientProcess decode(final DecodeBuffer buffer) {
        return readFields(buffer);
    }

    public static RecipientProcess decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final RecipientProcess value = readFields(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    /**
     * Reads in exactly the order writeFields writes, with no optional or reordered parts.
     */
    private static RecipientProcess readFields(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, RECIPIENT_TAG);
        final Recipient recipient = Recipient.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, RECIPIENT_TAG);
        final UnsignedInteger processIdentifier =
                UnsignedInteger.decode(buffer, PROCESS_IDENTIFIER_TAG);
        return new RecipientProcess(recipient, processIdentifier);
    }
}
