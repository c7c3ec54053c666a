/*
 * Decodes a Milesight IAQ payload made of little-endian channel, type and value records into
 * DecodedPoint values, matching each known channel and type pair to a fixed point name and scale.
 * On the first pair it does not recognise, it discards any points already decoded and decodes the
 * whole payload again with CayenneLppCodec, starting from the first byte. A CodecException during
 * a value read ends the loop and keeps the points gathered so far.
 */
package io.raldenia.edge.lorawan.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.CodecException;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Milesight IAQ sensor LoRaWAN Application Layer decoder.
 */
public final class MilesightIaqCodec implements PayloadCodec {

    public static final String ID = "MILESIGHT_IAQ";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public List<DecodedPoint> decode(final int fPort, final byte[] payload) {
        List<DecodedPoint> points = new ArrayList<>();
        if (payload == null || payload.length < 2) {
            return points;
        }

        // Milesight IAQ sensor Application Payload uses LITTLE_ENDIAN.
        ByteReader r = new ByteReader(payload, 0, payload.length, ByteOrder.LITTLE_ENDIAN);

        // The header pair is read outside the try block, so at least two bytes must remain; a
        // single trailing byte is ignored.
        while (r.remaining() >= 2) {
            int channel = r.readU8();
            int type = r.readU8();

            try {
                // A record is recognised only by its exact channel and type together, so a known
                // type on another channel falls through to the Cayenne fallback.
                if (channel == 0x01 && type == 0x75) {
                    // Battery Level (1 byte, %)
                    int battery = r.readU8();
                    points.add(new DecodedPoint(channel, "battery", "Battery Level", "INTEGER", "%", battery));
                } else if (channel == 0x03 && type == 0x67) {
                    // Temperature (2 bytes, 0.1 °C signed)
                    double val = (short) r.readU16() * 0.1;
                    // Little-endian bytes 0x10 0x01 read as 0x0110 = 272, giving 27.2 °C; bytes
                    // 0x38 0xFF become -200 through the short cast, giving -20.0.
                    points.add(new DecodedPoint(channel, "temperature", "Room Temperature", "FLOAT", "°C", val));
                } else if (channel == 0x04 && type == 0x68) {
                    // Humidity (1 byte, 0.5 %RH)
                    double val = r.readU8() * 0.5;
                    points.add(new DecodedPoint(channel, "humidity", "Relative Humidity", "FLOAT", "%RH", val));
                } else if (channel == 0x05 && (type == 0x00 || type == 0x6A)) {
                    // Occupancy / PIR Motion Detector (1 byte, 0 = no motion, 1+ = motion detected)
                    int pir = r.readU8();
                    // Any nonzero byte maps to 1.0, so this point is always 0.0 or 1.0.
                    points.add(new DecodedPoint(channel, "occupancy", "PIR Motion Occupancy", "BOOLEAN", "", pir > 0 ? 1.0 : 0.0));
                } else if (channel == 0x07 && type == 0x7D) {
                    // CO2 Concentration (2 bytes, ppm)
                    int co2 = r.readU16();
                    points.add(new DecodedPoint(channel, "co2", "CO2 Concentration", "INTEGER", "ppm", co2));
                } else if (channel == 0x08 && (type == 0x7D || type == 0x02)) {
                    // TVOC (2 bytes, ppb)
                    int tvoc = r.readU16();
                    points.add(new DecodedPoint(channel, "tvoc", "TVOC Level", "INTEGER", "ppb", tvoc));
                } else if (channel == 0x09 && type == 0x73) {
                    // Atmospheric Pressure (2 bytes, 0.1 hPa)
                    double baro = r.readU16() * 0.1;
                    // Unsigned tenths of hPa: bytes 0xF6 0x27 give 10230, so 1023.0.
                    points.add(new DecodedPoint(channel, "pressure", "Barometric Pressure", "FLOAT", "hPa", baro));
                } else {
                    // Unknown channel/type, fall back to decoding the whole payload as Cayenne LPP.
                    CayenneLppCodec fallback = new CayenneLppCodec();
                    // The fallback starts at offset 0 with big-endian reads, and its result
                    // replaces the points built here instead of being merged with them.
                    return fallback.decode(fPort, payload);
                }
            } catch (CodecException ex) {
                // Payload truncated. Return accumulated results.
                break;
            }
        }
        return points;
    }
}
