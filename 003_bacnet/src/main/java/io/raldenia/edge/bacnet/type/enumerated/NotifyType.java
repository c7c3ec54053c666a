/*
 * Represents the three notification kinds, 0 to 2, as singleton values encoded on the wire as an
 * enumerated primitive. Class initialization fills BY_NUMBER through register. valueOf resolves a
 * number to its constant, or builds a new unregistered instance. The decode overloads read an
 * Enumerated and hand its value to valueOf, while the encode overloads do the reverse with the
 * stored number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotifyType implements Encodable, EnumeratedValue {

    /**
     * Must stay declared above the constants, since register writes into it during static
     * initialization.
     */
    private static final Map<Integer, NotifyType> BY_NUMBER = new ConcurrentHashMap<>();

    public static final NotifyType ALARM = register(0, "alarm");
    public static final NotifyType EVENT = register(1, "event");
    public static final NotifyType ACK_NOTIFICATION = register(2, "ack-notification");

    private final int number;
    private final String bacnetName;

    private NotifyType(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static NotifyType register(final int number, final String bacnetName) {
        final NotifyType value = new NotifyType(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * The generated name here starts with unknown-value- rather than unnamed-value-; for example,
     * valueOf(3) yields unknown-value-3 as a new instance that is not registered.
     */
    public static NotifyType valueOf(final int number) {
        final NotifyType known = BY_NUMBER.get(number);
        return known != null ? known : new NotifyType(number, "unknown-value-" + number);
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

    public static NotifyType decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /**
     * The context tag must match the one passed to encode(buffer, contextTagNumber).
     */
    public static NotifyType decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
