package io.raldenia.edge.lorawan.server;

import io.raldenia.edge.lorawan.codec.DecodedPoint;

import java.util.List;

/**
 * A decoded uplink: a MIC-verified, decrypted, codec-decoded LoRaWAN application frame.
 *
 * @param devEui  the device EUI
 * @param deviceName the device name, or the DevEUI in hex when none is given
 * @param devAddr the session DevAddr that matched
 * @param fPort   the LoRaWAN FPort the payload arrived on
 * @param fCnt    the 16-bit frame counter from the wire
 * @param rssi    RSSI in dBm
 * @param snr     SNR in dB
 * @param points  the decoded data points (never null)
 * @param rawPayload the decrypted FRMPayload bytes
 */
public record LorawanUplinkEvent(
        long devEui,
        String deviceName,
        long devAddr,
        int fPort,
        int fCnt,
        int rssi,
        double snr,
        List<DecodedPoint> points,
        byte[] rawPayload) {

    /**
     * Canonical constructor — defensively copies mutable collections / arrays so the record
     * remains immutable.
     */
    public LorawanUplinkEvent {
        // Null becomes an empty list. List.copyOf throws on null elements.
        points = points == null ? List.of() : List.copyOf(points);
        // Null becomes an empty array, so rawPayload() never returns null.
        rawPayload = rawPayload == null ? new byte[0] : rawPayload.clone();
        // Fall back to the DevEUI in hex when no name is given.
        deviceName = deviceName == null ? String.format("%016X", devEui) : deviceName;
    }

    @Override
    public List<DecodedPoint> points() {
        // The stored list is already unmodifiable, so List.copyOf may return that same instance.
        return List.copyOf(points);
    }

    @Override
    public byte[] rawPayload() {
        // A fresh copy is returned on each call. The record's equals and hashCode still compare
        // this array by identity, not content.
        return rawPayload.clone();
    }
}
