/*
 * Checks LorawanCrypto against fixed vectors and by round trips. It covers the four-byte join MIC,
 * the two session keys derived from one key, and payload encryption that undoes itself. It also
 * checks a data MIC that verifies only under the same direction and frame counter.
 */
package io.raldenia.edge.lorawan.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class LorawanCryptoTest {

    private static byte[] hex(final String s) {
        return HexFormat.of().parseHex(s);
    }

    private static final byte[] KEY = hex("000102030405060708090a0b0c0d0e0f");

    @Test
    void joinMicIsTheCmacPrefixAndSessionKeysFollowTheDerivationBlocks() {
        // AES-CMAC example vector (key 2b7e..., one 16-byte block).
        assertArrayEquals(hex("070a16b4"), LorawanCrypto.computeJoinMic(
                hex("2b7e151628aed2a6abf7158809cf4f3c"), hex("6bc1bee22e409f96e93d7e117393172a")));
        // The two keys are compared by index, so index 0 and index 1 must keep their order for
        // callers.
        byte[][] keys = LorawanCrypto.deriveSessionKeys(KEY, 0x010203, 0x000013, 0x0a0b);
        assertArrayEquals(hex("3b85856df910ae12bfde3e65db5e49d0"), keys[0]);
        assertArrayEquals(hex("dd59649e113d85e93da2a2558467896b"), keys[1]);
    }

    @Test
    void dataMicAndPayloadEncryptionRoundTrip() {
        byte[] plain = "twenty bytes payload".getBytes();
        byte[] cipher = LorawanCrypto.cryptPayload(KEY, LorawanCrypto.DIR_UPLINK, 0x26011234, 7, plain);
        assertFalse(java.util.Arrays.equals(plain, cipher));
        // The same call on the ciphertext restores the plaintext, so one method both encrypts and
        // decrypts when key, direction, address and counter match.
        assertArrayEquals(plain, LorawanCrypto.cryptPayload(KEY, LorawanCrypto.DIR_UPLINK, 0x26011234, 7, cipher));

        byte[] frame = hex("40341201268000070201");
        byte[] mic = LorawanCrypto.computeMic(KEY, LorawanCrypto.DIR_UPLINK, 0x26011234, 7, frame);
        assertTrue(LorawanCrypto.verifyMic(KEY, LorawanCrypto.DIR_UPLINK, 0x26011234, 7, frame, mic));
        // Counter 8 instead of 7 must fail, proving the counter enters the MIC; the next check
        // proves the same for direction.
        assertFalse(LorawanCrypto.verifyMic(KEY, LorawanCrypto.DIR_UPLINK, 0x26011234, 8, frame, mic));
        assertFalse(LorawanCrypto.verifyMic(KEY, LorawanCrypto.DIR_DOWNLINK, 0x26011234, 7, frame, mic));
    }
}
