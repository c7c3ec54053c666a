package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.EnrollmentSummary;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;

import java.util.ArrayList;
import java.util.List;

/**
 * GetEnrollmentSummary-Ack.
 *
 * <pre>
 * GetEnrollmentSummary-ACK ::= SEQUENCE {
 *   list-of-enrollment-summaries  [0] SEQUENCE OF EnrollmentSummary,
 *   more-events                   [1] BOOLEAN
 * }
 * </pre>
 *
 * @param listOfEnrollmentSummaries  All matching enrollment summaries (immutable)
 * @param moreEvents                 {@code true} if after the last returned
 *                                   enrollment there are more enrollments
 */
public record GetEnrollmentSummaryAck(
    List<EnrollmentSummary> listOfEnrollmentSummaries,
    boolean moreEvents) implements Encodable {

    /**
     * Context tag numbers come from the ASN.1 above; encode and decode must use the same numbers.
     */
    private static final int LIST_OF_ENROLLMENT_SUMMARIES_TAG = 0;
    private static final int MORE_EVENTS_TAG = 1;

    public GetEnrollmentSummaryAck {
        if (listOfEnrollmentSummaries == null) {
            throw new IllegalArgumentException(
                "GetEnrollmentSummaryAck listOfEnrollmentSummaries cannot be null");
        }
        // The copy keeps the record immutable; List.copyOf also throws NullPointerException for a
        // null element.
        listOfEnrollmentSummaries = List.copyOf(listOfEnrollmentSummaries);
    }

    @Override
    public List<EnrollmentSummary> listOfEnrollmentSummaries() {
        // Callers get an unmodifiable list and cannot change the record through it.
        return List.copyOf(listOfEnrollmentSummaries);
    }

    /**
     * Encode this service acknowledgement to the given buffer.
     *
     * @param buffer Target encode buffer
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // The list sits between opening and closing tag 0, so its end is found without a count; an
        // empty list is just the two tags.
        buffer.writeOpeningTag(LIST_OF_ENROLLMENT_SUMMARIES_TAG);
        for (final EnrollmentSummary summary : listOfEnrollmentSummaries) {
            summary.encode(buffer);
        }
        buffer.writeClosingTag(LIST_OF_ENROLLMENT_SUMMARIES_TAG);

        // more-events must come after closing tag 0 because decode reads it in that position.
        new BacnetBoolean(moreEvents).encode(buffer, MORE_EVENTS_TAG);
    }

    /**
     * Decode a GetEnrollmentSummary-Ack from the given buffer.
     *
     * @param buffer Source decode buffer
     * @return Decoded GetEnrollmentSummaryAck
     */
    public static GetEnrollmentSummaryAck decode(final DecodeBuffer buffer) {
        // Open tag 0 — list of enrollment summaries
        buffer.readTag();
        final List<EnrollmentSummary> summaries = new ArrayList<>();
        // Reads until the closing tag, so an empty list yields no summaries. Each
        // EnrollmentSummary.decode call must consume exactly one entry.
        while (!buffer.peekTag().closing()) {
            summaries.add(EnrollmentSummary.decode(buffer));
        }
        // Close tag 0
        buffer.readTag();

        final boolean moreEvents = BacnetBoolean.decode(buffer, MORE_EVENTS_TAG).value();

        return new GetEnrollmentSummaryAck(summaries, moreEvents);
    }
}
