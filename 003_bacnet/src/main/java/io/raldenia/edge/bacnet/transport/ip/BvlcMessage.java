/*
 * Models each BVLC function as a record under one sealed interface, so the compiler can check that
 * a switch over BvlcMessage covers every type in the permits list. Each record answers function()
 * with a fixed BvlcFunction constant, which lets callers learn the message kind without instanceof
 * chains. Records that hold byte arrays clone them on the way in and on the way out, and they
 * replace the generated equals and hashCode with versions that compare content. Records that hold
 * lists store an unmodifiable copy. Instances share no state and need no call order.
 */
package io.raldenia.edge.bacnet.transport.ip;

import java.util.Arrays;
import java.util.List;

/**
 * BACnet virtual link-control message — sealed union over every BVLC function.
 *
 * Subtypes fall into three groups:
 *
 * <ul>
 *   <li><b>Variant-neutral</b> — {@link OriginalUnicastNpdu}, {@link OriginalBroadcastNpdu},
 *       {@link DistributeBroadcastToNetwork}, {@link ForwardedNpdu}, {@link BvlcResult}.
 *   <li><b>BACnet/IP-only</b> — {@link WriteBroadcastDistributionTable}, {@link ReadBroadcastDistributionTable},
 *       {@link ReadBroadcastDistributionTableAck}, {@link RegisterForeignDevice},
 *       {@link ReadForeignDeviceTable}, {@link ReadForeignDeviceTableAck},
 *       {@link DeleteForeignDeviceTableEntry}: BBMD control messages.
 *   <li><b>BACnet/SC-only</b> — {@link SecureBvll}: Secure Connect envelope carrying an opaque SC frame.
 * </ul>
 */
public sealed interface BvlcMessage
        permits
                BvlcMessage.BvlcResult,
                BvlcMessage.WriteBroadcastDistributionTable,
                BvlcMessage.ReadBroadcastDistributionTable,
                BvlcMessage.ReadBroadcastDistributionTableAck,
                BvlcMessage.ForwardedNpdu,
                BvlcMessage.RegisterForeignDevice,
                BvlcMessage.ReadForeignDeviceTable,
                BvlcMessage.ReadForeignDeviceTableAck,
                BvlcMessage.DeleteForeignDeviceTableEntry,
                BvlcMessage.DistributeBroadcastToNetwork,
                BvlcMessage.OriginalUnicastNpdu,
                BvlcMessage.OriginalBroadcastNpdu,
                BvlcMessage.SecureBvll {

    /**
     * The record type alone chooses the returned constant, never a field value, so every instance
     * of one record reports the same function.
     */
    BvlcFunction function();

    /** BVLC-Result. resultCode 0 = success. */
    record BvlcResult(int resultCode) implements BvlcMessage {
        /**
         * resultCode is not range-checked, so any int is accepted; a result means success only
         * when resultCode equals this constant.
         */
        public static final int SUCCESS = 0;

        @Override
        public BvlcFunction function() {
            return BvlcFunction.BVLC_RESULT;
        }
    }

    /** Write-Broadcast-Distribution-Table. */
    record WriteBroadcastDistributionTable(List<BdtEntry> entries) implements BvlcMessage {
        public WriteBroadcastDistributionTable {
            // List.copyOf stores an unmodifiable snapshot, so later edits to the caller's list
            // don't change the message, and trying to modify entries() throws; it throws
            // NullPointerException for a null list or any null element.
            entries = List.copyOf(entries);
        }

        @Override
        public BvlcFunction function() {
            return BvlcFunction.WRITE_BROADCAST_DISTRIBUTION_TABLE;
        }
    }

    /** Read-Broadcast-Distribution-Table. No payload. */
    record ReadBroadcastDistributionTable() implements BvlcMessage {
        @Override
        public BvlcFunction function() {
            return BvlcFunction.READ_BROADCAST_DISTRIBUTION_TABLE;
        }
    }

    /** Read-Broadcast-Distribution-Table-Ack. */
    record ReadBroadcastDistributionTableAck(List<BdtEntry> entries) implements BvlcMessage {
        public ReadBroadcastDistributionTableAck {
            // This is the same copy as in the write-table record, so an ack can be passed around
            // without any holder changing its entries.
            entries = List.copyOf(entries);
        }

        @Override
        public BvlcFunction function() {
            return BvlcFunction.READ_BROADCAST_DISTRIBUTION_TABLE_ACK;
        }
    }

    /**
     * Forwarded-NPDU. Carries the originating device's address followed by the raw NPDU.
     */
    record ForwardedNpdu(IpEndpoint originatingAddress, byte[] npdu) implements BvlcMessage {
        public ForwardedNpdu {
            // Cloning here lets the caller reuse or overwrite its buffer after construction
            // without altering the message; a null npdu fails at this line with
            // NullPointerException.
            npdu = npdu.clone();
        }

        // Defensive accessor — the record default would return the internal array by reference.
        @Override
        public byte[] npdu() {
            return npdu.clone();
        }

        @Override
        public BvlcFunction function() {
            return BvlcFunction.FORWARDED_NPDU;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ForwardedNpdu that)) return false;
            // The generated record equals would compare the array by reference, so two messages
            // with identical bytes would be unequal; Arrays.equals compares length and each byte
            // instead.
            return originatingAddress.equals(that.originatingAddress) && Arrays.equals(npdu, that.npdu);
        }

        @Override
        public int hashCode() {
            // This stays consistent with equals, because an equal address and equal npdu contents
            // give the same hash; for example, an address hash of 7 and an array hash of 3 give
            // 31*7+3 = 220.
            return 31 * originatingAddress.hashCode() + Arrays.hashCode(npdu);
        }
    }

    /** Register-Foreign-Device. */
    record RegisterForeignDevice(int timeToLiveSeconds) implements BvlcMessage {
        /**
         * timeToLiveSeconds is stored exactly as given, with no range check in this record.
         */
        @Override
        public BvlcFunction function() {
            return BvlcFunction.REGISTER_FOREIGN_DEVICE;
        }
    }

    /** Read-Foreign-Device-Table. No payload. */
    record ReadForeignDeviceTable() implements BvlcMessage {
        @Override
        public BvlcFunction function() {
            return BvlcFunction.READ_FOREIGN_DEVICE_TABLE;
        }
    }

    /** Read-Foreign-Device-Table-Ack. */
    record ReadForeignDeviceTableAck(List<FdtEntry> entries) implements BvlcMessage {
        public ReadForeignDeviceTableAck {
            entries = List.copyOf(entries);
        }

        @Override
        public BvlcFunction function() {
            return BvlcFunction.READ_FOREIGN_DEVICE_TABLE_ACK;
        }
    }

    /** Delete-Foreign-Device-Table-Entry. */
    record DeleteForeignDeviceTableEntry(IpEndpoint endpoint) implements BvlcMessage {
        @Override
        public BvlcFunction function() {
            return BvlcFunction.DELETE_FOREIGN_DEVICE_TABLE_ENTRY;
        }
    }

    /** Distribute-Broadcast-To-Network. Carries the bare NPDU. */
    record DistributeBroadcastToNetwork(byte[] npdu) implements BvlcMessage {
        public DistributeBroadcastToNetwork {
            // As with the other NPDU carriers, the array is copied so this message owns its bytes;
            // the npdu() override below returns a fresh copy on each call, so callers may change
            // what they receive.
            npdu = npdu.clone();
        }

        @Override
        public byte[] npdu() {
            return npdu.clone();
        }

        @Override
        public BvlcFunction function() {
            return BvlcFunction.DISTRIBUTE_BROADCAST_TO_NETWORK;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DistributeBroadcastToNetwork that)) return false;
            // The NPDU bytes are the only field, so content equality of the array decides equality
            // of the message.
            return Arrays.equals(npdu, that.npdu);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(npdu);
        }
    }

    /** Original-Unicast-NPDU. Carries the bare NPDU. */
    record OriginalUnicastNpdu(byte[] npdu) implements BvlcMessage {
        public OriginalUnicastNpdu {
            npdu = npdu.clone();
        }

        @Override
        public byte[] npdu() {
            return npdu.clone();
        }

        @Override
        public BvlcFunction function() {
            return BvlcFunction.ORIGINAL_UNICAST_NPDU;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof OriginalUnicastNpdu that)) return false;
            return Arrays.equals(npdu, that.npdu);
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode follows the same content rule as equals, so two messages built from
            // equal byte arrays get the same hash.
            return Arrays.hashCode(npdu);
        }
    }

    /** Original-Broadcast-NPDU. Carries the bare NPDU. */
    record OriginalBroadcastNpdu(byte[] npdu) implements BvlcMessage {
        public OriginalBroadcastNpdu {
            npdu = npdu.clone();
        }

        @Override
        public byte[] npdu() {
            return npdu.clone();
        }

        @Override
        public BvlcFunction function() {
            return BvlcFunction.ORIGINAL_BROADCAST_NPDU;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof OriginalBroadcastNpdu that)) return false;
            // The type test admits only OriginalBroadcastNpdu, so a broadcast and a unicast
            // message carrying the same bytes are never equal.
            return Arrays.equals(npdu, that.npdu);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(npdu);
        }
    }

    /**
     * Secure-BVLL. Opaque SC frame payload; the bytes are kept opaque so the BVLC layer
     * doesn't depend on the SC stack.
     */
    record SecureBvll(byte[] scFrame) implements BvlcMessage {
        public SecureBvll {
            // The SC frame is copied but never parsed here, so any byte content, including an
            // empty array, is accepted as it is.
            scFrame = scFrame.clone();
        }

        @Override
        public byte[] scFrame() {
            return scFrame.clone();
        }

        @Override
        public BvlcFunction function() {
            return BvlcFunction.SECURE_BVLL;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SecureBvll that)) return false;
            // Only the frame bytes are compared, because the SC frame has no other field held at
            // this layer.
            return Arrays.equals(scFrame, that.scFrame);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(scFrame);
        }
    }
}
