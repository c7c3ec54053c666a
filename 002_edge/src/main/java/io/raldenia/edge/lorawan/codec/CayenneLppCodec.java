/*
 * Decodes a Cayenne LPP byte stream into DecodedPoint values by reading repeated records made of a
 * channel byte, a type byte and a big-endian value whose size depends on the type. Each recognised
 * type scales its raw value, names the point with a type prefix plus the channel, and appends it
 * in payload order. Decoding ends at the end of the data, at the first unknown type, or when a
 * value read raises CodecException. In each of these cases the points gathered so far are
 * returned. The fPort argument is not used.
 */
package io.raldenia.edge.lorawan.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.CodecException;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Standard TLV Cayenne LPP (Cayenne Low Power Payload) decoder.
 */
public final class CayenneLppCodec implements PayloadCodec {

    public static final String ID = "CAYENNE_LPP";

    // Standard Cayenne LPP sensor types
    public static final int TYPE_DIGITAL_INPUT = 0;
    public static final int TYPE_DIGITAL_OUTPUT = 1;
    public static final int TYPE_ANALOG_INPUT = 2;
    public static final int TYPE_ANALOG_OUTPUT = 3;
    public static final int TYPE_ILLUMINANCE = 101;
    public static final int TYPE_PRESENCE = 102;
    public static final int TYPE_TEMPERATURE = 103;
    public static final int TYPE_HUMIDITY = 104;
    public static final int TYPE_BAROMETER = 115;
    public static final int TYPE_CO2 = 125;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public List<DecodedPoint> decode(final int fPort, final byte[] payload) {
        List<DecodedPoint> points = new ArrayList<>();
        // Fewer than 2 bytes cannot hold one channel and type header, so an empty list is
        // returned, and a null payload is treated the same way.
        if (payload == null || payload.length < 2) {
            return points;
        }

        ByteReader r = new ByteReader(payload, 0, payload.length, ByteOrder.BIG_ENDIAN);
        // The two header bytes are read outside the try block, so this guard keeps them in range;
        // a single trailing byte is left unread.
        while (r.remaining() >= 2) {
            int channel = r.readU8();
            int type = r.readU8();

            try {
                switch (type) {
                    case TYPE_DIGITAL_INPUT: {
                        // The raw byte is kept as the value, so a byte of 2 yields 2.0 rather than
                        // being reduced to 0 or 1.
                        int val = r.readU8();
                        points.add(new DecodedPoint(channel, "digital_in_" + channel, "Digital Input " + channel,
                                "BOOLEAN", "", val));
                        break;
                    }
                    case TYPE_DIGITAL_OUTPUT: {
                        int val = r.readU8();
                        points.add(new DecodedPoint(channel, "digital_out_" + channel, "Digital Output " + channel,
                                "BOOLEAN", "", val));
                        break;
                    }
                    case TYPE_ANALOG_INPUT: {
                        // Casting to short makes the 16-bit value signed before scaling: 0xFF9C
                        // becomes -100 and yields -1.0, while 0x04D2 yields 12.34.
                        double val = (short) r.readU16() * 0.01;
                        points.add(new DecodedPoint(channel, "analog_in_" + channel, "Analog Input " + channel,
                                "FLOAT", "", val));
                        break;
                    }
                    case TYPE_ANALOG_OUTPUT: {
                        double val = (short) r.readU16() * 0.01;
                        points.add(new DecodedPoint(channel, "analog_out_" + channel, "Analog Output " + channel,
                                "FLOAT", "", val));
                        break;
                    }
                    case TYPE_ILLUMINANCE: {
                        // Unscaled unsigned 16-bit value, so 0x0190 gives 400 lux.
                        int val = r.readU16();
                        points.add(new DecodedPoint(channel, "illuminance_" + channel, "Illuminance", "INTEGER",
                                "lux", val));
                        break;
                    }
                    case TYPE_PRESENCE: {
                        int val = r.readU8();
                        points.add(new DecodedPoint(channel, "presence_" + channel, "Presence", "BOOLEAN", "", val));
                        break;
                    }
                    case TYPE_TEMPERATURE: {
                        // Signed tenths of a degree: bytes 0x00 0xEB give 235, so 23.5, and 0xFF38
                        // gives -200, so -20.0.
                        double val = (short) r.readU16() * 0.1;
                        points.add(new DecodedPoint(channel, "temperature_" + channel, "Temperature", "FLOAT",
                                "°C", val));
                        break;
                    }
                    case TYPE_HUMIDITY: {
                        // One unsigned byte in half-percent steps: 0x64 (100) gives 50.0.
                        double val = r.readU8() * 0.5;
                        points.add(new DecodedPoint(channel, "humidity_" + channel, "Relative Humidity", "FLOAT",
                                "%RH", val));
                        break;
                    }
                    case TYPE_BAROMETER: {
                        // Unsigned, with no cast to short, in tenths of hPa: 0x27F6 (10230) gives
                        // 1023.0.
                        double val = r.readU16() * 0.1;
                        points.add(new DecodedPoint(channel, "barometer_" + channel, "Barometric Pressure", "FLOAT",
                                "hPa", val));
                        break;
                    }
                    case TYPE_CO2: {
                        int val = r.readU16();
                        points.add(new DecodedPoint(channel, "co2_" + channel, "CO2 Concentration", "INTEGER",
                                "ppm", val));
                        break;
                    }
                    // The value length of an unknown type is not known, so the next record
                    // boundary cannot be found; returning here keeps only the points before it.
                    default:
                        // Unknown type. Stop decoding gracefully.
                        return points;
                }
            } catch (CodecException ex) {
                // Payload is truncated, return what has been decoded so far.
                break;
            }
        }
        // Reached when fewer than two bytes remain or when a CodecException broke out of the loop,
        // so a truncated final value drops only that record.
        return points;
    }
}
