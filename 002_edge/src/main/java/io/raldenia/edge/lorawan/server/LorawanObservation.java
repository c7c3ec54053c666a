package io.raldenia.edge.lorawan.server;

import io.raldenia.edge.lorawan.mac.MType;

import java.time.Instant;

/**
 * A pre-activation sighting: a Join-Request (every one, accepted or not) or a data uplink from a
 * DevAddr that has no session. Handed to {@link LorawanServer#addObservationListener} so that an
 * operator can see devices before they are activated.
 *
 * <p>{@code mType} tells the two apart. Fields that do not apply are zero (FPort {@code null}):
 * DevEUI, JoinEUI, DevNonce and the known flag for data uplinks; DevAddr, FCnt and FPort for join
 * requests.
 *
 * @param devEui     the DevEUI of a Join-Request
 * @param joinEui    the JoinEUI of a Join-Request
 * @param devNonce   the DevNonce of a Join-Request
 * @param known      true when the DevEUI is registered or the MIC matched the commissioning key
 * @param devAddr    the unsigned DevAddr of a data uplink
 * @param fCnt       the 16-bit FCnt of a data uplink
 * @param fPort      the FPort of a data uplink; {@code null} when the frame carries none
 * @param mType      the message type ({@code JOIN_REQUEST} for a Join-Request)
 * @param rssi       RSSI in dBm
 * @param snr        SNR in dB
 * @param gatewayEui the receiving gateway's EUI, lower-case hex
 * @param freqMhz    the uplink frequency in MHz
 * @param datr       the uplink data rate, e.g. {@code SF7BW125}
 * @param observedAt when the frame was handled
 */
public record LorawanObservation(
        long devEui,
        long joinEui,
        int devNonce,
        boolean known,
        long devAddr,
        int fCnt,
        Integer fPort,
        MType mType,
        int rssi,
        double snr,
        String gatewayEui,
        double freqMhz,
        String datr,
        Instant observedAt) {

    /** A Join-Request, whether or not it is then accepted. */
    static LorawanObservation joinRequest(final long devEui, final long joinEui, final int devNonce,
                                          final boolean known, final int rssi, final double snr,
                                          final String gatewayEui, final double freqMhz,
                                          final String datr, final Instant observedAt) {
        return new LorawanObservation(devEui, joinEui, devNonce, known, 0L, 0, null,
                MType.JOIN_REQUEST, rssi, snr, gatewayEui, freqMhz, datr, observedAt);
    }

    /** A data uplink from a DevAddr with no registered session. */
    static LorawanObservation dataUnknown(final long devAddr, final int fCnt, final Integer fPort,
                                          final MType mType, final int rssi, final double snr,
                                          final String gatewayEui, final double freqMhz,
                                          final String datr, final Instant observedAt) {
        return new LorawanObservation(0L, 0L, 0, false, devAddr, fCnt, fPort,
                mType, rssi, snr, gatewayEui, freqMhz, datr, observedAt);
    }
}
