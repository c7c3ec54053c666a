package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code EscalatorMode} enumerated type.
 *
 * <p>Numbers without a named constant surface through
 * {@link EscalatorMode#valueOf(int)} as unnamed instances when received from the wire;
 * the decoder accepts every value the wire delivers.</p>
 */
public final class EscalatorMode implements Encodable, EnumeratedValue {

    /**
     * Initialized before the constants below, which register into it during class initialization.
     */
    private static final Map<Integer, EscalatorMode> BY_NUMBER = new ConcurrentHashMap<>();

    public static final EscalatorMode UNKNOWN = register(0, "unknown");
    public static final EscalatorMode STOP = register(1, "stop");
    public static final EscalatorMode UP = register(2, "up");
    public static final EscalatorMode DOWN = register(3, "down");
    public static final EscalatorMode INSPECTION = register(4, "inspection");
    public static final EscalatorMode OUT_OF_SERVICE = register(5, "out-of-service");

    private final int number;
    private final String bacnetName;

    private EscalatorMode(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Called only from static initializers. The map is written nowhere else, so after class
     * initialization it is only read.
     */
    private static EscalatorMode register(final int number, final String bacnetName) {
        final EscalatorMode value = new EscalatorMode(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Resolve a number to a named constant. This method never returns null
     * and never throws. Numbers without a named constant in this class are
     * returned as a new instance whose {@link #bacnetName()} carries the numeric form.
     */
    public static EscalatorMode valueOf(final int number) {
        final EscalatorMode known = BY_NUMBER.get(number);
        // Unmatched numbers, negative ones included, get "unnamed-value-" plus the number, so 6
        // becomes "unnamed-value-6". The number is kept, so encode sends it back unchanged.
        return known != null ? known : new EscalatorMode(number, "unnamed-value-" + number);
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
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static EscalatorMode decode(final DecodeBuffer buffer) {
        // value() is narrowed to int before lookup, so anything past int range does not keep its
        // value.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static EscalatorMode decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
