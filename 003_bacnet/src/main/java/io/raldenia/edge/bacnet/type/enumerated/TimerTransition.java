/*
 * Represents the eight timer transitions, numbers 0 to 7, as named singletons. It encodes them
 * through the Enumerated primitive and decodes them back through a number-keyed lookup. register
 * runs once per constant during class initialisation, so the map is complete before any valueOf or
 * decode call can run. Numbers outside the set decode into unregistered instances that keep their
 * number for re-encoding.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.TimerTransition}. */
public final class TimerTransition implements Encodable, EnumeratedValue {

    private static final Map<Integer, TimerTransition> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * Numbers 0 to 7 are contiguous here. A new constant needs a number not already used, because
     * a duplicate would replace the map entry and valueOf would return the newer object.
     */
    public static final TimerTransition NONE = register(0, "none");
    public static final TimerTransition IDLE_TO_RUNNING = register(1, "idle-to-running");
    public static final TimerTransition RUNNING_TO_IDLE = register(2, "running-to-idle");
    public static final TimerTransition RUNNING_TO_RUNNING = register(3, "running-to-running");
    public static final TimerTransition RUNNING_TO_EXPIRED = register(4, "running-to-expired");
    public static final TimerTransition FORCED_TO_EXPIRE = register(5, "forced-to-expire");
    public static final TimerTransition EXPIRED_TO_IDLE = register(6, "expired-to-idle");
    public static final TimerTransition EXPIRED_TO_RUNNING = register(7, "expired-to-running");

    private final int number;
    private final String bacnetName;

    private TimerTransition(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static TimerTransition register(final int number, final String bacnetName) {
        final TimerTransition value = new TimerTransition(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static TimerTransition valueOf(final int number) {
        final TimerTransition known = BY_NUMBER.get(number);
        // For example, valueOf(4) returns RUNNING_TO_EXPIRED, while valueOf(8) builds an instance
        // named "unnamed-value-8".
        return known != null ? known : new TimerTransition(number, "unnamed-value-" + number);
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
        // Wraps the number in a new Enumerated on each call and lets it write to the buffer.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static TimerTransition decode(final DecodeBuffer buffer) {
        return TimerTransition.valueOf((int) Enumerated.decode(buffer).value());
    }

    /**
     * The tag number must match the one the sender used; the number is then resolved through
     * valueOf as usual.
     */
    public static TimerTransition decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return TimerTransition.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
