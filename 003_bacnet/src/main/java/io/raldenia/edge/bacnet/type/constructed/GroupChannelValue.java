/*
 * Represents a channel write entry as a sequence: a channel number under context tag 0, an
 * optional overriding priority under context tag 1, then a channel value that encodes itself.
 * Decode reads the same three parts in that order and detects the optional priority by peeking the
 * next tag.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

public record GroupChannelValue(
        Unsigned16 channel,
        Optional<UnsignedInteger> overridingPriority,
        ChannelValue value) implements Encodable {

    private static final int CHANNEL_TAG = 0;
    private static final int OVERRIDING_PRIORITY_TAG = 1;

    public GroupChannelValue {
        // An absent priority must be passed as Optional.empty() rather than null.
        if (channel == null || overridingPriority == null || value == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        channel.encode(buffer, CHANNEL_TAG);
        overridingPriority.ifPresent(p -> p.encode(buffer, OVERRIDING_PRIORITY_TAG));
        value.encode(buffer);
    }

    public static GroupChannelValue decode(DecodeBuffer buffer) {
        Unsigned16 channel = Unsigned16.decode(buffer, CHANNEL_TAG);
        Optional<UnsignedInteger> overridingPriority = Optional.empty();
        // The hasRemaining guard keeps peekTag off an exhausted buffer; if the next tag is not
        // context tag 1, nothing is consumed and ChannelValue.decode starts at that tag.
        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == OVERRIDING_PRIORITY_TAG) {
                overridingPriority = Optional.of(UnsignedInteger.decode(buffer, OVERRIDING_PRIORITY_TAG));
            }
        }
        ChannelValue value = ChannelValue.decode(buffer);
        return new GroupChannelValue(channel, overridingPriority, value);
    }
}
