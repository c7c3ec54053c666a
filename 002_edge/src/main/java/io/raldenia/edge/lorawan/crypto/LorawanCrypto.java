/*
 * Implements the LoRaWAN 1.0.x security operations with javax.crypto AES in ECB mode without
 * padding, building each 16-byte control block with ByteWriter in little-endian order. aes128Cmac
 * is the shared core: the frame MIC runs it over a B0 block followed by the frame, and the
 * Join-Request MIC runs it over the given bytes. Both keep only the first 4 bytes of the result.
 * Payload encryption, session-key derivation and the Join-Accept transform use AES blocks
 * directly. Every public operation first checks that its key is 16 bytes, and JCE failures are
 * rethrown as LorawanException.
 */
package io.raldenia.edge.lorawan.crypto;

import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.lorawan.LorawanException;

import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * LoRaWAN 1.0.x cryptographic primitives: the 4-byte frame and Join-Request MIC, the AES-128
 * payload CTR cipher, the OTAA session-key derivation and the Join-Accept transform.
 */
public final class LorawanCrypto {

    /**
     * Only bit 0 of a direction is written into the blocks, so any odd value acts as downlink and
     * any even value acts as uplink.
     */
    public static final int DIR_UPLINK = 0;
    public static final int DIR_DOWNLINK = 1;

    private static final int AES_BLOCK_SIZE = 16;
    /**
     * CMAC subkey constant, XORed into the last byte when doubling a value shifts out its top bit.
     */
    private static final byte RB_CONSTANT = (byte) 0x87;

    private LorawanCrypto() {
    }

    /**
     * Computes the 4-byte MIC for a data frame via AES-CMAC.
     *
     * @param nwkSKey           network session key (16 bytes)
     * @param direction         DIR_UPLINK (0) or DIR_DOWNLINK (1)
     * @param devAddr           device address (32-bit)
     * @param fCnt32            32-bit extended frame counter
     * @param mhdrAndMacPayload the MAC header and MAC payload to authenticate
     * @return 4-byte MIC
     */
    public static byte[] computeMic(final byte[] nwkSKey, final int direction,
                                    final int devAddr, final int fCnt32, final byte[] mhdrAndMacPayload) {
        validateKey(nwkSKey);
        if (mhdrAndMacPayload == null || mhdrAndMacPayload.length == 0) {
            throw new IllegalArgumentException("mhdrAndMacPayload must not be empty");
        }

        // Sized for the 16-byte B0 block plus the message, because the CMAC covers both.
        ByteWriter blockB0 = new ByteWriter(AES_BLOCK_SIZE + mhdrAndMacPayload.length, ByteOrder.LITTLE_ENDIAN);
        blockB0.writeU8(0x49);                // B0 block identifier
        blockB0.writeU32(0L);                 // 4 x 0x00
        blockB0.writeU8(direction & 0x01);
        blockB0.writeU32(devAddr & 0xFFFFFFFFL);
        blockB0.writeU32(fCnt32 & 0xFFFFFFFFL);
        blockB0.writeU8(0x00);
        // The last B0 byte holds the low 8 bits of the message length, so a 23-byte frame stores
        // 0x17.
        blockB0.writeU8(mhdrAndMacPayload.length & 0xFF);
        blockB0.writeBytes(mhdrAndMacPayload);

        byte[] cmac = aes128Cmac(nwkSKey, blockB0.toByteArray());
        // Only the first 4 of the 16 CMAC bytes form the MIC.
        return Arrays.copyOf(cmac, 4);
    }

    /**
     * Verifies a 4-byte frame MIC in constant time.
     */
    public static boolean verifyMic(final byte[] nwkSKey, final int direction,
                                    final int devAddr, final int fCnt32, final byte[] mhdrAndMacPayload, final byte[] expectedMic) {
        // A null or wrong-length MIC is rejected before the key or payload is checked, so a bad
        // key combined with a short MIC returns false instead of throwing.
        if (expectedMic == null || expectedMic.length != 4) {
            return false;
        }
        byte[] computed = computeMic(nwkSKey, direction, devAddr, fCnt32, mhdrAndMacPayload);
        return MessageDigest.isEqual(computed, expectedMic);
    }

    /**
     * Computes the 4-byte MIC for an OTAA Join-Request.
     */
    public static byte[] computeJoinMic(final byte[] appKey, final byte[] frameHeader) {
        validateKey(appKey);
        if (frameHeader == null || frameHeader.length == 0) {
            throw new IllegalArgumentException("frameHeader must not be empty");
        }
        byte[] cmac = aes128Cmac(appKey, frameHeader);
        return Arrays.copyOf(cmac, 4);
    }

    /**
     * Encrypts or decrypts a LoRaWAN frame payload via AES-128 CTR.
     */
    public static byte[] cryptPayload(final byte[] key, final int direction,
                                      final int devAddr, final int fCnt32, final byte[] payload) {
        validateKey(key);
        // A null or empty payload returns a new empty array, but only after the key check, so a
        // bad key still throws.
        if (payload == null || payload.length == 0) {
            return new byte[0];
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            byte[] result = new byte[payload.length];
            // Ceiling division, so a 20-byte payload needs 2 keystream blocks.
            int numBlocks = (payload.length + AES_BLOCK_SIZE - 1) / AES_BLOCK_SIZE;

            // Block counters start at 1, and only the low 8 bits of each counter are stored in the
            // last byte of its block.
            for (int i = 1; i <= numBlocks; i++) {
                ByteWriter blockA = new ByteWriter(AES_BLOCK_SIZE, ByteOrder.LITTLE_ENDIAN);
                blockA.writeU8(0x01);
                blockA.writeU32(0L);
                blockA.writeU8(direction & 0x01);
                blockA.writeU32(devAddr & 0xFFFFFFFFL);
                blockA.writeU32(fCnt32 & 0xFFFFFFFFL);
                blockA.writeU8(0x00);
                blockA.writeU8(i & 0xFF);

                // Encrypting the A block yields a keystream block, and the payload is XORed with
                // it, so the same call both encrypts and decrypts.
                byte[] sBlock = cipher.doFinal(blockA.toByteArray());
                int offset = (i - 1) * AES_BLOCK_SIZE;
                // The last block may be partial: for a 20-byte payload the second pass XORs only 4
                // bytes and discards the rest of the keystream.
                int remaining = Math.min(AES_BLOCK_SIZE, payload.length - offset);
                for (int j = 0; j < remaining; j++) {
                    result[offset + j] = (byte) (payload[offset + j] ^ sBlock[j]);
                }
            }
            return result;
        } catch (GeneralSecurityException ex) {
            throw new LorawanException("AES-128 CTR payload transform failed", ex);
        }
    }

    /** Derives OTAA NwkSKey and AppSKey. */
    public static byte[][] deriveSessionKeys(final byte[] appKey, final int joinNonce,
                                             final int netId, final int devNonce) {
        validateKey(appKey);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appKey, "AES"));

            byte[][] keys = new byte[2][];
            // Prefix 1 fills keys[0] and prefix 2 fills keys[1], while the nonce and network
            // fields are the same for both.
            for (int which = 1; which <= 2; which++) {
                ByteWriter block = new ByteWriter(AES_BLOCK_SIZE, ByteOrder.LITTLE_ENDIAN);
                block.writeU8(which);
                writeU24LE(block, joinNonce);
                writeU24LE(block, netId);
                block.writeU16(devNonce & 0xFFFF);
                // The fields take 1 + 3 + 3 + 2 = 9 bytes, so 7 zero bytes pad the block to 16.
                while (block.size() < AES_BLOCK_SIZE) {
                    block.writeU8(0x00);
                }
                keys[which - 1] = cipher.doFinal(block.toByteArray());
            }
            return keys;
        } catch (GeneralSecurityException ex) {
            throw new LorawanException("OTAA session key derivation failed", ex);
        }
    }

    /** Applies AES-decrypt or AES-encrypt steps to the MHDR + JoinAccept MAC + MIC blocks. */
    public static byte[] applyJoinAcceptTransform(final byte[] appKey,
                                                  final byte[] mhdrJoinAcceptMic, final boolean encrypt) {
        validateKey(appKey);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // encrypt=true selects AES decryption and false selects AES encryption, so a call with
            // one flag undoes a call with the other.
            cipher.init(encrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(appKey, "AES"));
            // With NoPadding the input length must be a multiple of 16; otherwise the cipher
            // throws, and the error is rethrown as LorawanException.
            return cipher.doFinal(mhdrJoinAcceptMic);
        } catch (GeneralSecurityException ex) {
            throw new LorawanException("Join-Accept transform failed", ex);
        }
    }

    /** Evaluates AES-128 CMAC. */
    public static byte[] aes128Cmac(final byte[] key, final byte[] message) {
        validateKey(key);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            // L is the encryption of a zero block; K1 is L doubled and K2 is K1 doubled.
            byte[] l = cipher.doFinal(new byte[AES_BLOCK_SIZE]);
            byte[] k1 = generateSubkey(l);
            byte[] k2 = generateSubkey(k1);

            // An empty message still counts as one block, and a 20-byte message gives n = 2,
            // lastOffset 16 and lastLen 4.
            int n = (message.length == 0) ? 1 : (message.length + AES_BLOCK_SIZE - 1) / AES_BLOCK_SIZE;
            boolean completeLastBlock = (message.length > 0) && (message.length % AES_BLOCK_SIZE == 0);

            byte[] mLast = new byte[AES_BLOCK_SIZE];
            int lastOffset = (n - 1) * AES_BLOCK_SIZE;
            int lastLen = message.length - lastOffset;

            // A full last block is XORed with K1. Otherwise its bytes are copied, 0x80 is placed
            // at lastLen with zeros after it, and the block is XORed with K2, so a 4-byte tail
            // gets 0x80 at index 4.
            if (completeLastBlock) {
                for (int i = 0; i < AES_BLOCK_SIZE; i++) {
                    mLast[i] = (byte) (message[lastOffset + i] ^ k1[i]);
                }
            } else {
                for (int i = 0; i < lastLen; i++) {
                    mLast[i] = message[lastOffset + i];
                }
                mLast[lastLen] = (byte) 0x80;
                for (int i = 0; i < AES_BLOCK_SIZE; i++) {
                    mLast[i] ^= k2[i];
                }
            }

            byte[] x = new byte[AES_BLOCK_SIZE];
            byte[] y = new byte[AES_BLOCK_SIZE];
            // CBC chaining over every block except the last, starting from a zero chaining value.
            for (int block = 0; block < n - 1; block++) {
                int off = block * AES_BLOCK_SIZE;
                for (int i = 0; i < AES_BLOCK_SIZE; i++) {
                    y[i] = (byte) (x[i] ^ message[off + i]);
                }
                x = cipher.doFinal(y);
            }
            for (int i = 0; i < AES_BLOCK_SIZE; i++) {
                y[i] = (byte) (x[i] ^ mLast[i]);
            }
            // Encrypting the chain value XORed with the prepared last block gives the full 16-byte
            // tag.
            return cipher.doFinal(y);
        } catch (GeneralSecurityException ex) {
            throw new LorawanException("AES-128 CMAC calculation failed", ex);
        }
    }

    /**
     * Writes the low 24 bits least significant byte first: 0x123456 becomes 56 34 12, and any
     * higher bits are dropped.
     */
    private static void writeU24LE(final ByteWriter writer, final int value) {
        writer.writeU8(value & 0xFF);
        writer.writeU8((value >>> 8) & 0xFF);
        writer.writeU8((value >>> 16) & 0xFF);
    }

    /**
     * Doubles a 128-bit big-endian value by shifting it left one bit, carrying each byte's top bit
     * into the byte before it; for example, a last byte of 0x81 becomes 0x02 and passes a carry of
     * 1 upward.
     */
    private static byte[] generateSubkey(final byte[] input) {
        byte[] out = new byte[AES_BLOCK_SIZE];
        int carry = 0;
        for (int i = AES_BLOCK_SIZE - 1; i >= 0; i--) {
            int b = input[i] & 0xFF;
            out[i] = (byte) ((b << 1) | carry);
            carry = (b >>> 7) & 0x01;
        }
        // When the input's top bit was shifted out, the result is reduced by XORing 0x87 into its
        // last byte.
        if ((input[0] & 0x80) != 0) {
            out[AES_BLOCK_SIZE - 1] ^= RB_CONSTANT;
        }
        return out;
    }

    /**
     * Throws IllegalArgumentException for a null key or for any key length other than 16.
     */
    private static void validateKey(final byte[] key) {
        if (key == null || key.length != AES_BLOCK_SIZE) {
            throw new IllegalArgumentException("AES-128 key must be exactly 16 bytes");
        }
    }
}
