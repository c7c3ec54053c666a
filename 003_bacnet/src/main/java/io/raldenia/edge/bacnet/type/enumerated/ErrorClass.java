/*
 * Represents the BACnet ErrorClass enumeration as a fixed set of registered constants, plus extra
 * instances for any other number. Each constant is built through register, which stores it in
 * BY_NUMBER under its number. valueOf and both decode methods resolve numbers through that map.
 * Encoding and decoding delegate to the Enumerated primitive, with an optional context tag number,
 * and toString yields the hyphenated BACnet name.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code ErrorClass} enumerated type.
 *
 * <p>Numbers without a named constant surface through {@link #valueOf(int)}.</p>
 */
public final class ErrorClass implements Encodable, EnumeratedValue {

    /**
     * This map must stay declared above the constants, because static initializers run in text
     * order; if it moved below them, register would find a null map and class initialization would
     * fail.
     */
    private static final Map<Integer, ErrorClass> BY_NUMBER = new ConcurrentHashMap<>();

    public static final ErrorClass DEVICE = register(0, "device");
    public static final ErrorClass OBJECT = register(1, "object");
    public static final ErrorClass PROPERTY = register(2, "property");
    public static final ErrorClass RESOURCES = register(3, "resources");
    public static final ErrorClass SECURITY = register(4, "security");
    public static final ErrorClass SERVICES = register(5, "services");
    public static final ErrorClass VT = register(6, "vt");
    public static final ErrorClass COMMUNICATION = register(7, "communication");

    private final int number;
    private final String bacnetName;

    private ErrorClass(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static ErrorClass register(final int number, final String bacnetName) {
        ErrorClass value = new ErrorClass(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static ErrorClass valueOf(final int number) {
        final ErrorClass known = BY_NUMBER.get(number);
        // An unregistered number gets a fresh instance on every call, and that instance is never
        // stored in BY_NUMBER; for example, valueOf(9) returns number 9 named unknown-value-9.
        return known != null ? known : new ErrorClass(number, "unknown-value-" + number);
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

    public static ErrorClass decode(final DecodeBuffer buffer) {
        // The decoded value is cast to int and passed to valueOf, so a number with no constant
        // still yields an instance.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static ErrorClass decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
