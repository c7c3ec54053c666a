package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.EventSummary;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;

import java.util.ArrayList;
import java.util.List;

/**
 * GetEventInformation-ACK.
 *
 * <pre>
 * GetEventInformation-ACK ::= SEQUENCE {
 *   list-of-event-summaries  [0] SEQUENCE OF EventSummary,
 *   more-events              [1] BOOLEAN
 * }
 * </pre>
 *
 * @param listOfEventSummaries  All matching event summaries (immutable)
 * @param moreEvents            {@code true} if after the last returned event
 *                              there are more events
 */
public record GetEventInformationAck(
    List<EventSummary> listOfEventSummaries,
    boolean moreEvents) implements Encodable {

    /**
     * Context tag numbers from the ASN.1 above; encode and decode share them.
     */
    private static final int LIST_OF_EVENT_SUMMARIES_TAG = 0;
    private static final int MORE_EVENTS_TAG = 1;

    public GetEventInformationAck {
        if (listOfEventSummaries == null) {
            throw new IllegalArgumentException(
                "GetEventInformationAck listOfEventSummaries cannot be null");
        }
        // The copy keeps the record immutable; List.copyOf throws NullPointerException for a null
        // element.
        listOfEventSummaries = List.copyOf(listOfEventSummaries);
    }

    @Override
    public List<EventSummary> listOfEventSummaries() {
        // Returns an unmodifiable list, so the record cannot be changed through it.
        return List.copyOf(listOfEventSummaries);
    }

    /**
     * Encode this service acknowledgement to the given buffer.
     *
     * @param buffer Target encode buffer
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // Opening and closing tag 0 mark where the list ends; an empty list encodes as just the
        // two tags.
        buffer.writeOpeningTag(LIST_OF_EVENT_SUMMARIES_TAG);
        for (final EventSummary summary : listOfEventSummaries) {
            summary.encode(buffer);
        }
        buffer.writeClosingTag(LIST_OF_EVENT_SUMMARIES_TAG);

        new BacnetBoolean(moreEvents).encode(buffer, MORE_EVENTS_TAG);
    }

    /**
     * Decode a GetEventInformation-Ack from the given buffer.
     *
     * @param buffer Source decode buffer
     * @return Decoded GetEventInformationAck
     */
    public static GetEventInformationAck decode(final DecodeBuffer buffer) {
        // Open tag 0 — list of event summaries
        buffer.readTag();
        final List<EventSummary> summaries = new ArrayList<>();
        // Stops at the closing tag, so an opening tag followed directly by a closing tag gives an
        // empty list. Each EventSummary.decode call must consume one whole summary.
        while (!buffer.peekTag().closing()) {
            summaries.add(EventSummary.decode(buffer));
        }
        // Close tag 0
        buffer.readTag();

        // more-events is read only after closing tag 0 has been consumed.
        final boolean moreEvents = BacnetBoolean.decode(buffer, MORE_EVENTS_TAG).value();

        return new GetEventInformationAck(summaries, moreEvents);
    }
}
