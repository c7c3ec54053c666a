package io.raldenia.edge.simulators;

/**
 * A data downlink that a {@link LorawanSimSensor} accepted: MIC checked and FRMPayload decrypted.
 *
 * @param fPort     the FPort, or {@code null} for a frame without one (such as a bare ACK)
 * @param fCnt      the 16-bit FCntDown from the frame header
 * @param ack       whether the ACK bit was set
 * @param confirmed whether the frame was a confirmed downlink
 * @param payload   the decrypted FRMPayload, empty when there is none
 */
record LorawanDownlink(Integer fPort, int fCnt, boolean ack, boolean confirmed, byte[] payload) { }
