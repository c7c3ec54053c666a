package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of named property values.
 *
 * <pre>
 * BACnetNameValueCollection ::= SEQUENCE OF BACnetNameValue
 * </pre>
 */
public record NameValueCollection(List<NameValue> members) implements Encodable {

    /** Context tag for the opening/closing member SEQUENCE. */
    private static final int MEMBERS_TAG = 0;

    public NameValueCollection {
        if (members == null) {
            throw new IllegalArgumentException("members cannot be null");
        }
        // List.copyOf makes the list immutable and throws NullPointerException on a null element.
        members = List.copyOf(members);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeOpeningTag(MEMBERS_TAG);
        for (final NameValue member : members) {
            member.encode(buffer);
        }
        buffer.writeClosingTag(MEMBERS_TAG);
    }

    /** Decodes all members until the matching member-sequence closing tag. */
    public static NameValueCollection decode(final DecodeBuffer buffer) {
        // An opening tag followed directly by a closing tag gives an empty collection.
        ConstructedTags.requireOpeningTag(buffer, MEMBERS_TAG);
        final List<NameValue> members = new ArrayList<>();
        // Any closing tag ends the loop; requireClosingTag then checks that its number is zero.
        while (!buffer.peekTag().closing()) {
            members.add(NameValue.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, MEMBERS_TAG);
        return new NameValueCollection(members);
    }
}
