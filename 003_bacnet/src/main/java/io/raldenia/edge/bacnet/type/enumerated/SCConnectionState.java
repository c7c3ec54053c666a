/*
 * Represents the SCConnectionState enumeration, numbers 0 to 3, as shared constants, and also
 * accepts numbers outside that set. Each constant is built by register, which records it in a map
 * keyed by number. valueOf and both decode methods look numbers up in that map. encode writes the
 * number back through the Enumerated primitive, so any decoded value, known or not, re-encodes to
 * the same number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.SCConnectionState}. */
public final class SCConnectionState implements Encodable, EnumeratedValue {

    /**
     * Must be declared above the constants because static fields initialise in textual order;
     * otherwise register would call put on a null map and class initialisation would fail.
     */
    private static final Map<Integer, SCConnectionState> BY_NUMBER = new ConcurrentHashMap<>();

    public static final SCConnectionState NOT_CONNECTED = register(0, "not-connected");
    public static final SCConnectionState CONNECTED = register(1, "connected");
    public static final SCConnectionState DISCONNECTED_WITH_ERRORS = register(2, "disconnected-with-errors");
    public static final SCConnectionState FAILED_TO_CONNECT = register(3, "failed-to-connect");

    private final int number;
    private final String bacnetName;

    private SCConnectionState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static SCConnectionState register(final int number, final String bacnetName) {
        final SCConnectionState value = new SCConnectionState(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static SCConnectionState valueOf(final int number) {
        final SCConnectionState known = BY_NUMBER.get(number);
        // A number with no registered constant gets a new, unmapped instance on every call; for
        // example, 9 yields one named "unnamed-value-9". Because equals is not overridden, two
        // such results are never equal to each other.
        return known != null ? known : new SCConnectionState(number, "unnamed-value-" + number);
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

    public static SCConnectionState decode(final DecodeBuffer buffer) {
        return SCConnectionState.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static SCConnectionState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return SCConnectionState.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
