/*
 * Holds the node kinds numbered 0 to 21 as singleton values that can be encoded and decoded as an
 * enumerated primitive. Each constant is made through register, which stores it in BY_NUMBER while
 * the class initializes, so the map must be declared before the constants. valueOf looks a number
 * up and, on a miss, makes an unregistered instance with a generated name. Both decode overloads
 * read an Enumerated and pass its int-cast value through valueOf. Both encode overloads write the
 * stored number back through a new Enumerated.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NodeType implements Encodable, EnumeratedValue {

    /**
     * Keyed by wire number; it fills only while the constants initialize, then serves lookups
     * alone.
     */
    private static final Map<Integer, NodeType> BY_NUMBER = new ConcurrentHashMap<>();

    public static final NodeType UNKNOWN = register(0, "unknown");
    public static final NodeType SYSTEM = register(1, "system");
    public static final NodeType NETWORK = register(2, "network");
    public static final NodeType DEVICE = register(3, "device");
    public static final NodeType ORGANIZATIONAL = register(4, "organizational");
    public static final NodeType AREA = register(5, "area");
    public static final NodeType EQUIPMENT = register(6, "equipment");
    public static final NodeType POINT = register(7, "point");
    public static final NodeType COLLECTION = register(8, "collection");
    public static final NodeType PROPERTY = register(9, "property");
    public static final NodeType FUNCTIONAL = register(10, "functional");
    public static final NodeType OTHER = register(11, "other");
    public static final NodeType SUBSYSTEM = register(12, "subsystem");
    public static final NodeType BUILDING = register(13, "building");
    public static final NodeType FLOOR = register(14, "floor");
    public static final NodeType SECTION = register(15, "section");
    public static final NodeType MODULE = register(16, "module");
    public static final NodeType TREE = register(17, "tree");
    public static final NodeType MEMBER = register(18, "member");
    public static final NodeType PROTOCOL = register(19, "protocol");
    public static final NodeType ROOM = register(20, "room");
    public static final NodeType ZONE = register(21, "zone");

    private final int number;
    private final String bacnetName;

    private NodeType(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * A repeated number would replace the earlier entry in the map; the 22 constants here use 0 to
     * 21 once each.
     */
    private static NodeType register(final int number, final String bacnetName) {
        final NodeType value = new NodeType(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Example: valueOf(20) returns ROOM, while valueOf(22) is past the registered range and gives
     * a fresh instance named unnamed-value-22, which matches no constant by == or equals.
     */
    public static NodeType valueOf(final int number) {
        final NodeType known = BY_NUMBER.get(number);
        return known != null ? known : new NodeType(number, "unnamed-value-" + number);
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
     * Writes the same number as encode(buffer), but under the given context tag; readers must use
     * decode(buffer, contextTagNumber) with that tag.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static NodeType decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static NodeType decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    /**
     * Returns the hyphenated name, or the generated unnamed-value-N for numbers outside the set,
     * so logs show readable names.
     */
    @Override
    public String toString() {
        return bacnetName;
    }
}
