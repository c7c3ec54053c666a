package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Objects;
import java.util.UUID;

/**
 * Payload of a CONNECT-REQUEST secure-connect PDU.
 *
 * <p>Wire layout, 26 octets total:</p>
 * <pre>
 *   0-5    6-21   22-23  24-25
 *  +------+------+------+------+
 *  | VMAC | UUID |max-  |max-  |
 *  |(6B)  |(16B) |bvlc  |npdu  |
 *  +------+------+------+------+
 * </pre>
 *
 * <p>The payload for a CONNECT-REQUEST consists of four parts:</p>
 * <ul>
 *   <li>Device VMAC address (6 octets)</li>
 *   <li>Device UUID (16 octets)</li>
 *   <li>maximum acceptable BVLC-length (2 octets BE)</li>
 *   <li>maximum acceptable NPDU-length (2 octets BE)</li>
 * </ul>
 *
 * @see ScVmac
 * @see ScPayloadConnectAccept
 */
public final class ScPayloadConnectRequest {

    /**
     * 6 VMAC octets plus 16 UUID octets plus 2 and 2 length octets gives 26.
     */
    private static final int PAYLOAD_LENGTH = 26;

    private final ScVmac vmac;
    private final UUID uuid;
    private final int maxBvlcLength;
    private final int maxNpduLength;

    /**
     * Creates a CONNECT-REQUEST payload.
     *
     * @param vmac          the device VMAC address
     * @param uuid          the device UUID
     * @param maxBvlcLength maximum BVLC length in octets
     * @param maxNpduLength maximum NPDU length in octets
     */
    public ScPayloadConnectRequest(
            final ScVmac vmac, final UUID uuid, final int maxBvlcLength, final int maxNpduLength) {
        this.vmac = Objects.requireNonNull(vmac, "vmac cannot be null");
        this.uuid = Objects.requireNonNull(uuid, "uuid cannot be null");
        // Lengths keep the low 16 bits of their 2-octet field, so 70000 becomes 4464 and -1
        // becomes 65535.
        this.maxBvlcLength = maxBvlcLength & 0xFFFF;
        this.maxNpduLength = maxNpduLength & 0xFFFF;
    }

    /**
     * Decodes a payload from a decode buffer.
     *
     * @param buf the decode buffer containing the payload
     */
    public ScPayloadConnectRequest(final DecodeBuffer buf) {
        // Field order must mirror encode, since a change on one side shifts every later field.
        this.vmac = ScVmac.decode(buf);
        this.uuid = decodeUuid(buf);
        this.maxBvlcLength = (int) buf.readUnsignedInt(2);
        this.maxNpduLength = (int) buf.readUnsignedInt(2);
    }

    /**
     * Gets the device VMAC address.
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
        encodeUuid(buf, this.uuid);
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

    // ---- UUID helpers (big-endian: most significant 8 octets, then least significant 8) ----

    static UUID decodeUuid(final DecodeBuffer buf) {
        // UUID halves are often negative as longs. A round trip needs the 8-octet read and write
        // to keep all 64 bits unchanged.
        final long msb = buf.readUnsignedInt(8);
        final long lsb = buf.readUnsignedInt(8);
        return new UUID(msb, lsb);
    }

    /**
     * For UUID 00112233-4455-6677-8899-aabbccddeeff the octets go out as 00 11 22 through ee ff,
     * the same order as its text form.
     */
    static void encodeUuid(final EncodeBuffer buf, final UUID uuid) {
        buf.writeUnsignedInt(uuid.getMostSignificantBits(), 8);
        buf.writeUnsignedInt(uuid.getLeastSignificantBits(), 8);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScPayloadConnectRequest other)) {
            return false;
        }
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
        return "ScPayloadConnectRequest{"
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
