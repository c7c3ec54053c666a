package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code FileAccessMethod} enumerated type.
 *
 * <p>Numbers without a named constant surface through {@link #valueOf(int)} as
 * proprietary-value instances when received from the wire; the decoder accepts every
 * value the wire delivers.</p>
 */
public final class FileAccessMethod implements Encodable, EnumeratedValue {

    /**
     * Declared ahead of the constants because their register calls fill it during class
     * initialization.
     */
    private static final Map<Integer, FileAccessMethod> BY_NUMBER = new ConcurrentHashMap<>();

    public static final FileAccessMethod STREAM_ACCESS = register(1, "stream-access");
    public static final FileAccessMethod RECORD_ACCESS = register(0, "record-access");
    public static final FileAccessMethod STREAM_AND_RECORD_ACCESS = register(2, "stream-and-record-access");

    private final int number;
    private final String bacnetName;

    private FileAccessMethod(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static FileAccessMethod register(final int number, final String bacnetName) {
        FileAccessMethod value = new FileAccessMethod(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Resolve a number to a named constant. This method never returns null
     * and never throws. Numbers without a named constant in this class are
     * returned as a new instance whose {@link #bacnetName()} carries the numeric form.
     */
    public static FileAccessMethod valueOf(final int number) {
        final FileAccessMethod known = BY_NUMBER.get(number);
        // The fallback name here uses "proprietary-value-", so 3 becomes "proprietary-value-3".
        // The instance is not stored, so every miss creates a new one.
        return known != null ? known : new FileAccessMethod(number, "proprietary-value-" + number);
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
     * This type has no toString override, so printing it shows the default object form. Use
     * bacnetName() for the BACnet name.
     */
    public static FileAccessMethod decode(final DecodeBuffer buffer) {
        // The value is narrowed to int after decoding, so values beyond int range do not survive
        // unchanged.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static FileAccessMethod decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }
}
