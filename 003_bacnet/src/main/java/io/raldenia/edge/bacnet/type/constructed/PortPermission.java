/*
 * Pairs a port identifier with an enabled flag, encoding and decoding them as context tags 0 and 1
 * in that order.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/** Permission for a single port. */
public record PortPermission(
        UnsignedInteger portId,
        BacnetBoolean enabled) implements Encodable {

    private static final int PORT_ID_TAG = 0;
    private static final int ENABLED_TAG = 1;

    /**
     * Both fields are required because neither is optional on the wire; decode reads both in a
     * fixed order.
     */
    public PortPermission {
        if (portId == null) {
            throw new IllegalArgumentException("portId cannot be null");
        }
        if (enabled == null) {
            throw new IllegalArgumentException("enabled cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        portId.encode(buffer, PORT_ID_TAG);
        enabled.encode(buffer, ENABLED_TAG);
    }

    public static PortPermission decode(final DecodeBuffer buffer) {
        // The port id must be read before the enabled flag, because each decode expects its own
        // context tag number at the current position.
        final UnsignedInteger portId = UnsignedInteger.decode(buffer, PORT_ID_TAG);
        final BacnetBoolean enabled = BacnetBoolean.decode(buffer, ENABLED_TAG);
        return new PortPermission(portId, enabled);
    }
}
