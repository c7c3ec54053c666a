package io.raldenia.edge.bacnet.type;

/**
 * A BACnet value that can encode itself to wire bytes.
 */
public interface Encodable {

    /**
     * Encodes this value to the given buffer.
     *
     * @param buffer the encode buffer
     */
    void encode(EncodeBuffer buffer);
}
