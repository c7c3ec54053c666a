package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Objects;
import java.util.UUID;

/**
 * Payload of a CONNECT-ACCEPT secure-connect PDU.
 *
 * <pre>
 *   0-5    6-21   22-23  24-25
 *  +------+------+------+------+
 *  | VMAC | UUID |max-  |max-  |
 *  |(6B)  |(16B) |bvlc  |npdu  |
 *  +------+------+------+------+
 * </pre>
 *
 * <p>The payload for a CONNECT-ACCEPT consists of four parts:</p>
 * <ul>
 *   <li>VMAC address (6 octets)</li>
 *   <li>Device UUID (16 octets)</li>
 *   <li>maximum acceptable BVLC-length (2 octets BE)</li>
 *   <li>maximum acceptable NPDU-length (2 octets BE)</li>
 * </ul>
 *
 * <p>Serialisation and deserialisation of the UUID reuse the helpers shared with the
 * CONNECT-REQUEST.</p>
 *
 * @see ScPayloadConnectRequest
 */
public final class ScPayloadConnectAccept {

    private final ScVmac vmac;
    private final UUID uuid;
    private final int maxBvlcLength;
    private final int maxNpduLength;

    /**
     * Creates a CONNECT-ACCEPT payload.
     *
     * @param vmac          the VMAC address
     * @param uuid          the device UUID
     * @param maxBvlcLength maximum BVLC length in octets
     * @param maxNpduLength maximum NPDU length in octets
     */
    public ScPayloadConnectAccept(
            final ScVmac vmac, final UUID uuid, final int maxBvlcLength, final int maxNpduLength) {
        // Both references are checked here, and the decoder always builds new objects. That lets
        // equals, hashCode and encode dereference them without null checks.
        this.vmac = Objects.requireNonNull(vmac, "vmac cannot be null");
        this.uuid = Objects.requireNonNull(uuid, "uuid cannot be null");
        // Lengths keep the low 16 bits to fit their 2-octet wire field: 70000 becomes 4464 and -1
        // becomes 65535.
        this.maxBvlcLength = maxBvlcLength & 0xFFFF;
        this.maxNpduLength = maxNpduLength & 0xFFFF;
    }

    /**
     * Decodes a payload from a decode buffer.
     *
     * @param buf the decode buffer containing the payload
     */
    public ScPayloadConnectAccept(final DecodeBuffer buf) {
        // Reads must follow the encode order: 6 VMAC octets, 16 UUID octets, then two 2-octet
        // lengths, 26 octets in all.
        this.vmac = ScVmac.decode(buf);
        this.uuid = ScPayloadConnectRequest.decodeUuid(buf);
        this.maxBvlcLength = (int) buf.readUnsignedInt(2);
        this.maxNpduLength = (int) buf.readUnsignedInt(2);
    }

    /**
     * Gets the VMAC address.
     *
     * @return the VMAC address
     */
    public ScVmac vmac() {
        return this.vmac;
    }

    /**
     * Gets the device UUID.
     *
     * @return the UUID
     */
    public UUID uuid() {
        return this.uuid;
    }

    /**
     * Gets the maximum acceptable BVLC length.
     *
     * @return the max BVLC length in octets
     */
    public int maxBvlcLength() {
        return this.maxBvlcLength;
    }

    /**
     * Gets the maximum acceptable NPDU length.
     *
     * @return the max NPDU length in octets
     */
    public int maxNpduLength() {
        return this.maxNpduLength;
    }

    /**
     * Encodes this payload to an encode buffer.
     *
     * @param buf the encode buffer to write to
     */
    public void encode(final EncodeBuffer buf) {
        this.vmac.encode(buf);
        ScPayloadConnectRequest.encodeUuid(buf, this.uuid);
        buf.writeUnsignedInt(this.maxBvlcLength, 2);
        buf.writeUnsignedInt(this.maxNpduLength, 2);
    }

    /**
     * Encodes this payload to a byte array.
     *
     * @return the encoded bytes
     */
    public byte[] toByteArray() {
        final var buf = new EncodeBuffer();
        encode(buf);
        return buf.toByteArray();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScPayloadConnectAccept other)) {
            return false;
        }
        // The integer fields are compared first, before the object comparisons.
        return this.maxBvlcLength == other.maxBvlcLength
                && this.maxNpduLength == other.maxNpduLength
                && this.vmac.equals(other.vmac)
                && this.uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.vmac, this.uuid, this.maxBvlcLength, this.maxNpduLength);
    }

    @Override
    public String toString() {
        return "ScPayloadConnectAccept{"
                + "vmac="
                + this.vmac
                + ", uuid="
                + this.uuid
                + ", maxBvlc="
                + this.maxBvlcLength
                + ", maxNpdu="
                + this.maxNpduLength
                + '}';
    }
}
