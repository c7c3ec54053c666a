/*
 * Models the success filter choice, numbers 0 to 2, as shared constants registered in a
 * number-keyed map. valueOf resolves numbers through the map, and both decode methods funnel into
 * it after reading an Enumerated. The encode methods write the stored number inside a new
 * Enumerated.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.SuccessFilter}. */
public final class SuccessFilter implements Encodable, EnumeratedValue {

    /**
     * The constants below depend on this map already existing, which is why it sits above them.
     */
    private static final Map<Integer, SuccessFilter> BY_NUMBER = new ConcurrentHashMap<>();

    public static final SuccessFilter ALL = register(0, "all");
    public static final SuccessFilter SUCCESSES_ONLY = register(1, "successes-only");
    public static final SuccessFilter FAILURES_ONLY = register(2, "failures-only");

    private final int number;
    private final String bacnetName;

    private SuccessFilter(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static SuccessFilter register(final int number, final String bacnetName) {
        final SuccessFilter value = new SuccessFilter(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static SuccessFilter valueOf(final int number) {
        final SuccessFilter known = BY_NUMBER.get(number);
        // An unknown number such as 4 gives a new instance named "unnamed-value-4". That instance
        // is never added to the map, so repeated calls do not grow it.
        return known != null ? known : new SuccessFilter(number, "unnamed-value-" + number);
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

    /**
     * Narrows the decoded value to int and looks it up; for example, 0 returns ALL.
     */
    public static SuccessFilter decode(final DecodeBuffer buffer) {
        return SuccessFilter.valueOf((int) Enumerated.decode(buffer).value());
    }

    /**
     * Pair this with encode(buffer, contextTagNumber) using the same tag number.
     */
    public static SuccessFilter decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return SuccessFilter.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
