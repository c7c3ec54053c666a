package io.raldenia.edge.lorawan.codec;

import java.util.List;

/**
 * Application-layer Payload decoder interface.
 */
public interface PayloadCodec {

    /**
     * Unique decoder string id (e.g. "CAYENNE_LPP", "MILESIGHT_IAQ").
     *
     * @return codec ID.
     */
    String id();

    /**
     * Decodes application-layer bytes into structured DecodedPoints.
     *
     * @param fPort     LoRaWAN application port.
     * @param payload   Application layer byte array.
     * @return list of DecodedPoint values. Must be non-null.
     */
    List<DecodedPoint> decode(int fPort, byte[] payload);
}
