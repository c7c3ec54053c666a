package io.raldenia.edge.bacnet.transport.ip;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes and decodes {@link BvlcMessage} values to and from complete BACnet/IP BVLC datagrams — 4-octet {@code Type} +
 * {@code BVLC Function} + {@code Length} header followed by the payload.
 *
 * <p>This frames <em>any</em> supported BVLC function, including {@code Forwarded-NPDU}.
 *
 * <p>Stateless and thread-safe; all state is passed in.
 */
public final class BvlcCodec {

    /** The {@code Type} octet identifying a BACnet/IP BVLL datagram. */
    private static final int BVLC_TYPE = 0x81;

    /** The fixed {@code Type} ({@code 1}) + {@code BVLC Function} ({@code 1}) + {@code Length} ({@code 2}) header, in octets. */
    private static final int HEADER_LENGTH = 4;

    /** The size of the {@code BVLC Length} field, in octets. */
    private static final int LENGTH_FIELD_SIZE = 2;

    /** The {@code Registration-Request-Time-To-Live} field size. */
    private static final int TIME_FIELD_SIZE = 2;

    private BvlcCodec() {

    }

    /** Encodes {@code message} to a complete BVLC datagram (header plus payload). */
    public static byte[] encode(final BvlcMessage message) {

        final EncodeBuffer payloadBuffer = new EncodeBuffer();
        encodePayload(payloadBuffer, message);
        final byte[] payload = payloadBuffer.toByteArray();

        final EncodeBuffer buffer = new EncodeBuffer();
        buffer.writeByte(BVLC_TYPE);
        buffer.writeByte(message.function()
            .code());
        buffer.writeUnsignedInt(HEADER_LENGTH + payload.length, LENGTH_FIELD_SIZE);
        buffer.writeBytes(payload);
        return buffer.toByteArray();
    }

    /** Decodes a complete BVLC datagram, validating its {@code Type}, declared {@code Length} and {@code BVLC Function}. */
    public static BvlcMessage decode(final byte[] datagram) {
        return decode(datagram, 0, datagram.length);
    }

    /**
     * Decodes a complete BVLC datagram held in {@code datagram[offset, offset+length)}. This lets a receiver hand its reused read buffer in directly with
     * the datagram's exact extent, detecting an oversized datagram as a length mismatch rather than silently treating trailing bytes as padding.
     */
    public static BvlcMessage decode(final byte[] datagram, final int offset, final int length) {

        final DecodeBuffer buffer = DecodeBuffer.wrap(datagram, offset, length);

        final int type = buffer.readUnsignedByte();
        if (type != BVLC_TYPE) {
            throw new BacnetParseException("Not a BACnet/IP BVLC datagram (type=" + type + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        final int functionCode = buffer.readUnsignedByte();
        final int declaredLength = (int) buffer.readUnsignedInt(LENGTH_FIELD_SIZE);
        if (declaredLength != length) {
            throw new BacnetParseException(
                    "BVLC length field (" + declaredLength + ") does not match datagram length (" + length + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        final BvlcFunction function;
        try {
            function = BvlcFunction.fromCode(functionCode);
        } catch (final IllegalArgumentException e) {
            throw new BacnetParseException(e.getMessage(), e);
        }

        return decodePayload(function, buffer);
    }

    private static void encodePayload(final EncodeBuffer buffer, final BvlcMessage message) {
        switch (message) {
            case BvlcMessage.BvlcResult m -> buffer.writeUnsignedInt(m.resultCode(), TIME_FIELD_SIZE);
            case BvlcMessage.WriteBroadcastDistributionTable m -> m.entries()
                .forEach(entry -> entry.encode(buffer));
            case BvlcMessage.ReadBroadcastDistributionTable m -> {
            }
            case BvlcMessage.ReadBroadcastDistributionTableAck m -> m.entries()
                .forEach(entry -> entry.encode(buffer));
            case BvlcMessage.ForwardedNpdu m -> {
                m.originatingAddress()
                    .encode(buffer);
                buffer.writeBytes(m.npdu());
            }
            case BvlcMessage.RegisterForeignDevice m -> buffer.writeUnsignedInt(m.timeToLiveSeconds(), TIME_FIELD_SIZE);
            case BvlcMessage.ReadForeignDeviceTable m -> {
            }
            case BvlcMessage.ReadForeignDeviceTableAck m -> m.entries()
                .forEach(entry -> entry.encode(buffer));
            case BvlcMessage.DeleteForeignDeviceTableEntry m -> m.endpoint()
                .encode(buffer);
            case BvlcMessage.DistributeBroadcastToNetwork m -> buffer.writeBytes(m.npdu());
            case BvlcMessage.OriginalUnicastNpdu m -> buffer.writeBytes(m.npdu());
            case BvlcMessage.OriginalBroadcastNpdu m -> buffer.writeBytes(m.npdu());
            case BvlcMessage.SecureBvll m -> buffer.writeBytes(m.scFrame());
        }
    }

    private static BvlcMessage decodePayload(final BvlcFunction function, final DecodeBuffer buffer) {
        return switch (function) {
            case BVLC_RESULT -> new BvlcMessage.BvlcResult((int) buffer.readUnsignedInt(LENGTH_FIELD_SIZE));
            case WRITE_BROADCAST_DISTRIBUTION_TABLE -> new BvlcMessage.WriteBroadcastDistributionTable(readBdtEntries(buffer));
            case READ_BROADCAST_DISTRIBUTION_TABLE -> new BvlcMessage.ReadBroadcastDistributionTable();
            case READ_BROADCAST_DISTRIBUTION_TABLE_ACK -> new BvlcMessage.ReadBroadcastDistributionTableAck(readBdtEntries(buffer));
            case FORWARDED_NPDU -> new BvlcMessage.ForwardedNpdu(IpEndpoint.decode(buffer), buffer.readBytes(buffer.remaining()));
            case REGISTER_FOREIGN_DEVICE -> new BvlcMessage.RegisterForeignDevice((int) buffer.readUnsignedInt(TIME_FIELD_SIZE));
            case READ_FOREIGN_DEVICE_TABLE -> new BvlcMessage.ReadForeignDeviceTable();
            case READ_FOREIGN_DEVICE_TABLE_ACK -> new BvlcMessage.ReadForeignDeviceTableAck(readFdtEntries(buffer));
            case DELETE_FOREIGN_DEVICE_TABLE_ENTRY -> new BvlcMessage.DeleteForeignDeviceTableEntry(IpEndpoint.decode(buffer));
            case DISTRIBUTE_BROADCAST_TO_NETWORK -> new BvlcMessage.DistributeBroadcastToNetwork(buffer.readBytes(buffer.remaining()));
            case ORIGINAL_UNICAST_NPDU -> new BvlcMessage.OriginalUnicastNpdu(buffer.readBytes(buffer.remaining()));
            case ORIGINAL_BROADCAST_NPDU -> new BvlcMessage.OriginalBroadcastNpdu(buffer.readBytes(buffer.remaining()));
            case SECURE_BVLL -> new BvlcMessage.SecureBvll(buffer.readBytes(buffer.remaining()));
        };
    }

    /** Reads BDT entries until the buffer is exhausted. */
    private static List<BdtEntry> readBdtEntries(final DecodeBuffer buffer) {
        final List<BdtEntry> entries = new ArrayList<>();
        while (buffer.hasRemaining()) {
            entries.add(BdtEntry.decode(buffer));
        }
        return entries;
    }

    /** Reads FDT entries until the buffer is exhausted. */
    private static List<FdtEntry> readFdtEntries(final DecodeBuffer buffer) {
        final List<FdtEntry> entries = new ArrayList<>();
        while (buffer.hasRemaining()) {
            entries.add(FdtEntry.decode(buffer));
        }
        return entries;
    }
}
