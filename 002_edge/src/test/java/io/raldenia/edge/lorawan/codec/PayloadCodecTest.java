/*
 * Checks the LoRaWAN payload codecs by decoding hex payloads on FPort 2 and comparing the
 * resulting identifier-to-value maps. The cases cover the fallback to Cayenne LPP identifiers and
 * the partial results kept from truncated frames.
 */
package io.raldenia.edge.lorawan.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    /**
     * Collectors.toMap throws on a repeated identifier, so each case also shows that a codec names
     * each point once; the order of points is ignored.
     */
    private static Map<String, Double> decode(final PayloadCodec codec, final String hex) {
        List<DecodedPoint> points = codec.decode(2, HexFormat.of().parseHex(hex));
        return points.stream().collect(Collectors.toMap(DecodedPoint::pointIdentifier, DecodedPoint::value));
    }

    @Test
    void milesightIaqIsLittleEndianAndFallsBackToCayenne() {
        assertEquals(Map.of("battery", 90.0, "temperature", 25.0, "co2", 450.0),
                decode(new MilesightIaqCodec(), "01755a0367fa00077dc201"));
        // A payload outside the Milesight layout comes back with Cayenne LPP identifiers such as
        // temperature_1.
        assertEquals(Map.of("temperature_1", 25.0), decode(new MilesightIaqCodec(), "016700fa"));
    }

    @Test
    void dragino() {
        assertEquals(Map.of("battery", 100.0, "temperature", 21.5, "humidity", 45.6, "contact", 1.0),
                decode(new DraginoSensorCodec(), "0ce4086601c801"));
    }

    @Test
    void truncatedPayloadsKeepWhatWasDecoded() {
        // A trailing record that is cut short is dropped while earlier points are kept; the short
        // Dragino frame yields no points at all.
        assertEquals(Map.of("temperature_1", 25.0), decode(new CayenneLppCodec(), "016700fa027d01"));
        assertEquals(Map.of("battery", 90.0), decode(new MilesightIaqCodec(), "01755a036700"));
        assertEquals(Map.of(), decode(new DraginoSensorCodec(), "0ce408"));
    }
}
