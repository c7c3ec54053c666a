package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code EscalatorOperationDirection} enumerated type.
 *
 * <p>Numbers without a named constant surface through
 * {@link EscalatorOperationDirection#valueOf(int)} as unnamed instances when received from the wire;
 * the decoder accepts every value the wire delivers.</p>
 */
public final class EscalatorOperationDirection implements Encodable, EnumeratedValue {

    /**
     * Must be declared ahead of the constants, because static fields initialize in textual order
     * and register writes here.
     */
    private static final Map<Integer, EscalatorOperationDirection> BY_NUMBER = new ConcurrentHashMap<>();

    public static final EscalatorOperationDirection UNKNOWN = register(0, "unknown");
    public static final EscalatorOperationDirection STOPPED = register(1, "stopped");
    public static final EscalatorOperationDirection UP_RATED_SPEED = register(2, "up-rated-speed");
    public static final EscalatorOperationDirection UP_REDUCED_SPEED = register(3, "up-reduced-speed");
    public static final EscalatorOperationDirection DOWN_RATED_SPEED = register(4, "down-rated-speed");
    public static final EscalatorOperationDirection DOWN_REDUCED_SPEED = register(5, "down-reduced-speed");

    private final int number;
    private final String bacnetName;

    private EscalatorOperationDirection(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Numbers must be unique. A second put on the same key replaces the first entry, and valueOf
     * would then resolve only to the later constant.
     */
    private static EscalatorOperationDirection register(final int number, final String bacnetName) {
        final EscalatorOperationDirection value = new EscalatorOperationDirection(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Resolve a number to a named constant. This method never returns null
     * and never throws. Numbers without a named constant in this class are
     * returned as a new instance whose {@link #bacnetName()} carries the numeric form.
     */
    public static EscalatorOperationDirection valueOf(final int number) {
        final EscalatorOperationDirection known = BY_NUMBER.get(number);
        // Returns a new instance on each miss, so == and equals both fail between two results for
        // the same unmatched number, such as two calls of valueOf(7). Compare number() instead.
        return known != null ? known : new EscalatorOperationDirection(number, "unnamed-value-" + number);
    }

    @Override
    public int number() {
        return number;
    }

    @Override
    public String bacnetName() {
        return bacnetName;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // Writes the number under the given context tag instead of the application tag. decode
        // must be called with the same tag number to read it back.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static EscalatorOperationDirection decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static EscalatorOperationDirection decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
