package io.raldenia.edge.lorawan.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.CodecException;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Dragino sensor LoRaWAN Application Layer decoder.
 */
public final class DraginoSensorCodec implements PayloadCodec {

    public static final String ID = "DRAGINO";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public List<DecodedPoint> decode(final int fPort, final byte[] payload) {
        List<DecodedPoint> points = new ArrayList<>();
        // Below five bytes nothing is decoded, even though the battery field alone needs only two.
        if (payload == null || payload.length < 5) {
            return points;
        }

        try {
            ByteReader r = new ByteReader(payload, 0, payload.length, ByteOrder.BIG_ENDIAN);

            // The first 2 bytes hold the battery voltage in mV in their low 14 bits.
            int rawBat = r.readU16();
            // The top two bits are masked off: 0x0CE4 is 3300 mV, giving 3.3 V.
            double batteryVolts = (rawBat & 0x3FFF) / 1000.0;
            // Linear interpolation between 2.5 V and 3.3 V
            int batteryPct = (int) ((batteryVolts - 2.5) / (3.3 - 2.5) * 100.0);
            // The int cast truncates and the clamp bounds the result to 0..100. For example, 3.0 V
            // gives 62.5, stored as 62, and anything below 2.5 V becomes 0.
            batteryPct = Math.min(100, Math.max(0, batteryPct));
            points.add(new DecodedPoint(1, "battery", "Battery Percentage", "INTEGER", "%", batteryPct));

            // Temperature and humidity are read only as a pair. A five-byte payload leaves three
            // bytes here, so it skips them and takes the next byte as the contact.
            if (r.remaining() >= 4) {
                // Next 2 bytes: Temperature (signed short, 0.01 °C)
                double temp = (short) r.readU16() / 100.0;
                // Next 2 bytes: Humidity (unsigned short, 0.1 %RH)
                double hum = r.readU16() / 10.0;

                points.add(new DecodedPoint(2, "temperature", "Ambient Temperature", "FLOAT", "°C", temp));
                points.add(new DecodedPoint(3, "humidity", "Relative Humidity", "FLOAT", "%RH", hum));
            }

            if (r.remaining() >= 1) {
                // Optional extra door/switch data byte if available
                int doorOrExt = r.readU8();
                points.add(new DecodedPoint(4, "contact", "Door Contact", "BOOLEAN", "", doorOrExt > 0 ? 1.0 : 0.0));
            }
        } catch (CodecException ex) {
            // Truncated payload. Return decoded partial fields.
        }

        return points;
    }
}
