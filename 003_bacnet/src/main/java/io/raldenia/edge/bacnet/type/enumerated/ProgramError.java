/*
 * Turns the program error numbers 0 to 4 into named singleton values and back, using the
 * enumerated primitive for the wire form. The constants are registered in BY_NUMBER while the
 * class initializes. valueOf uses that map to resolve a number, creating a fresh unregistered
 * instance when the number is not listed. The decode methods read an Enumerated and resolve its
 * value through valueOf. The encode methods write the stored number, optionally under a context
 * tag.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProgramError implements Encodable, EnumeratedValue {

    /**
     * Filled by register as the constants initialize, so it must be declared ahead of them.
     */
    private static final Map<Integer, ProgramError> BY_NUMBER = new ConcurrentHashMap<>();

    public static final ProgramError NORMAL = register(0, "normal");
    public static final ProgramError LOAD_FAILED = register(1, "load-failed");
    public static final ProgramError INTERNAL = register(2, "internal");
    public static final ProgramError PROGRAM = register(3, "program");
    public static final ProgramError OTHER = register(4, "other");

    private final int number;
    private final String bacnetName;

    private ProgramError(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static ProgramError register(final int number, final String bacnetName) {
        final ProgramError value = new ProgramError(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Example: valueOf(3) returns PROGRAM, while valueOf(5) builds unnamed-value-5, which is not
     * stored and so is a new object on every call.
     */
    public static ProgramError valueOf(final int number) {
        final ProgramError known = BY_NUMBER.get(number);
        return known != null ? known : new ProgramError(number, "unnamed-value-" + number);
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

    public static ProgramError decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /**
     * Reads the value under the given context tag, which must match the tag used by encode(buffer,
     * contextTagNumber).
     */
    public static ProgramError decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
