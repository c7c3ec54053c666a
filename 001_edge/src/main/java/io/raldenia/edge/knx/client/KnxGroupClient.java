package io.raldenia.edge.knx.client;

import io.raldenia.edge.knx.cemi.CemiFrame;
import io.raldenia.edge.knx.cemi.GroupAddress;
import io.raldenia.edge.knx.dpt.DptCodec;
import io.raldenia.edge.knx.dpt.DptType;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Group-address client: reads, writes and subscriptions on KNX group
 * addresses.
 *
 * <p>DPT-bound variants decode and encode through {@link DptCodec};
 * the raw-bytes entries stay for callers working with the octets
 * directly.
 */
public interface KnxGroupClient extends Closeable {

    /** True while the client is connected. */
    boolean isConnected();

    /** Reads the group address's current value as raw octets. */
    CompletableFuture<byte[]> readGroupValueAsync(GroupAddress groupAddress);

    /** DPT-bound read: decodes the value through {@link DptCodec}. */
    default CompletableFuture<Object> readGroupValueAsync(GroupAddress groupAddress, DptType dpt) {
        // Checked eagerly so a null type fails on the caller's thread rather than inside the
        // future.
        Objects.requireNonNull(dpt, "dpt");
        // Decoding runs in thenApply, so a decode error completes the returned future
        // exceptionally instead of throwing from this call.
        return readGroupValueAsync(groupAddress)
                .thenApply(bytes -> DptCodec.decode(dpt, bytes));
    }

    /** Writes the raw data octets to the group address. */
    CompletableFuture<Void> writeGroupValueRawAsync(GroupAddress groupAddress,
                                                    byte[] data, boolean smallPayload);

    /** DPT-bound write: encodes through {@link DptCodec}; the payload size flag comes from the DPT. */
    default CompletableFuture<Void> writeGroupValueAsync(GroupAddress groupAddress,
                                                         DptType dpt, Object value) {
        // Encoding happens on the caller's thread before the raw write is invoked. An encoding
        // error therefore throws from this call, and no write is issued.
        Objects.requireNonNull(dpt, "dpt");
        return writeGroupValueRawAsync(groupAddress, DptCodec.encode(dpt, value), dpt.isSmallPayload());
    }

    /**
     * Subscribes to frames for one address. Closing the returned
     * `AutoCloseable` unsubscribes the listener.
     */
    AutoCloseable subscribe(GroupAddress groupAddress, Consumer<CemiFrame> listener);

    /**
     * Subscribes to every group frame. Closing the returned
     * `AutoCloseable` unsubscribes the listener.
     */
    AutoCloseable subscribeAll(Consumer<CemiFrame> listener);

    /** Closes the client. */
    @Override
    void close();
}
