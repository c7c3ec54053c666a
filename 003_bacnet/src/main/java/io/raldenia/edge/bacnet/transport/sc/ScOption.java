package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Arrays;
import java.util.Objects;

/**
 * A single BVLC-SC option — header byte + optional 16-bit length + opaque data bytes.
 *
 * <p>Wire layout:
 *
 * <pre>
 *   byte  : [M (1)] [MU (1)] [H (1)] [TYPE (5)]
 *   bits 7      : more-options flag (M)
 *   bits 6      : must-understand flag (MU)
 *   bit  5      : header-data-flag (H) — when set, a 2-byte big-endian length and
 *                 that many bytes of opaque data follow
 *   bits 4-0    : option type (0-31)
 * </pre>
 *
 * <p>Unknown types are preserved verbatim so round-tripping unknown options works even when the
 * code does not understand them.
 *
 * <p>This is a value object with {@code equals} / {@code hashCode} / {@code toString}.
 *
 * @see ScMessage
 */
public final class ScOption {

    /** Option type 1 (Secure-Path) — treated as opaque bytes. */
    public static final int TYPE_SECURE_PATH = 1;

    // bit flags on the wire
    private static final int FLAG_MORE = 0x80;
    private static final int FLAG_MUST_UNDERSTAND = 0x40;
    private static final int FLAG_DATA = 0x20;
    /**
     * Also the upper bound of the type range: 0x1F = 31.
     */
    private static final int TYPE_MASK = 0x1F;

    private final int type;
    private final boolean mustUnderstand;
    private final byte[] data;
    /**
     * On decode, reflects whether the wire marker byte had the "more options" flag set. The list
     * of options itself terminates when this flag is {@code false} on an option. Always
     * {@code false} on options constructed from user code; {@code ScMessage.encode} sets the
     * flag positionally instead.
     */
    private boolean more;

    /** Construct an option. */
    public ScOption(final int type, final boolean mustUnderstand, final byte[] data) {
        // Decoded types are masked to 5 bits and always pass; only caller-supplied values can fail
        // here.
        if (type < 0 || type > TYPE_MASK) {
            throw new IllegalArgumentException(
                    "SC option type must be 0-" + TYPE_MASK + ", got " + type);
        }
        this.type = type;
        this.mustUnderstand = mustUnderstand;
        // Null data becomes empty, which encode treats as having no data block.
        this.data = data == null ? new byte[0] : data.clone();
    }

    public int type() {
        return type;
    }

    public boolean mustUnderstand() {
        return mustUnderstand;
    }

    /** Returns the optional data block (empty when the header-data flag was clear). */
    public byte[] data() {
        return data.clone();
    }

    public boolean hasData() {
        return data.length > 0;
    }

    /**
     * Encode this option onto {@code buf}. The {@code more} flag reflects whether another option
     * follows immediately after; this is set by {@link ScMessage} when it concatenates a list.
     */
    public void encode(final EncodeBuffer buf, final boolean more) {
        // Example: type 1, must-understand, with data and another option following gives 0x80 |
        // 0x40 | 0x20 | 0x01 = 0xE1.
        int marker = type;
        if (mustUnderstand) {
            marker |= FLAG_MUST_UNDERSTAND;
        }
        // The H flag follows the data length, so an option decoded with H set and a zero length
        // re-encodes as a single byte without the length field.
        if (data.length > 0) {
            marker |= FLAG_DATA;
        }
        if (more) {
            marker |= FLAG_MORE;
        }
        buf.writeByte(marker);
        if (data.length > 0) {
            // The two-byte big-endian length field holds at most 65535.
            buf.writeUnsignedInt(data.length, 2);
            buf.writeBytes(data);
        }
    }

    /** Decode one option, recording whether another option follows it on the wire. */
    public static ScOption decode(final DecodeBuffer buf) {
        final int marker = buf.readUnsignedByte();
        final boolean more = (marker & FLAG_MORE) != 0;
        final boolean mustUnderstand = (marker & FLAG_MUST_UNDERSTAND) != 0;
        final int type = marker & TYPE_MASK;
        byte[] data;
        if ((marker & FLAG_DATA) != 0) {
            final int length = (int) buf.readUnsignedInt(2);
            if (length < 0) {
                throw new BacnetParseException("SC option length too large: " + length);
            }
            data = buf.readBytes(length);
        } else {
            data = new byte[0];
        }
        final ScOption option = new ScOption(type, mustUnderstand, data);
        // more is set after construction because the constructor has no such parameter; it takes
        // no part in equals or hashCode.
        option.more = more;
        return option;
    }

    /** Whether another option follows this one on the wire (from a previous decode). */
    boolean hasMore() {
        return more;
    }

    // --- equals / hashCode / toString ---------------------------------------------------

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof final ScOption other)) {
            return false;
        }
        return type == other.type
                && mustUnderstand == other.mustUnderstand
                && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, mustUnderstand, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        // Example: type 1, must-understand, no data prints "(1Y)".
        return "(" + type + (mustUnderstand ? "Y" : "N") + (data.length > 0 ? Arrays.toString(data) : "") + ")";
    }
}
