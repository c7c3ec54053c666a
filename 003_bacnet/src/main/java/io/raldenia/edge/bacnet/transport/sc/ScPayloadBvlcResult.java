package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Payload of a BVLC-Result secure-connect PDU.
 *
 * <p>A {@code BVLC-Result} acknowledges or rejects a BVLC message. A result code of 0 is
 * an ACK; result code 1 is a NAK. Only a NAK carries the error fields: the error header
 * marker, the BACnet error class, the BACnet error code and optional error details.</p>
 *
 * <pre>
 *   0      1      2      3-4    5-6    7...
 *  +------+------+------+------+------+---------+
 *  | BVLC | Res- | Mark | Err  | Err  | Details |
 *  | Func | ult  |  er  | Class| Code |         |
 *  +------+------+------+------+------+---------+
 * </pre>
 *
 * <p>Wire layout:</p>
 * <ul>
 *   <li>octet 0: Original BVLC Function — the BVLC function code of the message being
 *       acknowledged or rejected</li>
 *   <li>octet 1: Result Code (0 = ACK, 1 = NAK)</li>
 *   <li>NAK only, on the remaining octets:
 *     <ul>
 *       <li>octet 2: Error Header Marker</li>
 *       <li>octets 3–4: Error Class (2 octets big-endian)</li>
 *       <li>octets 5–6: Error Code (2 octets big-endian)</li>
 *       <li>octet 7 through end-of-message: Error Details — a UTF-8 string</li>
 *     </ul>
 *   </li>
 * </ul>
 */
public final class ScPayloadBvlcResult {
    // Result code constants
    public static final int RESULT_ACK = 0;
    public static final int RESULT_NAK = 1;

    // Fixed length of a NAK: 2 octets (forFunction, resultCode) + 5 error-header octets
    // (marker + 2 class + 2 code) before the details
    private static final int FIXED_LENGTH = 2 + 1 + 2 + 2;  // function and result code, marker, class, code

    private final int forFunction;
    private final int resultCode;
    // Error header markers + details are only present for a NAK; zero/null for an ACK
    private final int errorHeaderMarker;
    private final int errorClass;
    private final int errorCode;
    private final String errorDetails;

    /**
     * Creates an ACK result.
     *
     * @param forFunction the BVLC Function code of the message being acknowledged
     *                    (0-255)
     */
    public ScPayloadBvlcResult(final int forFunction) {
        // An ACK stores zero for every error field and null details. This matches what the
        // decoding constructor produces, so an ACK built here equals one decoded for the same
        // function.
        this(forFunction, RESULT_ACK, 0, 0, 0, null);
    }

    /**
     * Creates a NAK result.
     *
     * @param forFunction       the BVLC Function code of the message being rejected
     *                          (0-255)
     * @param errorHeaderMarker the error header marker (0-255); unsigned
     * @param errorClass        the BACnet error class, inclusive range [0..65535]
     * @param errorCode         the BACnet error code, inclusive range [0..65535]
     * @param errorDetails      the error details string, encoded as UTF-8; a null or
     *                          empty string produces no detail octets
     */
    public ScPayloadBvlcResult(
            final int forFunction,
            final int errorHeaderMarker,
            final int errorClass,
            final int errorCode,
            final String errorDetails) {
        this(
                forFunction,
                RESULT_NAK,
                errorHeaderMarker,
                errorClass,
                errorCode,
                errorDetails);
    }

    /**
     * Internal constructor. {@code forFunction} is the BVLC function code being
     * acknowledged or rejected (0-255). {@code resultCode} is the BVLC result code
     * (0=ACK, 1=NAK). {@code errorHeaderMarker} is the error header marker (0-255);
     * unsigned. {@code errorClass} is the BACnet error class, inclusive range
     * [0..65535]. {@code errorCode} is the BACnet error code, inclusive range
     * [0..65535]. {@code errorDetails} is the error details string, or null.
     */
    private ScPayloadBvlcResult(
            final int forFunction,
            final int resultCode,
            final int errorHeaderMarker,
            final int errorClass,
            final int errorCode,
            final String errorDetails) {
        // Masking keeps only the wire width, so out-of-range input wraps instead of failing: -1
        // becomes 255 and 0x1FF becomes 0xFF.
        this.forFunction = forFunction & 0xFF;
        this.resultCode = resultCode & 0xFF;
        // NAK error fields are masked to their wire widths
        this.errorHeaderMarker = errorHeaderMarker & 0xFF;
        // Values above 16 bits are cut, not rejected: an error class of 70000 is stored and sent
        // as 4464.
        this.errorClass = errorClass & 0xFFFF;
        this.errorCode = errorCode & 0xFFFF;
        // Null and empty details are kept as given. Both encode to no detail octets, but they do
        // not compare equal.
        this.errorDetails = errorDetails;
    }

    /**
     * Decodes an instance from a decode buffer, consuming remaining bytes.
     *
     * @param buf the decode buffer containing payload bytes
     */
    public ScPayloadBvlcResult(final DecodeBuffer buf) {
        this.forFunction = buf.readUnsignedByte();
        // Only result code 1 reads further. Any other value leaves the error fields at zero and
        // any following octets unread in the buffer.
        this.resultCode = buf.readUnsignedByte();

        // The error fields are only present for a NAK; an ACK carries just the two header octets
        if (this.resultCode == RESULT_NAK) {
            // The header marker is a full octet
            this.errorHeaderMarker = buf.readUnsignedByte();
            // A 2-octet unsigned value is at most 65535, so the cast to int loses nothing.
            this.errorClass = (int) buf.readUnsignedInt(2);
            this.errorCode = (int) buf.readUnsignedInt(2);
            // Details run to the end of the buffer. The buffer must end where this payload ends,
            // or trailing octets become part of the string.
            if (buf.hasRemaining()) {
                final byte[] detailsBytes = buf.readBytes(buf.remaining());
                // Malformed UTF-8 is replaced with the replacement character rather than throwing.
                this.errorDetails = new String(detailsBytes, StandardCharsets.UTF_8);
            } else {
                // Absent detail octets decode as null, so a NAK built with "" and then encoded and
                // decoded does not equal the original.
                this.errorDetails = null;
            }
        } else {
            this.errorHeaderMarker = 0;
            this.errorClass = 0;
            this.errorCode = 0;
            this.errorDetails = null;
        }
    }

    /**
     * Gets the BVLC function code of the message being acknowledged or rejected (0-255).
     *
     * @return the BVLC Function code
     */
    public int forFunction() {
        return this.forFunction;
    }

    /**
     * Gets the result code (0 = ACK, 1 = NAK).
     *
     * @return the result code
     */
    public int resultCode() {
        return this.resultCode;
    }

    /**
     * Tests if this is an ACK (Result Code 0).
     *
     * @return true when the result code is {@link #RESULT_ACK}
     */
    public boolean isAck() {
        return this.resultCode == RESULT_ACK;
    }

    /**
     * Tests if this is a NAK (Result Code 1); a NAK carries the error fields.
     *
     * @return true when the result code is {@link #RESULT_NAK}
     */
    public boolean isNak() {
        return this.resultCode == RESULT_NAK;
    }

    /**
     * Gets the error header marker. A NAK-only field; {@code 0} for an ACK.
     *
     * @return the error header marker (0 for an ACK)
     */
    public int errorHeaderMarker() {
        return this.errorHeaderMarker;
    }

    /**
     * Gets the BACnet error class. A NAK-only field; {@code 0} for an ACK.
     *
     * @return the error class (0 for an ACK)
     */
    public int errorClass() {
        return this.errorClass;
    }

    /**
     * Gets the BACnet error code. A NAK-only field; {@code 0} for an ACK.
     *
     * @return the error code (0 for an ACK)
     */
    public int errorCode() {
        return this.errorCode;
    }

    /**
     * Gets the error details string. A NAK-only field; {@code null} for an ACK.
     *
     * @return the error details string, or null (absent / ACK)
     */
    public String errorDetails() {
        return this.errorDetails;
    }

    /**
     * Encodes this payload to an encode buffer.
     *
     * <p>Emits the Original BVLC Function and Result Code octets; when and only when the
     * Result Code indicates a NAK, also emits the Error Header Marker, Error Class, Error
     * Code, and Error Details octets.</p>
     *
     * @param buf the encode buffer to write to
     */
    public void encode(final EncodeBuffer buf) {
        buf.writeByte(this.forFunction);
        buf.writeByte(this.resultCode);

        // The error fields are only present for a NAK
        if (this.resultCode == RESULT_NAK) {
            buf.writeByte(this.errorHeaderMarker);
            buf.writeUnsignedInt(this.errorClass, 2);
            buf.writeUnsignedInt(this.errorCode, 2);
            // Null and empty details both produce no octets, and the NAK then ends after its 7
            // fixed octets.
            if (this.errorDetails != null && !this.errorDetails.isEmpty()) {
                buf.writeBytes(this.errorDetails.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Encodes this payload to a byte array.
     *
     * @return the encoded bytes
     */
    public byte[] toByteArray() {
        final var buf = new EncodeBuffer();
        encode(buf);
        return buf.toByteArray();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScPayloadBvlcResult other)) {
            return false;
        }
        // The marker takes part in equality even though toString does not print it.
        return this.forFunction == other.forFunction
                && this.resultCode == other.resultCode
                && this.errorHeaderMarker == other.errorHeaderMarker
                && this.errorClass == other.errorClass
                && this.errorCode == other.errorCode
                && Objects.equals(this.errorDetails, other.errorDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                this.forFunction,
                this.resultCode,
                this.errorHeaderMarker,
                this.errorClass,
                this.errorCode,
                this.errorDetails);
    }

    /**
     * isAck is true only for result code 0, so every other code takes the NAK form.
     */
    @Override
    public String toString() {
        // An ACK shows only the function; a NAK adds the error fields
        if (isAck()) {
            return "ScPayloadBvlcResult{"
                    + "forFunction=" + this.forFunction
                    + ", result=ACK"
                    + '}';
        }

        return "ScPayloadBvlcResult{"
                + "forFunction=" + this.forFunction
                + ", result=NAK"
                + ", errorClass=" + this.errorClass
                + ", errorCode=" + this.errorCode
                + ", errorDetails='" + this.errorDetails + '\''
                + '}';
    }
}
