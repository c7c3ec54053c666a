/*
 * Names the two message priorities, normal at 0 and urgent at 1, and converts them to and from
 * BACnet enumerated encodings. register records both constants in BY_NUMBER as the class
 * initializes. valueOf, used by both decode overloads, looks numbers up there and builds an
 * unnamed instance for any other number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetMessagePriority enumeration. */
public final class MessagePriority implements Encodable, EnumeratedValue {

    /**
     * Declared first so that the register calls for NORMAL and URGENT find the map already
     * created.
     */
    private static final Map<Integer, MessagePriority> BY_NUMBER = new ConcurrentHashMap<>();

    public static final MessagePriority NORMAL =
        register(0, "normal");
    public static final MessagePriority URGENT =
        register(1, "urgent");

    private final int number;
    private final String bacnetName;

    private MessagePriority(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static MessagePriority register(final int number, final String bacnetName) {
        final MessagePriority value = new MessagePriority(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static MessagePriority valueOf(final int number) {
        final MessagePriority known = BY_NUMBER.get(number);
        // A decoded 2 yields a new, uncached object named unnamed-value-2, which still encodes
        // back as 2.
        return known != null ? known : new MessagePriority(number, "unnamed-value-" + number);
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

    public static MessagePriority decode(final DecodeBuffer buffer) {
        // Narrows the decoded value to int, then resolves it through valueOf.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static MessagePriority decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Two instances are equal when their numbers match, and hashCode below hashes that same
        // number.
        return other instanceof MessagePriority && ((MessagePriority) other).number == number;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // Unregistered priorities print their generated name.
        return bacnetName;
    }
}
