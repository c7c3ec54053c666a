/*
 * Defines the lighting operations numbered 0 through 14 as constants and converts them to and from
 * BACnet enumerated form. register both builds each constant and indexes it in BY_NUMBER. valueOf
 * and the two decode overloads look numbers up there, and the two encode overloads write the
 * stored number through Enumerated. A number outside the registered set survives a
 * decode-then-encode round trip, because the fallback object keeps that number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetLightingOperation enumeration. */
public final class LightingOperation implements Encodable, EnumeratedValue {

    /**
     * Must be initialized before the fifteen constants below it. If moved after them, register
     * would dereference a null map during class initialization.
     */
    private static final Map<Integer, LightingOperation> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * Numbering runs without gaps from NONE at 0 to TOGGLE_DEFAULT at 14. valueOf relies only on
     * the map, not on this ordering.
     */
    public static final LightingOperation NONE =
        register(0, "none");
    public static final LightingOperation FADE_TO =
        register(1, "fade-to");
    public static final LightingOperation RAMP_TO =
        register(2, "ramp-to");
    public static final LightingOperation STEP_UP =
        register(3, "step-up");
    public static final LightingOperation STEP_DOWN =
        register(4, "step-down");
    public static final LightingOperation STEP_ON =
        register(5, "step-on");
    public static final LightingOperation STEP_OFF =
        register(6, "step-off");
    public static final LightingOperation WARN =
        register(7, "warn");
    public static final LightingOperation WARN_OFF =
        register(8, "warn-off");
    public static final LightingOperation WARN_RELINQUISH =
        register(9, "warn-relinquish");
    public static final LightingOperation STOP =
        register(10, "stop");
    public static final LightingOperation RESTORE_ON =
        register(11, "restore-on");
    public static final LightingOperation DEFAULT_ON =
        register(12, "default-on");
    public static final LightingOperation TOGGLE_RESTORE =
        register(13, "toggle-restore");
    public static final LightingOperation TOGGLE_DEFAULT =
        register(14, "toggle-default");

    private final int number;
    private final String bacnetName;

    private LightingOperation(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static LightingOperation register(final int number, final String bacnetName) {
        final LightingOperation value = new LightingOperation(number, bacnetName);
        // A repeated number would overwrite the earlier map entry, so valueOf would then return
        // the later constant.
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static LightingOperation valueOf(final int number) {
        final LightingOperation known = BY_NUMBER.get(number);
        // For 15, one past the last constant, this builds a new LightingOperation named
        // unnamed-value-15.
        return known != null ? known : new LightingOperation(number, "unnamed-value-" + number);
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
        // Writes only the numeric code; the name is never encoded.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static LightingOperation decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LightingOperation decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Works like the untagged decode, but reads the number through the context-tagged form of
        // Enumerated.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof LightingOperation && ((LightingOperation) other).number == number;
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
