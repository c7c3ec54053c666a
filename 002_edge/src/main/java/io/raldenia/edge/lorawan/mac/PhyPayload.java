package io.raldenia.edge.lorawan.mac;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;
import io.raldenia.edge.lorawan.crypto.LorawanCrypto;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * <h2>LoRaWAN PHYPayload — immutable value object and codec</h2>
 *
 * <p>The Physical Payload (PHYPayload) is the byte sequence that is transmitted over the air
 * between device and network server. It is composed of a one-byte MAC Header (MHDR), a
 * variable-length MAC Payload, and a four-byte Message Integrity Code (MIC):
 * <pre>
 *   PHYPayload = [MHDR(1)] [MACPAYLOAD(n)] [MIC(4)]
 * </pre>
 * This record captures both the decoded fields (for logic access) and the raw byte array
 * (for MIC verification, which must be computed over the exact wire bytes).</p>
 *
 * <h3>Thread safety</h3>
 * <p>This record is implicitly immutable; all internal arrays are cloned on construction and
 * on access. The record itself is safe to share across threads.</p>
 *
 * <h3>MIC verification</h3>
 * <p>The MIC is computed over MHDR | MACPayload with the NwkSKey. This class delegates to
 * {@code LorawanCrypto.verifyMic} using the supplied frame counter.</p>
 *
 * <h3>Payload decryption</h3>
 * <p>The key used for the FRMPayload depends on the FPort: FPort 0 (or no FPort) uses
 * NwkSKey; all other FPorts use AppSKey.</p>
 *
 * @see MacPayload
 * @see Fhdr
 * @see LorawanCrypto
 */
public record PhyPayload(Mhdr mhdr, MacPayload macPayload, byte[] rawBody, byte[] mic) {

    /**
     * Canonical constructor — defensively clones mutable array fields and validates the MIC
     * length. Use {@link PhyPayload#createUplink} or {@link PhyPayload#createDownlink} in
     * preference to calling this constructor directly.
     *
     * @param mhdr       decoded MAC header (not null)
     * @param macPayload decoded MAC payload; {@code null} for non-data-frame message types
     * @param rawBody    raw bytes of the MAC Payload field as received on the wire
     * @param mic        4-byte message integrity code; must be non-null and length 4
     */
    public PhyPayload {
        // A null macPayload is allowed (non-data frames), but the header is required because every
        // encode and MIC path writes it first.
        Objects.requireNonNull(mhdr, "mhdr must not be null");
        if (mic == null || mic.length != 4) {
            throw new IllegalArgumentException("mic must be 4 bytes");
        }
        // Both arrays are copied in so that later changes to the caller's arrays cannot alter the
        // MIC or body held here.
        mic = mic.clone();
        // A null body becomes an empty array, so rawBody is never null after construction and
        // encode() can always read its length.
        rawBody = rawBody == null ? new byte[0] : rawBody.clone();
    }

    // -----------------------------------------------------------------------
    // Accessors (defensive cloning)
    // -----------------------------------------------------------------------

    /**
     * Returns a defensive clone of the raw MAC Payload bytes.
     *
     * @return raw FHDR + FPort + FRMPayload bytes as received on the wire
     */
    public byte[] rawBody() {
        // Hands out a copy so callers cannot change the bytes that verifyMic() feeds into the MIC.
        return rawBody.clone();
    }

    /**
     * Returns a defensive clone of the 4-byte MIC field.
     *
     * @return 4-byte MIC copy
     */
    public byte[] mic() {
        return mic.clone();
    }

    // -----------------------------------------------------------------------
    // Static factory methods — error-free frame construction
    // -----------------------------------------------------------------------

    /**
     * <h4>Create a valid uplink PHYPayload</h4>
     *
     * <p>Encrypts {@code plainPayload} and computes the MIC over the full
     * MHDR | FHDR | FPort | FRMPayload.</p>
     *
     * <p><strong>Encryption key selection:</strong> FPort 0 uses NwkSKey; all other
     * FPorts use AppSKey.</p>
     *
     * @param confirmed    {@code true} for confirmed-data-up, {@code false} for unconfirmed
     * @param devAddr      device address
     * @param fCnt         32-bit frame counter used for both cipher IV and MIC
     * @param fPort        application port (0–223); use 1 for typical application data
     * @param plainPayload plaintext application payload (may be empty)
     * @param appSKey      16-byte AppSKey for FPort≠0 encryption
     * @param nwkSKey      16-byte NwkSKey for FPort=0 encryption and MIC computation
     * @return assembled {@link PhyPayload} with encrypted FRMPayload and computed MIC
     */
    public static PhyPayload createUplink(
            final boolean confirmed,
            final int devAddr,
            final int fCnt,
            final int fPort,
            final byte[] plainPayload,
            final byte[] appSKey,
            final byte[] nwkSKey) {
        // Uplinks use direction 0 for both cipher and MIC. FCtrl 0x80 sets only the top bit and
        // leaves the low nibble (FOptsLen) at 0, matching the empty FOpts built in
        // createDataFrame().
        return createDataFrame(
                confirmed
                        ? MType.CONFIRMED_DATA_UP
                        : MType.UNCONFIRMED_DATA_UP,
                LorawanCrypto.DIR_UPLINK,
                devAddr,
                0x80,
                fCnt,
                fPort,
                plainPayload,
                appSKey,
                nwkSKey);
    }

    /**
     * <h4>Create a valid downlink PHYPayload</h4>
     *
     * <p>Encrypts {@code plainPayload} and computes the MIC over the full
     * MHDR | FHDR | FPort | FRMPayload. Dir bit is set to 1 (network to device).</p>
     *
     * @param confirmed    {@code true} for confirmed-data-down, {@code false} for unconfirmed
     * @param ack          {@code true} sets the ACK bit, acknowledging a confirmed uplink
     * @param devAddr      device address
     * @param fCnt         32-bit downlink frame counter used for both cipher IV and MIC
     * @param fPort        application port (0–223)
     * @param plainPayload plaintext application payload (may be empty)
     * @param appSKey      16-byte AppSKey for FPort≠0 encryption
     * @param nwkSKey      16-byte NwkSKey for FPort=0 encryption and MIC computation
     * @return assembled {@link PhyPayload} with encrypted FRMPayload and computed MIC
     */
    public static PhyPayload createDownlink(
            final boolean confirmed,
            final boolean ack,
            final int devAddr,
            final int fCnt,
            final int fPort,
            final byte[] plainPayload,
            final byte[] appSKey,
            final byte[] nwkSKey) {
        // Downlinks use direction 1 and FCtrl 0x20 (ACK) or 0x00, with FOptsLen 0.
        return createDataFrame(
                confirmed
                        ? MType.CONFIRMED_DATA_DOWN
                        : MType.UNCONFIRMED_DATA_DOWN,
                LorawanCrypto.DIR_DOWNLINK,
                devAddr,
                ack ? 0x20 : 0x00,
                fCnt,
                fPort,
                plainPayload,
                appSKey,
                nwkSKey);
    }

    /**
     * Create an ACK downlink with no FPort or FRMPayload.
     *
     * <p>The downlink carries only an FHDR with the ACK bit set in FCtrl, no FPort, no
     * FRMPayload, and a valid MIC computed over MHDR + FHDR.</p>
     */
    public static PhyPayload createAckDownlink(final int devAddr, final int fCnt, final byte[] nwkSKey) {
        // The MIC below is hard-wired to direction 1, so this header must stay a downlink type.
        Mhdr mhdr = new Mhdr(MType.UNCONFIRMED_DATA_DOWN, 0);
        // FCtrl 0x20 is the ACK bit with FOptsLen 0. Only the low 16 bits of fCnt go into the
        // FHDR, while the MIC uses the full value; for example, fCnt 0x00012345 puts 0x2345 on the
        // wire.
        Fhdr fhdr = new Fhdr(devAddr, 0x20, fCnt & 0xFFFF, new byte[0]);
        // A null FPort leaves both FPort and FRMPayload out of the encoding, so the MIC covers
        // only MHDR and FHDR.
        MacPayload mac = new MacPayload(fhdr, null, new byte[0]);
        byte[] macBytes = mac.encode();

        ByteWriter msgWriter = new ByteWriter(1 + macBytes.length, ByteOrder.LITTLE_ENDIAN);
        msgWriter.writeU8(mhdr.toByte());
        msgWriter.writeBytes(macBytes);
        byte[] computedMic = LorawanCrypto.computeMic(nwkSKey, LorawanCrypto.DIR_DOWNLINK, devAddr, fCnt,
                msgWriter.toByteArray());
        return new PhyPayload(mhdr, mac, macBytes, computedMic);
    }

    /**
     * Shared builder for data frames. The steps must run in order: encrypt, then encode, then
     * compute the MIC over MHDR and the encoded body, because the MIC covers the ciphertext.
     */
    private static PhyPayload createDataFrame(
            final MType mType,
            final int direction,
            final int devAddr,
            final int fCtrl,
            final int fCnt,
            final int fPort,
            final byte[] plainPayload,
            final byte[] appSKey,
            final byte[] nwkSKey) {

        Mhdr mhdr = new Mhdr(mType, 0);

        // FRMPayload encryption
        // FPort=0 → encrypt with NwkSKey
        byte[] key = fPort == 0 ? nwkSKey : appSKey;
        // The cipher gets the full 32-bit counter, not the truncated FHDR value. A null payload is
        // treated as empty.
        byte[] encrypted = LorawanCrypto.cryptPayload(key, direction, devAddr, fCnt,
                plainPayload == null ? new byte[0] : plainPayload);

        // The FHDR keeps only 16 bits, e.g. fCnt 0x00012345 becomes 0x2345. A receiver must
        // rebuild the upper bits to decrypt this frame or check its MIC.
        Fhdr fhdr = new Fhdr(devAddr, fCtrl, fCnt & 0xFFFF, new byte[0]);
        MacPayload mac = new MacPayload(fhdr, fPort, encrypted);
        byte[] macBytes = mac.encode();

        // MIC over MHDR | FHDR | FPort | FRMPayload
        ByteWriter msgWriter = new ByteWriter(1 + macBytes.length, ByteOrder.LITTLE_ENDIAN);
        msgWriter.writeU8(mhdr.toByte());
        msgWriter.writeBytes(macBytes);
        byte[] mhdrAndMac = msgWriter.toByteArray();

        // The MIC always uses NwkSKey, whichever key encrypted the payload.
        byte[] computedMic = LorawanCrypto.computeMic(nwkSKey, direction, devAddr, fCnt, mhdrAndMac);

        // The encoded body is stored as rawBody, so verifyMic() checks exactly the bytes the MIC
        // was computed over.
        return new PhyPayload(mhdr, mac, macBytes, computedMic);
    }

    // -----------------------------------------------------------------------
    // MIC verification
    // -----------------------------------------------------------------------

    /**
     * Verify the MIC using the frame counter embedded in the received FHDR (low 16 bits only).
     * Prefer {@link #verifyMic(byte[], int)} with the full 32-bit counter
     * reconstructed from the device session.
     *
     * @param nwkSKey 16-byte network session key
     * @return {@code true} if the MIC is valid; {@code false} if tampered or corrupted
     */
    public boolean verifyMic(final byte[] nwkSKey) {
        // Non-data frames always fail. The FHDR counter has only 16 bits, so this matches only
        // while the sender's counter is below 0x10000.
        return macPayload != null && verifyMic(nwkSKey, macPayload.fhdr().fCnt());
    }

    /**
     * Verify the MIC using an externally supplied 32-bit frame counter.
     *
     * @param nwkSKey  16-byte network session key
     * @param fCnt32   full 32-bit frame counter (low 16 bits come from the FHDR)
     * @return {@code true} if the MIC is valid; {@code false} if tampered or corrupted
     */
    public boolean verifyMic(final byte[] nwkSKey, final int fCnt32) {
        // Without a decoded FHDR there is no DevAddr, so no MIC input can be built.
        if (macPayload == null) {
            return false;
        }
        int dir = mhdr.mType().isUplink() ? LorawanCrypto.DIR_UPLINK : LorawanCrypto.DIR_DOWNLINK;
        // The received bytes are used in preference to a re-encoding, because the MIC was computed
        // over the exact wire bytes. Re-encoding is only the fallback when the body is empty.
        byte[] body = rawBody != null && rawBody.length > 0
                ? rawBody
                : macPayload.encode();

        // Reconstruct MHDR + MACPayload for MIC input
        ByteWriter writer = new ByteWriter(1 + body.length, ByteOrder.LITTLE_ENDIAN);
        writer.writeU8(mhdr.toByte());
        writer.writeBytes(body);

        // Only the low 16 bits of fCnt32 appear on the wire. A wrong upper half shows up as a MIC
        // mismatch, not as an exception.
        return LorawanCrypto.verifyMic(nwkSKey, dir, macPayload.fhdr().devAddr(), fCnt32,
                writer.toByteArray(), mic);
    }

    // -----------------------------------------------------------------------
    // Payload decryption
    // -----------------------------------------------------------------------

    /**
     * Decrypt the FRMPayload using frame counter from the FHDR (low 16 bits only).
     * Prefer {@link #decryptPayload(byte[], byte[], int)} with the full 32-bit
     * counter reconstructed from the device session.
     *
     * @param appSKey 16-byte application session key (used when FPort≠0)
     * @param nwkSKey 16-byte network session key (used when FPort=0)
     * @return plaintext FRMPayload bytes; empty array if no payload is present
     */
    public byte[] decryptPayload(final byte[] appSKey, final byte[] nwkSKey) {
        // An empty FRMPayload returns early, so no key is needed.
        if (macPayload == null || macPayload.frmPayload().length == 0) {
            return new byte[0];
        }
        return decryptPayload(appSKey, nwkSKey, macPayload.fhdr().fCnt());
    }

    /**
     * Decrypt the FRMPayload using an externally supplied 32-bit frame counter.
     *
     * <p>Key selection: FPort=0 (or no FPort) uses NwkSKey; all other FPorts use AppSKey.</p>
     *
     * @param appSKey  16-byte application session key (used when FPort≠0)
     * @param nwkSKey  16-byte network session key (used when FPort=0)
     * @param fCnt32   full 32-bit frame counter (low 16 bits come from the FHDR)
     * @return plaintext FRMPayload bytes; empty array if no payload is present
     */
    public byte[] decryptPayload(final byte[] appSKey, final byte[] nwkSKey, final int fCnt32) {
        // An empty or absent FRMPayload yields an empty array without touching either key.
        if (macPayload == null || macPayload.frmPayload().length == 0) {
            return new byte[0];
        }
        int dir = mhdr.mType().isUplink() ? LorawanCrypto.DIR_UPLINK : LorawanCrypto.DIR_DOWNLINK;
        // A missing FPort is treated as port 0, so NwkSKey is selected.
        int port = macPayload.fPort() == null ? 0 : macPayload.fPort();
        byte[] key = port == 0 ? nwkSKey : appSKey;
        // The keystream cipher is symmetric, so the same call that encrypted in createDataFrame()
        // decrypts here with the same direction, DevAddr and counter.
        return LorawanCrypto.cryptPayload(key, dir, macPayload.fhdr().devAddr(), fCnt32,
                macPayload.frmPayload());
    }

    // -----------------------------------------------------------------------
    // Codec
    // -----------------------------------------------------------------------

    /**
     * Encode this PHYPayload to a wire byte array (MHDR | MACPayload | MIC).
     *
     * @return complete over-the-air PHYPayload byte array
     */
    public byte[] encode() {
        // For data frames the body is re-encoded from the decoded fields; rawBody is written only
        // when there is no MacPayload. Output length is 1 + body + 4 bytes.
        byte[] body = macPayload != null ? macPayload.encode() : rawBody;
        ByteWriter writer = new ByteWriter(1 + body.length + 4, ByteOrder.LITTLE_ENDIAN);
        writer.writeU8(mhdr.toByte());
        writer.writeBytes(body);
        writer.writeBytes(mic);
        return writer.toByteArray();
    }

    /**
     * Encode this PHYPayload and return it as a Base64 string.
     *
     * @return standard (non-URL-safe) Base64-encoded PHYPayload
     */
    public String encodeBase64() {
        return Base64.getEncoder().encodeToString(encode());
    }

    /**
     * Decode a PHYPayload from its wire byte representation.
     *
     * @param bytes wire bytes; must be at least 1 (MHDR) + 7 (minimum FHDR) + 4 (MIC) = 12 bytes
     * @return decoded {@link PhyPayload}
     * @throws CodecException if {@code bytes} is too short or otherwise malformed
     */
    public static PhyPayload decode(final byte[] bytes) {
        // 12 bytes = MHDR(1) + minimum FHDR(7) + MIC(4). Shorter input is rejected before any
        // field is read.
        if (bytes == null || bytes.length < 12) {
            throw new CodecException("LoRaWAN PHYPayload must be at least 12 bytes");
        }
        ByteReader reader = new ByteReader(bytes, 0, bytes.length, ByteOrder.LITTLE_ENDIAN);
        Mhdr mhdr = Mhdr.fromByte(reader.readU8());
        // The body is everything between the first byte and the last four; for example, 12 bytes
        // gives a 7-byte body.
        int bodyLen = bytes.length - 5; // MHDR(1) + MIC(4)
        byte[] bodyBytes = reader.readBytes(bodyLen);
        byte[] micBytes = reader.readBytes(4);

        // Only data frames are parsed into a MacPayload. Other types keep their body as raw bytes
        // with a null macPayload.
        if (mhdr.mType().isDataFrame()) {
            MacPayload mac = MacPayload.decode(new ByteReader(bodyBytes, 0, bodyBytes.length,
                    ByteOrder.LITTLE_ENDIAN));
            // The undecoded body is kept alongside the parsed fields for verifyMic().
            return new PhyPayload(mhdr, mac, bodyBytes, micBytes);
        }
        return new PhyPayload(mhdr, null, bodyBytes, micBytes);
    }

    /**
     * Decode a PHYPayload from a Base64 string.
     *
     * @param base64 Base64-encoded PHYPayload; must not be blank
     * @return decoded {@link PhyPayload}
     * @throws CodecException if {@code base64} is null, blank, or contains invalid Base64 characters
     */
    public static PhyPayload decodeBase64(final String base64) {
        if (base64 == null || base64.isBlank()) {
            throw new CodecException("Base64 PHYPayload must not be blank");
        }
        try {
            // Surrounding whitespace is trimmed first. The standard (non-URL-safe) decoder is
            // used, matching encodeBase64().
            return decode(Base64.getDecoder().decode(base64.trim()));
        } catch (IllegalArgumentException ex) {
            // Malformed Base64 raises IllegalArgumentException, which is rethrown as
            // CodecException so callers handle one exception type.
            throw new CodecException("Invalid Base64 in LoRaWAN PHYPayload", ex);
        }
    }

    // -----------------------------------------------------------------------
    // equals / hashCode (arrays need explicit handling)
    // -----------------------------------------------------------------------

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Arrays are compared by content; the generated record equals would compare array
        // references.
        if (!(obj instanceof PhyPayload other)) {
            return false;
        }
        return Objects.equals(mhdr, other.mhdr)
                && Objects.equals(macPayload, other.macPayload)
                && Arrays.equals(rawBody, other.rawBody)
                && Arrays.equals(mic, other.mic);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals() and hashes arrays by content, so equal frames give
        // equal hashes.
        int result = Objects.hash(mhdr, macPayload);
        result = 31 * result + Arrays.hashCode(rawBody);
        result = 31 * result + Arrays.hashCode(mic);
        return result;
    }
}
