package io.raldenia.edge.mqtt.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable MQTT 5 property block. Properties are read and written generically by the wire type
 * their identifier implies, so whatever a peer sends is kept, user properties (which may repeat)
 * included.
 */
public final class MqttProperties {

    public static final MqttProperties EMPTY = new MqttProperties(List.of());

    /**
     * One property. The value is an Integer (byte, two-byte, four-byte and variable byte
     * integers), a String, a byte[] (binary data) or a String[2] (user property name and value).
     */
    public record Property(int id, Object value) {
    }

    private final List<Property> properties;

    private MqttProperties(final List<Property> properties) {
        this.properties = List.copyOf(properties);
    }

    static MqttProperties read(final ByteReader r) {
        final int length = MqttCodec.readVarInt(r);
        final var block = new ByteReader(r.readBytes(length));
        final List<Property> list = new ArrayList<>();
        while (!block.isDrained()) {
            final int id = MqttCodec.readVarInt(block);
            final Object value = switch (id) {
                case 0x01, 0x17, 0x19, 0x24, 0x25, 0x28, 0x29, 0x2A -> block.readU8();
                case 0x13, 0x21, 0x22, 0x23 -> block.readU16();
                case 0x02, 0x11, 0x18, 0x27 -> (int) block.readU32();
                case 0x0B -> MqttCodec.readVarInt(block);
                case 0x03, 0x08, 0x12, 0x15, 0x1A, 0x1C, 0x1F -> MqttCodec.readString(block);
                case 0x09, 0x16 -> MqttCodec.readBinary(block);
                case 0x26 -> new String[] {MqttCodec.readString(block), MqttCodec.readString(block)};
                default -> throw new CodecException("Unknown MQTT 5 property 0x" + Integer.toHexString(id));
            };
            list.add(new Property(id, value));
        }
        return list.isEmpty() ? EMPTY : new MqttProperties(list);
    }

    /** Writes the block of {@code props}; null writes an empty block. */
    static void write(final ByteWriter w, final MqttProperties props) {
        final var block = new ByteWriter();
        for (final Property p : props == null ? EMPTY.properties : props.properties) {
            MqttCodec.writeVarInt(block, p.id());
            switch (p.value()) {
                case String s -> MqttCodec.writeString(block, s);
                case byte[] b -> MqttCodec.writeBinary(block, b);
                case String[] pair -> {
                    MqttCodec.writeString(block, pair[0]);
                    MqttCodec.writeString(block, pair[1]);
                }
                case Integer i when p.id() == 0x0B -> MqttCodec.writeVarInt(block, i);
                case Integer i when p.id() == 0x13 || (p.id() >= 0x21 && p.id() <= 0x23) ->
                        block.writeU16(i);
                case Integer i when p.id() == 0x02 || p.id() == 0x11 || p.id() == 0x18 || p.id() == 0x27 ->
                        block.writeU32(i & 0xFFFFFFFFL);
                case Integer i -> block.writeU8(i);
                default -> throw new CodecException("Unsupported property value " + p.value());
            }
        }
        final byte[] bytes = block.toByteArray();
        MqttCodec.writeVarInt(w, bytes.length);
        w.writeBytes(bytes);
    }
}
