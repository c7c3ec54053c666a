package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Virtual MAC address for BACnet/SC addressing.
 *
 * <p>A VMAC is a 6-octet address. The value of 48 bits of '1'
 * (0xFFFFFFFFFFFF) is the VMAC broadcast address.</p>
 *
 * <p>Random VMAC addresses are generated with a {@link SecureRandom} and
 * marked as locally administered unicast addresses.</p>
 */
public final class ScVmac {

    // Broadcast VMAC (all ones)
    public static final ScVmac BROADCAST = new ScVmac(new byte[] {
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF
    });

    // Random source for VMAC generation
    private static final SecureRandom RANDOM = new SecureRandom();

    /** VMAC length in octets. */
    public static final int VMAC_LENGTH = 6;

    // Random VMAC generation: keep the high nibble of the first octet and set its low
    // nibble to 2 (locally administered, unicast).
    private static final int UNICAST_FIRST_OCTET_MASK = 0xF0;
    /**
     * A random first octet 0xAB becomes 0xA0 | 0x02 = 0xA2. Bit 1 set marks it locally
     * administered, and bit 0 clear marks it unicast.
     */
    private static final int UNICAST_FIRST_OCTET_VALUE = 0x02;

    // Raw 6-byte MAC storage
    private final byte[] bytes;

    /**
     * Creates a VMAC address from a 6-byte array.
     *
     * @param data the raw bytes (must be exactly 6 octets)
     */
    public ScVmac(final byte[] data) {
        if (data == null || data.length != VMAC_LENGTH) {
            throw new IllegalArgumentException("VMAC must be exactly " + VMAC_LENGTH
                    + " octets");
        }
        // Copying keeps later changes to the caller's array from altering this VMAC or its hash
        // code.
        this.bytes = data.clone();
    }

    /**
     * Decodes a VMAC from a decode buffer (consumes 6 bytes).
     *
     * @param buf the decode buffer
     *
     * @return the decoded VMAC
     */
    public static ScVmac decode(final DecodeBuffer buf) {
        return new ScVmac(buf.readBytes(VMAC_LENGTH));
    }

    /**
     * Creates a random VMAC address.
     *
     * <p>Generates 6 random bytes. The low nibble of the first octet is forced
     * to 2, so the first octet is one of 0x02, 0x12, …, 0xF2: a locally
     * administered unicast address that can never be the broadcast address.</p>
     *
     * @return a random VMAC
     */
    public static ScVmac random() {
        final byte[] randomBytes = new byte[VMAC_LENGTH];
        RANDOM.nextBytes(randomBytes);
        // Force locally administered unicast: clear the low nibble, then set bit 1.
        randomBytes[0] = (byte) ((randomBytes[0] & UNICAST_FIRST_OCTET_MASK) | UNICAST_FIRST_OCTET_VALUE);
        return new ScVmac(randomBytes);
    }

    /**
     * Encodes this VMAC to an encode buffer (writes 6 bytes).
     *
     * @param buf the encode buffer
     */
    public void encode(final EncodeBuffer buf) {
        buf.writeBytes(this.bytes);
    }

    /**
     * Returns the raw 6-byte MAC address.
     *
     * @return the bytes (defensive copy)
     */
    public byte[] toBytes() {
        // This returns a copy, so callers cannot alter the stored octets.
        return this.bytes.clone();
    }

    /**
     * Checks if this is the broadcast VMAC (0xFFFFFFFFFFFF).
     *
     * @return true if broadcast
     */
    public boolean isBroadcast() {
        // This compares contents, so any all-ones VMAC counts, not only the BROADCAST instance.
        return this.equals(BROADCAST);
    }

    /**
     * Parses a VMAC from a 12-character hex string (e.g. "a1b2c3d4e5f6").
     * Whitespace and colons are ignored.
     *
     * @param hex the hex string
     *
     * @return the parsed VMAC
     */
    public static ScVmac fromHex(final String hex) {
        if (hex == null || hex.isBlank()) {
            throw new IllegalArgumentException("VMAC hex cannot be null or blank");
        }
        // An input such as "A1:B2 C3:D4:E5:F6" becomes "a1b2c3d4e5f6" before the length check.
        final var stripped = hex.replaceAll("\\s+|:", "").toLowerCase();
        if (stripped.length() != VMAC_LENGTH * 2) {
            throw new IllegalArgumentException("VMAC hex must be 12 characters");
        }
        final var data = new byte[VMAC_LENGTH];
        try {
            for (int i = 0; i < data.length; i++) {
                final var pair = stripped.substring(i * 2, i * 2 + 2);
                // Each pair parses to 0..255 and the cast keeps its bit pattern, so "f6" is 246,
                // stored as the byte -10.
                data[i] = (byte) Integer.parseInt(pair, 16);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("VMAC hex is not valid: " + hex, e);
        }
        return new ScVmac(data);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScVmac)) {
            return false;
        }
        return Arrays.equals(this.bytes, ((ScVmac) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public String toString() {
        // The broadcast VMAC prints as "Broadcast", which fromHex does not accept. Other values
        // print as 12 upper-case hex digits that fromHex parses back.
        if (this.isBroadcast()) {
            return "Broadcast";
        }
        final var sb = new StringBuilder(VMAC_LENGTH * 2);
        for (final byte b : this.bytes) {
            // Masking with 0xFF stops sign extension, so the byte -10 prints as "F6" rather than a
            // negative value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
