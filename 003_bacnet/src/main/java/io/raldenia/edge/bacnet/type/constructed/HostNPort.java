/*
 * Encodes and decodes a host-and-port pair as a BACnet constructed sequence: the host under
 * context tag 0, then the port, when present, as an Unsigned16 under context tag 1. The tagged
 * variants wrap the same content in an opening and closing tag so the pair can sit as a field
 * inside a larger type.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;

import java.util.Optional;

/** HostNPort ::= SEQUENCE { host [0] HostAddress, port [1] Unsigned16 OPTIONAL } */
public record HostNPort(HostAddress host, Optional<Integer> port) implements Encodable {

    private static final int HOST_TAG = 0;
    private static final int PORT_TAG = 1;

    /**
     * Rejects null for either component; a missing port must be Optional.empty(), not null.
     */
    public HostNPort {
        if (host == null || port == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    public HostNPort(final HostAddress host) {
        this(host, Optional.empty());
    }

    public HostNPort(final HostAddress host, final int port) {
        this(host, Optional.of(port));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        host.encode(buffer, HOST_TAG);
        // An absent port writes nothing, so the decoder tells the two cases apart only by whether
        // tag 1 follows the host.
        port.ifPresent(p -> new Unsigned16(p).encode(buffer, PORT_TAG));
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static HostNPort decode(final DecodeBuffer buffer) {
        final HostAddress host = HostAddress.decode(buffer, HOST_TAG);
        Optional<Integer> port = Optional.empty();
        // The end-of-data check comes first so an unwrapped pair at the very end does not peek
        // past the data; any other next tag, such as an enclosing closing tag, leaves the port
        // empty and that tag unconsumed.
        if (buffer.hasRemaining()) {
            final Tag tag = buffer.peekTag();
            if (tag.isContextSpecific() && tag.number() == PORT_TAG) {
                port = Optional.of(Unsigned16.decode(buffer, PORT_TAG).intValue());
            }
        }
        return new HostNPort(host, port);
    }

    public static HostNPort decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final HostNPort value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
