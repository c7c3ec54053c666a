/*
 * Models the color-operation enumeration with named values 0 to 6. Class initialization registers
 * each constant in a static map keyed by number. valueOf and decoding use that map to return
 * shared constants, and they create unnamed instances for numbers outside the table. Encoding
 * writes the number through the Enumerated primitive, with either an application tag or a given
 * context tag.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet ColorOperation (enumerated). */
public final class ColorOperation implements Encodable, EnumeratedValue {
    /**
     * Must appear before the constants, since register stores into this map while they are being
     * initialized.
     */
    private static final Map<Integer, ColorOperation> BY_NUMBER = new ConcurrentHashMap<>();

    public static final ColorOperation NONE = register(0, "none");
    public static final ColorOperation FADE_TO_COLOR = register(1, "fade-to-color");
    public static final ColorOperation FADE_TO_CCT = register(2, "fade-to-cct");
    public static final ColorOperation RAMP_TO_CCT = register(3, "ramp-to-cct");
    public static final ColorOperation STEP_UP_CCT = register(4, "step-up-cct");
    public static final ColorOperation STEP_DOWN_CCT = register(5, "step-down-cct");
    public static final ColorOperation STOP = register(6, "stop");

    private final int number;
    private final String bacnetName;

    private ColorOperation(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static ColorOperation register(final int number, final String bacnetName) {
        final ColorOperation value = new ColorOperation(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static ColorOperation valueOf(final int number) {
        final ColorOperation known = BY_NUMBER.get(number);
        // For example, valueOf(3) returns RAMP_TO_CCT, while valueOf(10) returns a new object
        // named "unnamed-value-10".
        return known != null ? known : new ColorOperation(number, "unnamed-value-" + number);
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
        // Writes just the number as an application-tagged Enumerated. The name is never encoded.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static ColorOperation decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static ColorOperation decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Reads an Enumerated under the given context tag and resolves it through valueOf, so
        // unknown numbers still yield an instance.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Equality rests on the number alone, so an unnamed instance compares equal to another
        // unnamed instance with the same number.
        return other instanceof ColorOperation && ((ColorOperation) other).number == number;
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
