/*
 * Represents the timer states, numbers 0 to 2, as shared constants. It converts them to and from
 * the Enumerated primitive and resolves numbers through a map filled during static initialisation.
 * Unknown numbers get fresh, unmapped instances, so decoded data with unexpected values is still
 * kept.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.TimerState}. */
public final class TimerState implements Encodable, EnumeratedValue {

    private static final Map<Integer, TimerState> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * Each call constructs the object and stores it under its number, so valueOf(0) returns this
     * same IDLE instance.
     */
    public static final TimerState IDLE = register(0, "idle");
    public static final TimerState RUNNING = register(1, "running");
    public static final TimerState EXPIRED = register(2, "expired");

    private final int number;
    private final String bacnetName;

    private TimerState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static TimerState register(final int number, final String bacnetName) {
        final TimerState value = new TimerState(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static TimerState valueOf(final int number) {
        final TimerState known = BY_NUMBER.get(number);
        // No range check is made, and negative numbers are accepted too; for example, -1 gives
        // "unnamed-value--1".
        return known != null ? known : new TimerState(number, "unnamed-value-" + number);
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
     * The decoded value is cast to int before lookup; for example, 2 gives EXPIRED.
     */
    public static TimerState decode(final DecodeBuffer buffer) {
        return TimerState.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static TimerState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return TimerState.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
