/*
 * Encodes and decodes a BACnet authentication peer as five application-tagged values in a fixed
 * order: host address, device number and three flags. No context tags identify the fields, so
 * decode must read them in exactly the order encode writes them. The overloads that take a tag
 * number place that same content between an opening and a closing tag of the caller's number, so
 * the peer can sit inside a larger constructed value.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;

/**
 * Authentication Peer SEQUENCE: host, device and the auth-aware, router and hub
 * flags, encoded in that order without context tags.
 */
public record AuthenticationPeer(
        HostNPort host,
        Unsigned32 device,
        BacnetBoolean authAware,
        BacnetBoolean router,
        BacnetBoolean hub
) implements Encodable {

    /**
     * Rejects every null field, so encode can call each component without checks and a decoded
     * peer is always complete.
     */
    public AuthenticationPeer {
        if (host == null || device == null || authAware == null || router == null || hub == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        host.encode(buffer);
        device.encode(buffer);
        authAware.encode(buffer);
        router.encode(buffer);
        hub.encode(buffer);
    }

    public static AuthenticationPeer decode(final DecodeBuffer buffer) {
        HostNPort host = HostNPort.decode(buffer);
        Unsigned32 device = Unsigned32.decode(buffer);
        BacnetBoolean authAware = BacnetBoolean.decode(buffer);
        BacnetBoolean router = BacnetBoolean.decode(buffer);
        BacnetBoolean hub = BacnetBoolean.decode(buffer);
        return new AuthenticationPeer(host, device, authAware, router, hub);
    }

    /**
     * Brackets the plain encoding. For example, with tag 3 the output is opening tag 3, the five
     * values, then closing tag 3.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Mirrors the bracketed encode: it checks the opening tag, decodes the five fields in order,
     * then requires the matching closing tag before returning.
     */
    public static AuthenticationPeer decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AuthenticationPeer value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
