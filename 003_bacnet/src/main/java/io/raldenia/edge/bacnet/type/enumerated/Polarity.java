/*
 * Provides the two polarity values, normal and reverse, as singletons that encode and decode as an
 * enumerated primitive. Class initialization registers both in BY_NUMBER, which valueOf consults
 * when turning a number back into a value. The decode overloads read an Enumerated and pass its
 * int-cast value to valueOf. The encode overloads write the stored number through a new
 * Enumerated.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Polarity implements Encodable, EnumeratedValue {

    /**
     * Declared before the constants so it exists when register runs during static initialization.
     */
    private static final Map<Integer, Polarity> BY_NUMBER = new ConcurrentHashMap<>();

    public static final Polarity NORMAL = register(0, "normal");
    public static final Polarity REVERSE = register(1, "reverse");

    private final int number;
    private final String bacnetName;

    private Polarity(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static Polarity register(final int number, final String bacnetName) {
        final Polarity value = new Polarity(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Example: valueOf(1) returns REVERSE, while valueOf(2) gives a new unregistered instance
     * named unnamed-value-2 that is distinct on every call.
     */
    public static Polarity valueOf(final int number) {
        final Polarity known = BY_NUMBER.get(number);
        return known != null ? known : new Polarity(number, "unnamed-value-" + number);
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
     * The matching decode call needs the same context tag number.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static Polarity decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static Polarity decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
