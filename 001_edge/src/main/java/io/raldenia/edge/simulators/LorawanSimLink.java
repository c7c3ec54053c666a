package io.raldenia.edge.simulators;

import java.io.IOException;

/**
 * How {@link LorawanSim} moves raw LoRaWAN {@code PHYPayload}s between its
 * fleet and a gateway — a Semtech UDP packet forwarder or Basics Station.
 */
interface LorawanSimLink extends AutoCloseable {

    /** Downlink sink: PHYPayload bytes received from the gateway. */
    @FunctionalInterface
    interface PhySink {
        /**
         * Gets each received PHYPayload from the transport. LorawanSim ignores null or empty
         * arrays and handles its own decode failures, so a bad frame does not surface here.
         */
        void onPhyPayload(byte[] phyBytes);
    }

    /**
     * Opens the transport and starts delivering downlinks to {@code sink}.
     *
     * @param sink callback for each received PHYPayload
     * @throws IOException if the transport cannot be opened
     */
    void start(PhySink sink) throws IOException;

    /**
     * Sends {@code phyBytes} upstream as an uplink.
     *
     * @param phyBytes LoRaWAN PHYPayload
     * @throws IOException if the frame cannot be sent
     */
    void send(byte[] phyBytes) throws IOException;

    /** Closes the transport and stops downlink delivery. */
    @Override
    void close();
}
