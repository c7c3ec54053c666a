/*
 * Models the six-byte payload of an Advertisement message. An instance is built either from field
 * values, which are masked to their wire widths, or by reading the four fields from a DecodeBuffer
 * in wire order. encode writes the same fields in the same order, so a decode followed by an
 * encode reproduces the input except for the direct-connections byte. Equality, hash and text form
 * all use the four stored values.
 */
package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Objects;

/**
 * BVLL payload carried in an {@code Advertisement} SC function (0x04).
 *
 * <p>Wire format (6 bytes total):
 *
 * <pre>
 *   byte  0    : Connection-Status (1 = primary, 2 = failover, else 0)
 *   byte  1    : Accept-Direct-Connections (0 = false, non-zero = true)
 *   bytes 2-3  : Maximum-BVLC-Length (big-endian)
 *   bytes 4-5  : Maximum-NPDU-Length (big-endian)
 * </pre>
 */
public final class ScPayloadAdvertisement {

    public static final int CONNECTION_STATUS_NONE = 0;
    public static final int CONNECTION_STATUS_PRIMARY = 1;
    public static final int CONNECTION_STATUS_FAILOVER = 2;

    private final int connectionStatus;
    private final boolean acceptsDirectConnections;
    private final int maxBvlcLength;
    private final int maxNpduLength;

    public ScPayloadAdvertisement(final int connectionStatus,
                                  final boolean acceptsDirectConnections,
                                  final int maxBvlcLength,
                                  final int maxNpduLength) {
        // Masking keeps each value within its wire field, so out-of-range input is truncated
        // without error: a status of 0x1FF becomes 0xFF, and a length of 70000 becomes 4464 (70000
        // minus 65536).
        this.connectionStatus = connectionStatus & 0xFF;
        this.acceptsDirectConnections = acceptsDirectConnections;
        this.maxBvlcLength = maxBvlcLength & 0xFFFF;
        this.maxNpduLength = maxNpduLength & 0xFFFF;
    }

    /**
     * Consumes exactly six bytes and leaves any later bytes in the buffer. The status byte is not
     * checked against the three constants, so any value from 0 to 255 is kept.
     */
    public ScPayloadAdvertisement(final DecodeBuffer buf) {
        this.connectionStatus = buf.readUnsignedByte();
        // Any non-zero byte reads as true, and encode writes true as 1, so a wire byte of 5 comes
        // back as 1.
        this.acceptsDirectConnections = buf.readUnsignedByte() != 0;
        this.maxBvlcLength = (int) buf.readUnsignedInt(2);
        this.maxNpduLength = (int) buf.readUnsignedInt(2);
    }

    public int connectionStatus() {
        return connectionStatus;
    }

    public boolean acceptsDirectConnections() {
        return acceptsDirectConnections;
    }

    public int maxBvlcLength() {
        return maxBvlcLength;
    }

    public int maxNpduLength() {
        return maxNpduLength;
    }

    /**
     * The field order here must match the decoding constructor, or round-trips would swap fields.
     */
    public void encode(final EncodeBuffer buf) {
        buf.writeByte(connectionStatus);
        buf.writeByte(acceptsDirectConnections ? 1 : 0);
        buf.writeUnsignedInt(maxBvlcLength, 2);
        buf.writeUnsignedInt(maxNpduLength, 2);
    }

    public byte[] toByteArray() {
        final EncodeBuffer buf = new EncodeBuffer();
        encode(buf);
        return buf.toByteArray();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof final ScPayloadAdvertisement other)) {
            return false;
        }
        return connectionStatus == other.connectionStatus
                && acceptsDirectConnections == other.acceptsDirectConnections
                && maxBvlcLength == other.maxBvlcLength
                && maxNpduLength == other.maxNpduLength;
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionStatus, acceptsDirectConnections, maxBvlcLength, maxNpduLength);
    }

    @Override
    public String toString() {
        return "ScPayloadAdvertisement{status=" + connectionStatus
                + ", acceptDirect=" + acceptsDirectConnections
                + ", maxBvlc=" + maxBvlcLength
                + ", maxNpdu=" + maxNpduLength
                + '}';
    }
}
