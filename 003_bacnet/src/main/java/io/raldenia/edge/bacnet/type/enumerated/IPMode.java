package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code IPMode} enumerated type.
 *
 * <p>Numbers without a named constant surface through {@link #valueOf(int)} as
 * unnamed instances when received from the wire; the decoder accepts every
 * value the wire delivers.</p>
 */
public final class IPMode implements Encodable, EnumeratedValue {

    /**
     * Placed before the constants, whose static initializers call register and write here.
     */
    private static final Map<Integer, IPMode> BY_NUMBER = new ConcurrentHashMap<>();

    public static final IPMode NORMAL = register(0, "normal");
    public static final IPMode FOREIGN = register(1, "foreign");
    /**
     * Only 0 to 2 are named. Any other number decoded from the wire still resolves, to an unnamed
     * instance.
     */
    public static final IPMode BBMD = register(2, "bbmd");

    private final int number;
    private final String bacnetName;

    private IPMode(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static IPMode register(final int number, final String bacnetName) {
        IPMode value = new IPMode(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Resolve a number to a named constant. This method never returns null
     * and never throws. Numbers without a named constant in this class are
     * returned as a new instance whose {@link #bacnetName()} carries the numeric form.
     */
    public static IPMode valueOf(final int number) {
        final IPMode known = BY_NUMBER.get(number);
        // Each miss builds a new, uncached instance, such as valueOf(5) named "unnamed-value-5",
        // so compare by number().
        return known != null ? known : new IPMode(number, "unnamed-value-" + number);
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

    /**
     * The tag number given here must match the one used in decode on the receiving end.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static IPMode decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static IPMode decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
