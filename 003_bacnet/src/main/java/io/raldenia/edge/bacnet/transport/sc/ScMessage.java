package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * BVLC-SC message — 4-byte header followed by (optionally) originating / destination VMACs,
 * optional option blocks, and the function-specific payload.
 *
 * <p>Wire layout:
 *
 * <pre>
 *   offset  size  field
 *   ------  ----  ---------------------------------------------
 *      0      1   Function      (see {@link ScFunction})
 *      1      1   Control       (flags + reserved bits)
 *      2      2   Message-ID    (big-endian uint)
 *   [  4]   [6]   Originating-VMAC   (present iff ctrl bit 3)
 *   [  N]   [6]   Destination-VMAC   (present iff ctrl bit 2)
 *   [  M]   var   Destination-Options (present iff ctrl bit 1)
 *   [ M2]   var   Data-Options        (present iff ctrl bit 0)
 *   [ M3]   var   Payload             (function-dependent)
 * </pre>
 *
 * <p>Control bits:
 * <ul>
 *   <li>bit 0 → {@link #dataOptions()} are present</li>
 *   <li>bit 1 → {@link #destOptions()} are present</li>
 *   <li>bit 2 → a {@link #destination()} VMAC is included</li>
 *   <li>bit 3 → an {@link #originating()} VMAC is included</li>
 *   <li>bits 4-7 → reserved; encoder writes 0 and decoder rejects non-zero.</li>
 * </ul>
 *
 * <p>This class is immutable and thread-safe.
 *
 * @see ScFunction
 * @see io.raldenia.edge.bacnet.type.EncodeBuffer
 */
public final class ScMessage {

    /** Minimum wire length = 4-byte header only (no VMACs, no options, no payload). */
    public static final int HEADER_MIN_LENGTH = 4;

    /** Maximum SC BVLC length. */
    public static final int HEADER_MAX_LENGTH = 4208;

    // Control flag bits
    private static final int FLAG_ORIGINATING = 0x08;
    private static final int FLAG_DESTINATION = 0x04;
    private static final int FLAG_DEST_OPTIONS = 0x02;
    private static final int FLAG_DATA_OPTIONS = 0x01;
    /**
     * Reserved bits 4-7 lie outside this mask; decode rejects any control byte with them set.
     */
    private static final int FLAG_MASK = 0x0F;

    private final int function;
    private final int control;
    private final int messageId;
    private final ScVmac originating;
    private final ScVmac destination;
    private final List<ScOption> destOptions;
    private final List<ScOption> dataOptions;
    private final byte[] payload;

    /**
     * Construct a message. The {@code control} octet is derived automatically from which VMACs /
     * option blocks are present.
     *
     * @param function      raw function code
     * @param messageId     big-endian 16-bit message identifier
     * @param originating   originating VMAC, or {@code null} if omitted
     * @param destination   destination VMAC, or {@code null} if omitted
     * @param destOptions   destination option list (may be empty)
     * @param dataOptions   data option list (may be empty)
     * @param payload       function-specific payload bytes (may be empty)
     */
    public ScMessage(final int function,
                     final int messageId,
                     final ScVmac originating,
                     final ScVmac destination,
                     final List<ScOption> destOptions,
                     final List<ScOption> dataOptions,
                     final byte[] payload) {
        // Function and message id are truncated to their wire widths, e.g. a messageId of 0x12345
        // becomes 0x2345.
        this.function = (function & 0xFF);
        this.messageId = messageId & 0xFFFF;
        this.originating = originating;
        this.destination = destination;
        this.destOptions = copy(destOptions);
        this.dataOptions = copy(dataOptions);
        this.payload = payload == null ? new byte[0] : payload.clone();
        // Control is derived last because it reads the copied VMAC and option fields; it is never
        // taken from the caller, so a decoded message recomputes it from what was parsed.
        this.control = computeControl();
    }

    /**
     * Convenience constructor — no destination options, no data options.
     */
    public ScMessage(final int function,
                     final int messageId,
                     final ScVmac originating,
                     final ScVmac destination,
                     final byte[] payload) {
        this(function, messageId, originating, destination, List.of(), List.of(), payload);
    }

    /**
     * Convenience constructor taking a standard function code — no options.
     */
    public ScMessage(final ScFunction function,
                     final int messageId,
                     final ScVmac originating,
                     final ScVmac destination,
                     final byte[] payload) {
        this(function.id(), messageId, originating, destination, payload);
    }

    /**
     * Convenience constructor — function-only header used for control messages that carry no
     * payload (e.g. {@code Disconnect-Request}).
     */
    public ScMessage(final ScFunction function, final int messageId) {
        this(function.id(), messageId, null, null, new byte[0]);
    }

    /**
     * Null and empty lists both become List.of(), so computeControl can call isEmpty without a
     * null check; List.copyOf throws on null elements.
     */
    private static List<ScOption> copy(final List<ScOption> options) {
        if (options == null || options.isEmpty()) {
            return List.of();
        }
        return List.copyOf(options);
    }

    /**
     * Example: originating and destination present, no options, gives 0x08 | 0x04 = 0x0C.
     */
    private int computeControl() {
        int c = 0;
        if (originating != null) {
            c |= FLAG_ORIGINATING;
        }
        if (destination != null) {
            c |= FLAG_DESTINATION;
        }
        if (!destOptions.isEmpty()) {
            c |= FLAG_DEST_OPTIONS;
        }
        if (!dataOptions.isEmpty()) {
            c |= FLAG_DATA_OPTIONS;
        }
        return c;
    }

    /** Returns the raw function byte (use when the code is not one of the 13 defined). */
    public int function() {
        return function;
    }

    /** Returns the standard function code if recognised, otherwise {@link Optional#empty()}. */
    public Optional<ScFunction> standardFunction() {
        return ScFunction.forId(function);
    }

    /** Returns the 16-bit message identifier. */
    public int messageId() {
        return messageId;
    }

    /** Returns the control byte as it was (or will be) placed on the wire. */
    public int control() {
        return control;
    }

    /** Returns the originating VMAC if present. */
    public Optional<ScVmac> originating() {
        return Optional.ofNullable(originating);
    }

    /** Returns the destination VMAC if present. */
    public Optional<ScVmac> destination() {
        return Optional.ofNullable(destination);
    }

    /** Returns an unmodifiable list of destination options (never null). */
    public List<ScOption> destOptions() {
        // The fields already hold immutable lists; the wrapper adds no copy.
        return Collections.unmodifiableList(destOptions);
    }

    /** Returns an unmodifiable list of data options (never null). */
    public List<ScOption> dataOptions() {
        return Collections.unmodifiableList(dataOptions);
    }

    /** Returns the defensive copy of the payload. */
    public byte[] payload() {
        // Each call clones, so callers cannot alter the stored payload.
        return payload.clone();
    }

    /**
     * Returns {@code true} when the destination VMAC is absent or is not the broadcast VMAC.
     */
    public boolean isUnicast() {
        // A message without a destination counts as unicast, so isUnicast and isBroadcast always
        // return opposite values.
        return destination == null || !destination.isBroadcast();
    }

    /**
     * Returns {@code true} when the destination VMAC is present and equals the broadcast special
     * case.
     */
    public boolean isBroadcast() {
        return destination != null && destination.isBroadcast();
    }

    // --- Serialisation ------------------------------------------------------------------

    public void encode(final EncodeBuffer buf) {
        buf.writeByte(function);
        buf.writeByte(control);
        buf.writeUnsignedInt(messageId, 2);
        if (originating != null) {
            originating.encode(buf);
        }
        if (destination != null) {
            destination.encode(buf);
        }
        // Destination options precede data options, the same order decode reads them in.
        encodeOptions(buf, destOptions);
        encodeOptions(buf, dataOptions);
        if (payload.length > 0) {
            buf.writeBytes(payload);
        }
    }

    private static void encodeOptions(final EncodeBuffer buf, final List<ScOption> options) {
        for (int i = 0; i < options.size(); i++) {
            // The more flag is set on every option except the last, e.g. three options encode as
            // more, more, last; the flag stored on a decoded option is ignored here.
            final boolean more = i < options.size() - 1;
            options.get(i).encode(buf, more);
        }
    }

    public byte[] toByteArray() {
        final EncodeBuffer buf = new EncodeBuffer();
        encode(buf);
        return buf.toByteArray();
    }

    public static ScMessage decode(final byte[] bytes) {
        return decode(DecodeBuffer.wrap(bytes));
    }

    public static ScMessage decode(final DecodeBuffer buf) {
        final int function = buf.readUnsignedByte();
        final int control = buf.readUnsignedByte();
        if ((control & ~FLAG_MASK) != 0) {
            throw new BacnetParseException(
                    "Reserved control bits are not zero: 0x" + Integer.toHexString(control));
        }
        // readUnsignedInt(2) yields at most 0xFFFF, so the int cast loses no bits.
        final int messageId = (int) buf.readUnsignedInt(2);

        // The reads below must follow encode order: originating VMAC, destination VMAC,
        // destination options, data options.
        ScVmac originating = null;
        if ((control & FLAG_ORIGINATING) != 0) {
            originating = ScVmac.decode(buf);
        }
        ScVmac destination = null;
        if ((control & FLAG_DESTINATION) != 0) {
            destination = ScVmac.decode(buf);
        }
        List<ScOption> destOptions = List.of();
        if ((control & FLAG_DEST_OPTIONS) != 0) {
            destOptions = decodeOptions(buf);
        }
        List<ScOption> dataOptions = List.of();
        if ((control & FLAG_DATA_OPTIONS) != 0) {
            dataOptions = decodeOptions(buf);
        }
        // Everything left after the options is payload; there is no length field for it, so the
        // buffer must hold exactly one message.
        final byte[] payload = buf.hasRemaining()
                ? buf.readBytes(buf.remaining())
                : new byte[0];

        return new ScMessage(function, messageId, originating, destination,
                destOptions, dataOptions, payload);
    }

    private static List<ScOption> decodeOptions(final DecodeBuffer buf) {
        final List<ScOption> result = new ArrayList<>();
        boolean more;
        // Do-while reads at least one option once the flag is set and stops at the first option
        // whose more flag is clear.
        do {
            final ScOption option = ScOption.decode(buf);
            more = option.hasMore();
            result.add(option);
        } while (more);
        return List.copyOf(result);
    }

    // --- equals / hashCode / toString ---------------------------------------------------

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof final ScMessage other)) {
            return false;
        }
        // Control is compared although it is derived from the other fields; option equality
        // ignores the more flag, so decoded and built messages can be equal.
        return function == other.function
                && messageId == other.messageId
                && control == other.control
                && Objects.equals(originating, other.originating)
                && Objects.equals(destination, other.destination)
                && destOptions.equals(other.destOptions)
                && dataOptions.equals(other.dataOptions)
                && Arrays.equals(payload, other.payload);
    }

    @Override
    public int hashCode() {
        // The payload is hashed by content to agree with Arrays.equals in equals.
        return Objects.hash(function, messageId, control, originating, destination,
                destOptions, dataOptions, Arrays.hashCode(payload));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Only the payload length is printed, not its bytes.
        sb.append("ScMessage{function=").append(function)
                .append(", id=").append(messageId)
                .append(", originating=").append(originating)
                .append(", destination=").append(destination)
                .append(", destOptions=").append(destOptions)
                .append(", dataOptions=").append(dataOptions)
                .append(", payloadLen=").append(payload.length)
                .append('}');
        return sb.toString();
    }
}
