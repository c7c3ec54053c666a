package io.raldenia.edge.bacnet.transport.mstp;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * A decoded MS/TP frame: the fixed header (frame type, destination, source)
 * plus the optional data field. CRCs are handled at the codec/decoder level
 * and are not part of this value object.
 *
 * <p>The frame type is held as a raw octet so that proprietary types
 * {@code 128}-{@code 255} can be carried and decoded without loss; the
 * standard types are available through {@link MstpFrameType} by way of
 * {@link #frameType()}.
 *
 * @see MstpFrameCodec
 * @see MstpFrameDecoder
 */
public final class MstpFrame {

    private final int frameTypeId;
    private final int destinationAddress;
    private final int sourceAddress;
    private final byte[] data;

    /**
     * Constructs a frame.
     *
     * @param frameTypeId        frame type octet ({@code 0x00}-{@code 0xFF})
     * @param destinationAddress destination MAC address
     *                           ({@code 0x00}-{@code 0xFF}, {@code 0xFF}
     *                           broadcasts)
     * @param sourceAddress      source MAC address
     *                           ({@code 0x00}-{@code 0xFF})
     * @param data               data field, possibly empty, at most
     *                           {@link MstpConstants#MAX_FRAME_DATA_LENGTH} octets
     * @throws IllegalArgumentException if the data is null or exceeds the maximum length
     */
    public MstpFrame(final int frameTypeId, final int destinationAddress,
                     final int sourceAddress, final byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("MstpFrame data cannot be null");
        }
        // Enforcing the limit here means every frame's length fits the two header length octets
        // the codec writes.
        if (data.length > MstpConstants.MAX_FRAME_DATA_LENGTH) {
            throw new IllegalArgumentException("MS/TP frame data length "
                    + data.length + " exceeds maximum "
                    + MstpConstants.MAX_FRAME_DATA_LENGTH);
        }
        // Out-of-range arguments are truncated to their low octet, not rejected: -1 becomes 255
        // (broadcast) and 256 becomes 0.
        this.frameTypeId = frameTypeId & 0xFF;
        this.destinationAddress = destinationAddress & 0xFF;
        this.sourceAddress = sourceAddress & 0xFF;
        // Copied so later changes to the caller's array cannot alter this frame. Together with
        // data() copying, the frame never changes after construction.
        this.data = data.clone();
    }

    /** Convenience constructor taking the type from the {@link MstpFrameType} enum. */
    public MstpFrame(final MstpFrameType frameType, final int destinationAddress,
                     final int sourceAddress, final byte[] data) {
        // A null frameType throws NullPointerException here, before the data checks run.
        this(frameType.id(), destinationAddress, sourceAddress, data);
    }

    /** Returns the raw frame type octet ({@code 0x00}-{@code 0xFF}), preserving proprietary types. */
    public int frameTypeId() {
        return frameTypeId;
    }

    /** Returns the standard {@link MstpFrameType}, or empty for a proprietary type. */
    public Optional<MstpFrameType> frameType() {
        return MstpFrameType.forId(frameTypeId);
    }

    /** Returns the destination MAC address ({@code 0x00}-{@code 0xFF}). */
    public int destinationAddress() {
        return destinationAddress;
    }

    /** Returns the source MAC address ({@code 0x00}-{@code 0xFF}). */
    public int sourceAddress() {
        return sourceAddress;
    }

    /** Returns the data field length ({@code 0} for a header-only frame). */
    public int length() {
        return data.length;
    }

    /** Returns a defensive copy of the data field, possibly empty. */
    public byte[] data() {
        return data.clone();
    }

    /** Returns {@code true} if the frame is addressed to the given station. */
    public boolean isForStation(final int station) {
        // The argument is masked the same way as the stored address, so isForStation(-1) matches
        // the broadcast destination 255.
        return destinationAddress == (station & 0xFF);
    }

    /** Returns {@code true} if the frame is a global broadcast. */
    public boolean isBroadcast() {
        return destinationAddress == MstpConstants.BROADCAST_ADDRESS;
    }

    /** Returns {@code true} if the frame is addressed to the given station or is a broadcast. */
    public boolean isForStationOrBroadcast(final int station) {
        return isForStation(station) || isBroadcast();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MstpFrame that)) {
            return false;
        }
        // Data is compared by content, not by array identity. CRCs are not fields, so they never
        // affect equality.
        return frameTypeId == that.frameTypeId
                && destinationAddress == that.destinationAddress
                && sourceAddress == that.sourceAddress
                && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(frameTypeId, destinationAddress, sourceAddress);
        // Arrays.hashCode agrees with the Arrays.equals test above, so equal frames hash alike.
        return 31 * result + Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Prints only the data length, not its octets; the type is shown in hex and the addresses
        // in decimal.
        return "MstpFrame[type=0x" + String.format("%02X", frameTypeId)
                + ", dest=" + destinationAddress
                + ", src=" + sourceAddress
                + ", length=" + data.length + "]";
    }
}
