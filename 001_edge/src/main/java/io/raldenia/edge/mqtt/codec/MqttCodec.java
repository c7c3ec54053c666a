/*
 * Turns MqttPacket records into framed byte arrays and back. encode() builds the variable header
 * and payload first, then prefixes the type-and-flags byte and the body length as a variable byte
 * integer. decode() reads that byte and length, loads the body into a ByteReader and chooses the
 * record by packet type (header >>> 4). The version flag only decides whether MQTT 5 property
 * blocks, and for DISCONNECT and UNSUBACK the reason codes, are read or written. MqttProperties
 * reuses the package-private varint, string and binary helpers.
 */
package io.raldenia.edge.mqtt.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes and decodes the MQTT control packets (AUTH excepted) for MQTT 3.1.1 and 5. The version
 * decides whether property blocks and reason codes are on the wire.
 */
public final class MqttCodec {

    private MqttCodec() {
    }

    /** Reads a variable byte integer of at most four bytes; end of stream throws. */
    public static int readVarInt(final InputStream in) throws IOException {
        // Seven bits per byte, least significant group first; a set high bit means another byte
        // follows. Example: 0xC1 0x02 gives 0x41 + (2 << 7) = 321.
        int value = 0;
        for (int i = 0; i < 4; i++) {
            final int b = in.read();
            if (b < 0) {
                throw new EOFException("End of stream inside a variable byte integer");
            }
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // A fourth byte that still has its continuation bit set would exceed the 268,435,455
        // maximum.
        throw new CodecException("Variable byte integer longer than 4 bytes");
    }

    /**
     * Reads one whole packet. End of stream, before or inside the packet, throws an
     * {@link EOFException}; a malformed packet throws a {@link CodecException}.
     */
    public static MqttPacket decode(final InputStream in, final MqttVersion version) throws IOException {
        final int header = in.read();
        if (header < 0) {
            throw new EOFException("End of stream");
        }
        // The remaining length covers the whole variable header and payload, so a body is read in
        // full before any field is parsed.
        final int length = readVarInt(in);
        // readNBytes returns fewer bytes only when the stream ends first, which the length check
        // turns into an EOFException.
        final byte[] body = in.readNBytes(length);
        if (body.length != length) {
            throw new EOFException("End of stream inside a packet");
        }
        final var r = new ByteReader(body);
        final boolean v5 = version == MqttVersion.MQTT_5;
        return switch (header >>> 4) {
            case 1 -> readConnect(r, v5);
            // Bit 0 of the first byte is session present and the second byte is the reason or
            // return code.
            case 2 -> new ConnAckPacket((r.readU8() & 1) != 0, r.readU8(), props(r, v5));
            case 3 -> {
                // Publish flags sit in the header's low nibble: bit 3 is DUP, bits 2-1 are QoS and
                // bit 0 is RETAIN. Example: 0x3B is QoS 1 with DUP and RETAIN set.
                final var qos = MqttQos.fromLevel((header >> 1) & 3);
                final String topic = readString(r);
                // Only QoS 1 and 2 carry a packet id.
                final int packetId = qos == MqttQos.AT_MOST_ONCE ? 0 : r.readU16();
                final var props = props(r, v5);
                // The payload is whatever follows the topic, id and properties; it has no length
                // prefix of its own.
                yield new PublishPacket(topic, packetId, qos, (header & 8) != 0, (header & 1) != 0,
                        r.readBytes(r.remaining()), props);
            }
            // MQTT 5 reason codes and properties after the packet id are left unread.
            case 4 -> new PubAckPacket(r.readU16());
            case 5 -> new PubRecPacket(r.readU16());
            case 6 -> new PubRelPacket(r.readU16());
            case 7 -> new PubCompPacket(r.readU16());
            case 8 -> {
                final int packetId = r.readU16();
                final var props = props(r, v5);
                final List<Subscription> subs = new ArrayList<>();
                while (!r.isDrained()) {
                    // Only the two QoS bits of each options byte are kept, so other MQTT 5
                    // subscription options are dropped.
                    subs.add(new Subscription(readString(r), MqttQos.fromLevel(r.readU8() & 3)));
                }
                yield new SubscribePacket(packetId, subs, props);
            }
            case 9 -> {
                final int packetId = r.readU16();
                final var props = props(r, v5);
                final List<Integer> codes = new ArrayList<>();
                while (!r.isDrained()) {
                    codes.add(r.readU8());
                }
                yield new SubAckPacket(packetId, codes, props);
            }
            case 10 -> {
                final int packetId = r.readU16();
                // UNSUBSCRIBE properties are read only to move past them, because
                // UnsubscribePacket has no field for them.
                props(r, v5);
                final List<String> filters = new ArrayList<>();
                while (!r.isDrained()) {
                    filters.add(readString(r));
                }
                yield new UnsubscribePacket(packetId, filters);
            }
            // UNSUBACK reason codes are not read and come back as an empty list.
            case 11 -> new UnsubAckPacket(r.readU16(), List.of());
            case 12 -> PingReqPacket.INSTANCE;
            case 13 -> PingRespPacket.INSTANCE;
            // An empty body (as in 3.1.1) gives reason 0. If only the reason byte is present, the
            // second isDrained check yields empty properties.
            case 14 -> new DisconnectPacket(r.isDrained() ? 0 : r.readU8(),
                    r.isDrained() ? MqttProperties.EMPTY : props(r, v5));
            // Type 0 and type 15 (AUTH) land here.
            default -> throw new CodecException("Unsupported MQTT packet type " + (header >>> 4));
        };
    }

    public static byte[] encode(final MqttPacket packet, final MqttVersion version) {
        final boolean v5 = version == MqttVersion.MQTT_5;
        final var w = new ByteWriter();
        final int header = switch (packet) {
            case ConnectPacket c -> {
                writeConnect(w, c, version);
                yield 0x10;
            }
            case ConnAckPacket a -> {
                // CONNACK ends up as 0x20, 0x02, flags, code, with a property block added in MQTT
                // 5.
                w.writeU8(a.sessionPresent() ? 1 : 0).writeU8(a.reasonCode());
                writeProps(w, a.properties(), v5);
                yield 0x20;
            }
            case PublishPacket p -> {
                writeString(w, p.topic());
                if (p.qos() != MqttQos.AT_MOST_ONCE) {
                    w.writeU16(p.packetId());
                }
                writeProps(w, p.properties(), v5);
                w.writeBytes(p.payload());
                // Example: QoS 1, retain, no DUP gives 0x30 | 2 | 1 = 0x33.
                yield 0x30 | (p.dup() ? 8 : 0) | p.qos().level() << 1 | (p.retain() ? 1 : 0);
            }
            case PubAckPacket a -> {
                w.writeU16(a.packetId());
                yield 0x40;
            }
            case PubRecPacket a -> {
                w.writeU16(a.packetId());
                yield 0x50;
            }
            case PubRelPacket a -> {
                w.writeU16(a.packetId());
                // PUBREL, SUBSCRIBE and UNSUBSCRIBE must carry flag bits 0010 in the fixed header,
                // hence 0x62, 0x82 and 0xA2.
                yield 0x62;
            }
            case PubCompPacket a -> {
                w.writeU16(a.packetId());
                yield 0x70;
            }
            case SubscribePacket s -> {
                w.writeU16(s.packetId());
                writeProps(w, s.properties(), v5);
                for (final Subscription sub : s.subscriptions()) {
                    writeString(w, sub.topicFilter());
                    w.writeU8(sub.qos().level());
                }
                yield 0x82;
            }
            case SubAckPacket a -> {
                w.writeU16(a.packetId());
                writeProps(w, a.properties(), v5);
                a.reasonCodes().forEach(w::writeU8);
                yield 0x90;
            }
            case UnsubscribePacket u -> {
                w.writeU16(u.packetId());
                // A null block is written as an empty property block in MQTT 5.
                writeProps(w, null, v5);
                u.topicFilters().forEach(f -> writeString(w, f));
                yield 0xA2;
            }
            case UnsubAckPacket a -> {
                w.writeU16(a.packetId());
                writeProps(w, null, v5);
                if (v5) {
                    a.reasonCodes().forEach(w::writeU8);
                }
                yield 0xB0;
            }
            case PingReqPacket p -> 0xC0;
            case PingRespPacket p -> 0xD0;
            case DisconnectPacket d -> {
                // Under 3.1.1 the body stays empty, so DISCONNECT encodes as E0 00.
                if (v5) {
                    w.writeU8(d.reasonCode());
                    writeProps(w, d.properties(), true);
                }
                yield 0xE0;
            }
        };
        final byte[] body = w.toByteArray();
        // Capacity is one header byte plus up to four length bytes plus the body.
        final var out = new ByteWriter(body.length + 5);
        out.writeU8(header);
        writeVarInt(out, body.length);
        return out.writeBytes(body).toByteArray();
    }

    private static ConnectPacket readConnect(final ByteReader r, final boolean v5) {
        final String protocol = readString(r);
        if (!protocol.equals("MQTT")) {
            throw new CodecException("Unsupported protocol name " + protocol);
        }
        // The level byte is skipped without checking it against the version passed in.
        r.readU8(); // protocol level: the caller picked the version from it
        final int flags = r.readU8();
        final int keepAlive = r.readU16();
        final var props = props(r, v5);
        final String clientId = readString(r);
        WillMessage will = null;
        if ((flags & 0x04) != 0) {
            final var willProps = props(r, v5);
            will = new WillMessage(readString(r), readBinary(r), MqttQos.fromLevel((flags >> 3) & 3),
                    (flags & 0x20) != 0, willProps);
        }
        final String username = (flags & 0x80) != 0 ? readString(r) : null;
        final byte[] password = (flags & 0x40) != 0 ? readBinary(r) : null;
        return new ConnectPacket(clientId, (flags & 0x02) != 0, keepAlive, username, password, will, props);
    }

    private static void writeConnect(final ByteWriter w, final ConnectPacket c, final MqttVersion version) {
        final boolean v5 = version == MqttVersion.MQTT_5;
        final WillMessage will = c.will();
        // Flag bits: 0x80 username, 0x40 password, 0x20 will retain, 0x18 will QoS, 0x04 will
        // present, 0x02 clean start. Example: username, password and clean start give 0xC2.
        int flags = (c.username() != null ? 0x80 : 0) | (c.password() != null ? 0x40 : 0)
                | (c.cleanStart() ? 0x02 : 0);
        if (will != null) {
            flags |= 0x04 | will.qos().level() << 3 | (will.retain() ? 0x20 : 0);
        }
        writeString(w, "MQTT");
        w.writeU8(version.level()).writeU8(flags).writeU16(c.keepAliveSeconds());
        // The field order must match readConnect: properties, client id, then will properties,
        // topic and payload, then username and password.
        writeProps(w, c.properties(), v5);
        writeString(w, c.clientId());
        if (will != null) {
            writeProps(w, will.properties(), v5);
            writeString(w, will.topic());
            writeBinary(w, will.payload());
        }
        if (c.username() != null) {
            writeString(w, c.username());
        }
        if (c.password() != null) {
            writeBinary(w, c.password());
        }
    }

    private static MqttProperties props(final ByteReader r, final boolean v5) {
        return v5 ? MqttProperties.read(r) : MqttProperties.EMPTY;
    }

    private static void writeProps(final ByteWriter w, final MqttProperties props, final boolean v5) {
        if (v5) {
            MqttProperties.write(w, props);
        }
    }

    static int readVarInt(final ByteReader r) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            final int b = r.readU8();
            // Same decoding as the stream version, but a short buffer is left to ByteReader rather
            // than raising EOFException.
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new CodecException("Variable byte integer longer than 4 bytes");
    }

    static void writeVarInt(final ByteWriter w, int value) {
        // The do-while writes one byte even for 0. Example: 321 is written as 0xC1 then 0x02.
        do {
            int b = value & 0x7F;
            value >>>= 7;
            w.writeU8(value > 0 ? b | 0x80 : b);
        } while (value > 0);
    }

    static String readString(final ByteReader r) {
        return new String(readBinary(r), StandardCharsets.UTF_8);
    }

    static byte[] readBinary(final ByteReader r) {
        // Strings and binary data share one format: a two-byte big-endian length followed by that
        // many bytes.
        return r.readBytes(r.readU16());
    }

    static void writeString(final ByteWriter w, final String s) {
        writeBinary(w, s.getBytes(StandardCharsets.UTF_8));
    }

    static void writeBinary(final ByteWriter w, final byte[] b) {
        w.writeU16(b.length).writeBytes(b);
    }
}
