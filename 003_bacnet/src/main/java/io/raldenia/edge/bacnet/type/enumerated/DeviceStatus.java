/*
 * Converts a device's operational status between its wire number and a named constant, and moves
 * it through the Enumerated primitive. The six register calls fill BY_NUMBER at class
 * initialization, and valueOf reads the map. Both decode overloads route through valueOf, so 0 to
 * 5 come back as shared constants and other numbers as placeholders.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code DeviceStatus} enumeration. The operational status of a
 * device. See {@link EnumeratedValue} for the common contract.
 */
public final class DeviceStatus implements Encodable, EnumeratedValue {

    /**
     * Must be declared before OPERATIONAL and the other constants, since static fields initialize
     * in order and register writes here; it ends up with keys 0 to 5.
     */
    private static final Map<Integer, DeviceStatus> BY_NUMBER = new ConcurrentHashMap<>();

    public static final DeviceStatus OPERATIONAL = register(0, "operational");
    public static final DeviceStatus OPERATIONAL_READ_ONLY = register(1, "operational-read-only");
    public static final DeviceStatus DOWNLOAD_REQUIRED = register(2, "download-required");
    public static final DeviceStatus DOWNLOAD_IN_PROGRESS = register(3, "download-in-progress");
    public static final DeviceStatus NON_OPERATIONAL = register(4, "non-operational");
    public static final DeviceStatus BACKUP_IN_PROGRESS = register(5, "backup-in-progress");

    private final int number;
    private final String bacnetName;

    private DeviceStatus(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static DeviceStatus register(final int number,
                                           final String bacnetName) {
        final DeviceStatus value =
                new DeviceStatus(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static DeviceStatus valueOf(final int number) {
        final DeviceStatus known = BY_NUMBER.get(number);
        // Example: valueOf(4) returns NON_OPERATIONAL, while valueOf(6) returns a new DeviceStatus
        // named "unnamed-value-6", created again on every call.
        return known != null ? known
                : new DeviceStatus(number, "unnamed-value-" + number);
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
        // Wraps the number in an Enumerated and lets it write the bytes; read it back with
        // decode(DecodeBuffer), not the context-tagged overload.
        new Enumerated(number).encode(buffer);
    }

    /** Encodes this value under a context tag. */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static DeviceStatus decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /** Decodes a value carried under a context tag. */
    public static DeviceStatus decode(final DecodeBuffer buffer,
                                        final int contextTagNumber) {
        // The tag number passed here must match the one used by encode(buffer, contextTagNumber).
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Equal when wire numbers match, which also makes two placeholders for the same number
        // equal.
        return this == other || (other instanceof DeviceStatus
                && ((DeviceStatus) other).number == number);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
