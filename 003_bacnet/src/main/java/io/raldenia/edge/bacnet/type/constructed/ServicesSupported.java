package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;

/**
 * The Protocol_Services_Supported bitstring: which BACnet services the device
 * implements, one bit per service. A thin wrapper around BitString with the
 * service-to-bit-index mapping.
 */
public final class ServicesSupported implements Encodable {

    /**
     * BACnet services with their bit indices.
     */
    public enum Service {
        /**
         * The bit indices skip 13, 24 and 25, which have no constant. Those bits can still be read
         * and set through the int overloads. Every index here must stay below BIT_COUNT.
         */
        ACKNOWLEDGE_ALARM(0),
        CONFIRMED_COV_NOTIFICATION(1),
        CONFIRMED_EVENT_NOTIFICATION(2),
        GET_ALARM_SUMMARY(3),
        GET_ENROLLMENT_SUMMARY(4),
        SUBSCRIBE_COV(5),
        ATOMIC_READ_FILE(6),
        ATOMIC_WRITE_FILE(7),
        ADD_LIST_ELEMENT(8),
        REMOVE_LIST_ELEMENT(9),
        CREATE_OBJECT(10),
        DELETE_OBJECT(11),
        READ_PROPERTY(12),
        READ_PROPERTY_MULTIPLE(14),
        WRITE_PROPERTY(15),
        WRITE_PROPERTY_MULTIPLE(16),
        DEVICE_COMMUNICATION_CONTROL(17),
        CONFIRMED_PRIVATE_TRANSFER(18),
        CONFIRMED_TEXT_MESSAGE(19),
        REINITIALIZE_DEVICE(20),
        VT_OPEN(21),
        VT_CLOSE(22),
        VT_DATA(23),
        I_AM(26),
        I_HAVE(27),
        UNCONFIRMED_COV_NOTIFICATION(28),
        UNCONFIRMED_EVENT_NOTIFICATION(29),
        UNCONFIRMED_PRIVATE_TRANSFER(30),
        UNCONFIRMED_TEXT_MESSAGE(31),
        TIME_SYNCHRONIZATION(32),
        WHO_HAS(33),
        WHO_IS(34),
        READ_RANGE(35),
        UTC_TIME_SYNCHRONIZATION(36),
        LIFE_SAFETY_OPERATION(37),
        SUBSCRIBE_COV_PROPERTY(38),
        GET_EVENT_INFORMATION(39),
        WRITE_GROUP(40),
        SUBSCRIBE_COV_PROPERTY_MULTIPLE(41),
        CONFIRMED_COV_NOTIFICATION_MULTIPLE(42),
        UNCONFIRMED_COV_NOTIFICATION_MULTIPLE(43),
        CONFIRMED_AUDIT_NOTIFICATION(44),
        AUDIT_LOG_QUERY(45),
        UNCONFIRMED_AUDIT_NOTIFICATION(46),
        WHO_AM_I(47),
        YOU_ARE(48),
        AUTH_REQUEST(49);

        private final int bitIndex;

        Service(final int bitIndex) {
            this.bitIndex = bitIndex;
        }

        /**
         * Returns this service's bit index.
         */
        public int bitIndex() {
            return bitIndex;
        }
    }

    /**
     * The fixed bit count of a ServicesSupported bitstring.
     */
    public static final int BIT_COUNT = 50;

    /**
     * Always exactly BIT_COUNT bits wide. No method changes it in place, and withSupported returns
     * a new instance.
     */
    private final BitString bitString;

    /**
     * Creates an empty ServicesSupported (all services unsupported).
     */
    public ServicesSupported() {
        this.bitString = new BitString(new boolean[BIT_COUNT]);
    }

    /**
     * Wraps an existing BitString, which must be exactly {@link #BIT_COUNT}
     * bits wide.
     */
    private ServicesSupported(final BitString bitString) {
        // This throws IllegalArgumentException. The decode methods check the size first so that
        // bad wire data surfaces as BacnetParseException instead.
        if (bitString.size() != BIT_COUNT) {
            throw new IllegalArgumentException(
                    "ServicesSupported requires exactly " + BIT_COUNT + " bits, got " + bitString.size());
        }
        this.bitString = bitString;
    }

    /**
     * @return {@code true} if the given service is supported.
     */
    public boolean isSupported(final Service service) {
        // No bounds check is needed here, since every enum index is below BIT_COUNT and the
        // bitstring is exactly that wide.
        return bitString.get(service.bitIndex());
    }

    /**
     * @return {@code true} if the given bit index is supported, or {@code false}
     * if it's out of range.
     */
    public boolean isSupported(final int bitIndex) {
        // Out-of-range indices return false instead of throwing, unlike withSupported.
        return bitIndex >= 0 && bitIndex < bitString.size() && bitString.get(bitIndex);
    }

    /**
     * Returns a new ServicesSupported with the given service's support set or
     * cleared.
     */
    public ServicesSupported withSupported(final Service service, final boolean supported) {
        return withSupported(service.bitIndex(), supported);
    }

    /**
     * Returns a new ServicesSupported with the given bit index's support set or
     * cleared.
     */
    public ServicesSupported withSupported(final int bitIndex, final boolean supported) {
        // Valid indices are 0 to 49. Anything else throws rather than being ignored.
        if (bitIndex < 0 || bitIndex >= BIT_COUNT) {
            throw new IllegalArgumentException(
                    "ServicesSupported bit index must be in [0, " + BIT_COUNT + "), got " + bitIndex);
        }
        // Bits are copied into a fresh array so that this instance stays unchanged. For example,
        // withSupported(READ_PROPERTY, true) copies all 50 bits and sets bits[12].
        boolean[] bits = new boolean[BIT_COUNT];
        for (int i = 0; i < BIT_COUNT; i++) {
            bits[i] = this.bitString.get(i);
        }
        bits[bitIndex] = supported;
        return new ServicesSupported(new BitString(bits));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        bitString.encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        bitString.encode(buffer, contextTagNumber);
    }

    /**
     * Decodes an untagged bitstring, which must be exactly {@link #BIT_COUNT}
     * bits wide.
     */
    public static ServicesSupported decode(final DecodeBuffer buffer) {
        // A peer bitstring of any other width, shorter or longer, is rejected rather than padded
        // or truncated.
        BitString bitString = BitString.decode(buffer);
        if (bitString.size() != BIT_COUNT) {
            throw new BacnetParseException(
                    "ServicesSupported requires exactly " + BIT_COUNT + " bits, got " + bitString.size());
        }
        return new ServicesSupported(bitString);
    }

    public static ServicesSupported decode(final DecodeBuffer buffer, final int contextTagNumber) {
        BitString bitString = BitString.decode(buffer, contextTagNumber);
        if (bitString.size() != BIT_COUNT) {
            throw new BacnetParseException(
                    "ServicesSupported requires exactly " + BIT_COUNT + " bits, got " + bitString.size());
        }
        return new ServicesSupported(bitString);
    }

    /**
     * Equality and hashCode depend only on the bits, including the unnamed ones.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ServicesSupported that) {
            return this.bitString.equals(that.bitString);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return bitString.hashCode();
    }

    @Override
    public String toString() {
        // Only services with an enum constant are listed, so set bits 13, 24 and 25 do not appear.
        // A comma is added once the builder is longer than the prefix, for example
        // "ServicesSupported[READ_PROPERTY,WHO_IS]".
        StringBuilder builder = new StringBuilder("ServicesSupported[");
        for (Service service : Service.values()) {
            if (isSupported(service)) {
                if (builder.length() > "ServicesSupported[".length()) {
                    builder.append(",");
                }
                builder.append(service.name());
            }
        }
        return builder.append("]").toString();
    }
}
