/*
 * Models the Who-Is request as two optional device-instance limits that the compact constructor
 * requires to be both present or both absent, so a half-specified range cannot be built. encode
 * writes each present limit as a context-tagged unsigned integer, the low limit under tag 0 and
 * then the high limit under tag 1. decode reverses this: an empty body yields the shared
 * UNRESTRICTED instance, and any other body is read as the low limit followed by the high limit.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Who-Is unconfirmed request.
 *
 * <p>The empty form asks every device to respond. Adding both
 * {@code deviceInstanceRangeLowLimit} and {@code deviceInstanceRangeHighLimit}
 * narrows responses to a contiguous device-instance range.</p>
 */
public record WhoIsRequest(
        Optional<Integer> deviceInstanceRangeLowLimit,
        Optional<Integer> deviceInstanceRangeHighLimit
) implements Encodable {

    /**
     * Context tag numbers that tell the two limits apart on the wire; encode and decode must agree
     * on both the numbers and the order.
     */
    private static final int LOW_LIMIT_TAG = 0;
    private static final int HIGH_LIMIT_TAG = 1;

    /** Convenience singleton for the parameterless Who-Is. */
    public static final WhoIsRequest UNRESTRICTED = new WhoIsRequest(Optional.empty(), Optional.empty());

    public WhoIsRequest {
        if (deviceInstanceRangeLowLimit == null || deviceInstanceRangeHighLimit == null) {
            throw new IllegalArgumentException("WhoIsRequest range limits cannot be null (use Optional.empty())");
        }
        // Enforcing the pairing here lets encode emit each limit independently and still always
        // produce either zero or two tagged values.
        if (deviceInstanceRangeLowLimit.isPresent() != deviceInstanceRangeHighLimit.isPresent()) {
            throw new IllegalArgumentException("WhoIsRequest range limits must both be present or both be absent");
        }
    }

    public static WhoIsRequest range(final int lowLimit, final int highLimit) {
        return new WhoIsRequest(Optional.of(lowLimit), Optional.of(highLimit));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        deviceInstanceRangeLowLimit.ifPresent(low -> new UnsignedInteger(low).encode(buffer, LOW_LIMIT_TAG));
        deviceInstanceRangeHighLimit.ifPresent(high -> new UnsignedInteger(high).encode(buffer, HIGH_LIMIT_TAG));
    }

    public static WhoIsRequest decode(final DecodeBuffer buffer) {
        // An empty service body is the unrestricted form, so the shared constant is returned.
        if (!buffer.hasRemaining()) {
            return UNRESTRICTED;
        }
        int lowLimit = (int) UnsignedInteger.decode(buffer, LOW_LIMIT_TAG).value();
        // A body holding only a low limit is rejected here as a parse error, before the
        // constructor's pairing check could raise an IllegalArgumentException instead.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("Who-Is range low limit present without a high limit");
        }
        int highLimit = (int) UnsignedInteger.decode(buffer, HIGH_LIMIT_TAG).value();
        return range(lowLimit, highLimit);
    }
}
