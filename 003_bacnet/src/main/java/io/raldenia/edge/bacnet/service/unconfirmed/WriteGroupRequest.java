/*
 * Holds a WriteGroup request and converts it to and from its tagged encoding. The compact
 * constructor rejects null components and stores an unmodifiable copy of the change list, and the
 * accessor returns a further copy, so callers cannot alter a request once it is built. encode
 * writes the group number (tag 0), the write priority (tag 1), the change entries bracketed by
 * opening and closing tag 2, and the optional inhibit-delay flag (tag 3). decode reads the same
 * elements back in the same order.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.GroupChannelValue;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * WriteGroup unconfirmed request.
 *
 * <p>It targets a control group containing channel-property values that should
 * be written together at the supplied write priority.</p>
 */
public record WriteGroupRequest(
        Unsigned32 groupNumber,
        UnsignedInteger writePriority,
        List<GroupChannelValue> changeList,
        Optional<BacnetBoolean> inhibitDelay
) implements Encodable {

    /**
     * Context tag numbers shared by encode and decode; decode also compares INHIBIT_DELAY_TAG
     * against a peeked tag to decide whether the optional flag is present.
     */
    private static final int GROUP_NUMBER_TAG = 0;
    private static final int WRITE_PRIORITY_TAG = 1;
    private static final int CHANGE_LIST_TAG = 2;
    private static final int INHIBIT_DELAY_TAG = 3;

    public WriteGroupRequest {
        if (groupNumber == null) throw new IllegalArgumentException("WriteGroupRequest groupNumber cannot be null");
        if (writePriority == null) throw new IllegalArgumentException("WriteGroupRequest writePriority cannot be null");
        if (changeList == null) throw new IllegalArgumentException("WriteGroupRequest changeList cannot be null");
        if (inhibitDelay == null) {
            throw new IllegalArgumentException("WriteGroupRequest inhibitDelay cannot be null (use Optional.empty())");
        }
        // List.copyOf also rejects null elements, so a change list containing null fails here with
        // a NullPointerException.
        changeList = List.copyOf(changeList);
    }

    @Override
    public List<GroupChannelValue> changeList() {
        return List.copyOf(changeList);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        groupNumber.encode(buffer, GROUP_NUMBER_TAG);
        writePriority.encode(buffer, WRITE_PRIORITY_TAG);
        // The entries are written between a matching opening and closing tag, so an empty change
        // list still produces the tag pair with nothing inside it.
        buffer.writeOpeningTag(CHANGE_LIST_TAG);
        for (GroupChannelValue value : changeList) {
            value.encode(buffer);
        }
        buffer.writeClosingTag(CHANGE_LIST_TAG);
        inhibitDelay.ifPresent(v -> v.encode(buffer, INHIBIT_DELAY_TAG));
    }

    public static WriteGroupRequest decode(final DecodeBuffer buffer) {
        Unsigned32 groupNumber = Unsigned32.decode(buffer, GROUP_NUMBER_TAG);
        UnsignedInteger writePriority = UnsignedInteger.decode(buffer, WRITE_PRIORITY_TAG);

        List<GroupChannelValue> changeList = new ArrayList<>();
        buffer.readTag(); // opening
        // Entries are decoded until the next tag is a closing tag. The peek only lands on an entry
        // boundary if GroupChannelValue.decode consumes exactly one whole entry each time.
        while (!buffer.peekTag().closing()) {
            changeList.add(GroupChannelValue.decode(buffer));
        }
        buffer.readTag(); // closing

        Optional<BacnetBoolean> inhibitDelay = Optional.empty();
        // The inhibit-delay flag is optional and comes last. It is decoded only when bytes remain
        // and the next tag is context-specific with number 3; otherwise the field stays empty and
        // any remaining bytes are left in the buffer.
        if (buffer.hasRemaining()) {
            Tag maybeInhibit = buffer.peekTag();
            if (maybeInhibit.isContextSpecific() && maybeInhibit.number() == INHIBIT_DELAY_TAG) {
                inhibitDelay = Optional.of(BacnetBoolean.decode(buffer, INHIBIT_DELAY_TAG));
            }
        }
        return new WriteGroupRequest(groupNumber, writePriority, changeList, inhibitDelay);
    }
}
