/*
 * Models the GetEnrollmentSummary request as six independent optional filters, each written and
 * read as a context-tagged value numbered 0 to 5. Construction turns any null component into an
 * empty Optional, so encode and decode can call ifPresent on every field without null checks.
 * encode emits only the filters that are present, in ascending tag order. decode reverses this by
 * peeking at each tag and dispatching on its number until it meets a tag it does not own. The
 * no-argument constructor gives a request with every filter empty, which encodes to nothing.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.PriorityFilter;
import io.raldenia.edge.bacnet.type.enumerated.AcknowledgmentFilter;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * GetEnrollmentSummary-Request ::= SEQUENCE {
 *     acknowledgment-filter           [0] ENUMERATED OPTIONAL,
 *     recipient-process-identifier    [1] Unsigned OPTIONAL,
 *     event-state-filter              [2] BACnetEventState OPTIONAL,
 *     event-type-filter               [3] BACnetEventType OPTIONAL,
 *     priority-filter                 [4] BACnetPriorityFilter OPTIONAL,
 *     notification-class-filter       [5] Unsigned OPTIONAL
 * }
 */
public record GetEnrollmentSummaryRequest(
        Optional<AcknowledgmentFilter> acknowledgmentFilter,
        Optional<Long> recipientProcessIdentifier,
        Optional<EventState> eventStateFilter,
        Optional<EventType> eventTypeFilter,
        Optional<PriorityFilter> priorityFilter,
        Optional<Long> notificationClassFilter
) implements Encodable {

    /**
     * These tag numbers are shared by encode and decode, so changing one alters the wire format in
     * both directions. They must stay compile-time constants because decode uses them as switch
     * case labels.
     */
    private static final int ACKNOWLEDGMENT_FILTER_TAG = 0;
    private static final int RECIPIENT_PROCESS_IDENTIFIER_TAG = 1;
    private static final int EVENT_STATE_FILTER_TAG = 2;
    private static final int EVENT_TYPE_FILTER_TAG = 3;
    private static final int PRIORITY_FILTER_TAG = 4;
    private static final int NOTIFICATION_CLASS_FILTER_TAG = 5;

    /**
     * Delegates through the compact constructor, so all six components start empty.
     */
    public GetEnrollmentSummaryRequest() {
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty());
    }

    /**
     * Canonical constructor — normalises null Optionals to Optional.empty() for
     * all components.
     */
    public GetEnrollmentSummaryRequest {
        // After these six assignments no component is null, which encode and toString rely on.
        acknowledgmentFilter = (acknowledgmentFilter == null) ? Optional.empty() : acknowledgmentFilter;
        recipientProcessIdentifier = (recipientProcessIdentifier == null) ? Optional.empty() : recipientProcessIdentifier;
        eventStateFilter = (eventStateFilter == null) ? Optional.empty() : eventStateFilter;
        eventTypeFilter = (eventTypeFilter == null) ? Optional.empty() : eventTypeFilter;
        priorityFilter = (priorityFilter == null) ? Optional.empty() : priorityFilter;
        notificationClassFilter = (notificationClassFilter == null) ? Optional.empty() : notificationClassFilter;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // An absent filter writes no bytes at all. For example, a request holding only an
        // event-state filter produces just the [2] element. The call order here, tags 0 through 5,
        // fixes the order on the wire.
        acknowledgmentFilter.ifPresent(v -> v.encode(buffer, ACKNOWLEDGMENT_FILTER_TAG));
        // The recipient process identifier and the notification class are held as Long and wrapped
        // in UnsignedInteger only at encode time. The other filters encode themselves with the tag
        // they are given.
        recipientProcessIdentifier.ifPresent(v -> new UnsignedInteger(v).encode(buffer, RECIPIENT_PROCESS_IDENTIFIER_TAG));
        eventStateFilter.ifPresent(v -> v.encode(buffer, EVENT_STATE_FILTER_TAG));
        eventTypeFilter.ifPresent(v -> v.encode(buffer, EVENT_TYPE_FILTER_TAG));
        priorityFilter.ifPresent(v -> v.encode(buffer, PRIORITY_FILTER_TAG));
        notificationClassFilter.ifPresent(v -> new UnsignedInteger(v).encode(buffer, NOTIFICATION_CLASS_FILTER_TAG));
    }

    @Override
    public String toString() {
        // The Optional wrappers are printed as they are, so an absent filter shows as
        // Optional.empty rather than being omitted.
        return "GetEnrollmentSummaryRequest["
                + "acknowledgmentFilter=" + acknowledgmentFilter
                + ", recipientProcessIdentifier=" + recipientProcessIdentifier
                + ", eventStateFilter=" + eventStateFilter
                + ", eventTypeFilter=" + eventTypeFilter
                + ", priorityFilter=" + priorityFilter
                + ", notificationClassFilter=" + notificationClassFilter
                + "]";
    }

    /**
     * Accepts the tagged elements in any order and requires none of them. An empty buffer yields a
     * request with all six filters empty.
     */
    public static GetEnrollmentSummaryRequest decode(final DecodeBuffer buffer) {
        Optional<AcknowledgmentFilter> acknowledgmentFilter = Optional.empty();
        Optional<Long> recipientProcessIdentifier = Optional.empty();
        Optional<EventState> eventStateFilter = Optional.empty();
        Optional<EventType> eventTypeFilter = Optional.empty();
        Optional<PriorityFilter> priorityFilter = Optional.empty();
        Optional<Long> notificationClassFilter = Optional.empty();

        // Each pass peeks at the next tag and hands the buffer to the decoder for that tag number.
        // The loop ends when the buffer is exhausted, when the next tag is not context-specific,
        // or when its number lies outside 0 to 5.
        while (buffer.hasRemaining()) {
            final var tag = buffer.peekTag();
            // A tag that is not context-specific is not one of this request's filters, so decoding
            // stops without touching it.
            if (!tag.isContextSpecific()) {
                break;
            }
            // If a tag number appears twice, it is decoded both times and the later value replaces
            // the earlier one.
            switch (tag.number()) {
                case ACKNOWLEDGMENT_FILTER_TAG -> acknowledgmentFilter = Optional.of(AcknowledgmentFilter.decode(buffer, ACKNOWLEDGMENT_FILTER_TAG));
                case RECIPIENT_PROCESS_IDENTIFIER_TAG -> recipientProcessIdentifier = Optional.of(UnsignedInteger.decode(buffer, RECIPIENT_PROCESS_IDENTIFIER_TAG).value());
                case EVENT_STATE_FILTER_TAG -> eventStateFilter = Optional.of(EventState.decode(buffer, EVENT_STATE_FILTER_TAG));
                case EVENT_TYPE_FILTER_TAG -> eventTypeFilter = Optional.of(EventType.decode(buffer, EVENT_TYPE_FILTER_TAG));
                case PRIORITY_FILTER_TAG -> priorityFilter = Optional.of(PriorityFilter.decode(buffer, PRIORITY_FILTER_TAG));
                case NOTIFICATION_CLASS_FILTER_TAG -> notificationClassFilter = Optional.of(UnsignedInteger.decode(buffer, NOTIFICATION_CLASS_FILTER_TAG).value());
                // An unknown context tag number, such as 6, ends decoding with the filters
                // gathered so far. That element itself is not decoded here.
                default -> {
                    return new GetEnrollmentSummaryRequest(acknowledgmentFilter, recipientProcessIdentifier,
                            eventStateFilter, eventTypeFilter, priorityFilter, notificationClassFilter);
                }
            }
        }
        // Reached when the buffer runs out or a non-context tag broke the loop. The result has the
        // same shape as the early return in the default branch.
        return new GetEnrollmentSummaryRequest(acknowledgmentFilter, recipientProcessIdentifier,
                eventStateFilter, eventTypeFilter, priorityFilter, notificationClassFilter);
    }
}
