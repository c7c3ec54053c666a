/*
 * Represents the silenced states, numbers 0 to 3, as constants whose toString gives the hyphenated
 * name. The constants and the number-keyed map are filled together by register during class
 * initialisation. The encode and decode pairs convert between these objects and the Enumerated
 * primitive, either plain or under a caller-chosen context tag.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.SilencedState}. */
public final class SilencedState implements Encodable, EnumeratedValue {

    /**
     * Keys are the raw numbers. Entries are written only by register during static initialisation
     * and are read later by valueOf.
     */
    private static final Map<Integer, SilencedState> BY_NUMBER = new ConcurrentHashMap<>();

    public static final SilencedState UNSILENCED = register(0, "unsilenced");
    public static final SilencedState AUDIBLE_SILENCED = register(1, "audible-silenced");
    public static final SilencedState VISIBLE_SILENCED = register(2, "visible-silenced");
    public static final SilencedState ALL_SILENCED = register(3, "all-silenced");

    private final int number;
    private final String bacnetName;

    private SilencedState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static SilencedState register(final int number, final String bacnetName) {
        final SilencedState value = new SilencedState(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static SilencedState valueOf(final int number) {
        final SilencedState known = BY_NUMBER.get(number);
        // Returns the registered constant for 0 to 3; for example, 1 gives AUDIBLE_SILENCED. Any
        // other number is wrapped in a new unregistered instance rather than rejected.
        return known != null ? known : new SilencedState(number, "unnamed-value-" + number);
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

    /**
     * The number is written as is, so an instance built by valueOf for an unknown number encodes
     * back to that same number.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static SilencedState decode(final DecodeBuffer buffer) {
        return SilencedState.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static SilencedState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return SilencedState.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
