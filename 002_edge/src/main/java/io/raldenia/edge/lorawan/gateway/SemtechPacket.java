package io.raldenia.edge.lorawan.gateway;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Semtech UDP Packet Forwarder protocol framing (v2).
 *
 * <p>Every packet begins with a 4-byte header:
 * <pre>
 *   [0]    : Protocol version = 2
 *   [1-2]  : Random token (uint16, little-endian)
 *   [3]    : Identifier (one of the CMD_* constants)
 * </pre>
 *
 * <p>For {@link #CMD_PUSH_DATA}, {@link #CMD_PULL_DATA} and {@link #CMD_TX_ACK}:
 * a 8-byte Gateway EUI follows the header.
 * For all other commands: no EUI.
 * For all commands: an optional UTF-8 JSON payload follows the header (and optional EUI).
 */
public record SemtechPacket(
    int protocolVersion,
    int token,
    int command,
    byte[] gatewayEui,
    String jsonPayload
) {

    /** Protocol version constant. */
    public static final int PROTOCOL_VERSION_2 = 2;

    // -----------------------------------------------------------------
    // Command identifiers
    // -----------------------------------------------------------------

    /** Sent by gateway to carry received radio packets as JSON. */
    public static final int CMD_PUSH_DATA = 0x00;

    /** Sent by server to acknowledge a PUSH_DATA. */
    public static final int CMD_PUSH_ACK = 0x01;

    /** Sent by gateway to poll for downlink packets. */
    public static final int CMD_PULL_DATA = 0x02;

    /** Sent by server to deliver downlink packets. */
    public static final int CMD_PULL_RESP = 0x03;

    /** Sent by server to acknowledge a PULL_DATA poll cycle. */
    public static final int CMD_PULL_ACK = 0x04;

    /** Sent by gateway to confirm TX success or report failure. */
    public static final int CMD_TX_ACK = 0x05;

    /**
     * A null EUI becomes empty and a null payload becomes "". The EUI array is copied so the
     * caller cannot change it afterwards.
     */
    public SemtechPacket {
        gatewayEui = gatewayEui == null ? new byte[0] : gatewayEui.clone();
        jsonPayload = jsonPayload == null ? "" : jsonPayload;
    }

    @Override
    public byte[] gatewayEui() {
        // Returns a copy so callers cannot modify the stored EUI.
        return gatewayEui.clone();
    }

    /** Creates a PUSH_ACK acknowledgement for the given token. */
    public static SemtechPacket pushAck(final int token) {
        // Acknowledgements carry no EUI and no JSON, so they encode to exactly 4 bytes. For
        // example, token 0x1234 gives 02 34 12 01.
        return new SemtechPacket(PROTOCOL_VERSION_2, token, CMD_PUSH_ACK, new byte[0], "");
    }

    /** Creates a PULL_ACK acknowledgement for the given token. */
    public static SemtechPacket pullAck(final int token) {
        return new SemtechPacket(PROTOCOL_VERSION_2, token, CMD_PULL_ACK, new byte[0], "");
    }

    /** Creates a PULL_RESP downlink packet for the given token. */
    public static SemtechPacket pullResp(final int token, final String txpkPayload) {
        // PULL_RESP carries no EUI, so the txpk JSON follows the 4-byte header directly.
        return new SemtechPacket(PROTOCOL_VERSION_2, token, CMD_PULL_RESP, new byte[0], txpkPayload);
    }

    /** Serialises to a byte array. */
    public byte[] encode() {
        final var writer = new ByteWriter(256, ByteOrder.LITTLE_ENDIAN);
        writer.writeU8(protocolVersion);
        writer.writeU16(token);
        writer.writeU8(command);

        // This command set must match the one in decode, or encoded packets would not parse back.
        final boolean hasEui = command == CMD_PUSH_DATA || command == CMD_PULL_DATA || command == CMD_TX_ACK;
        if (hasEui) {
            if (gatewayEui.length == 8) {
                writer.writeBytes(gatewayEui);
            } else {
                // An EUI that is not exactly 8 bytes is written as 8 zero bytes, keeping the JSON
                // at offset 12.
                writer.writeBytes(new byte[8]);
            }
        }

        // An empty payload writes nothing after the header or EUI.
        if (!jsonPayload.isEmpty()) {
            writer.writeBytes(jsonPayload.getBytes(StandardCharsets.UTF_8));
        }

        return writer.toByteArray();
    }

    /** Deserialises from raw UDP bytes. */
    public static SemtechPacket decode(final byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes must not be null");
        // 4 bytes is the fixed header. Anything shorter is rejected before reading.
        if (bytes.length < 4) {
            throw new CodecException("Semtech packet too short: " + bytes.length + " bytes (min 4)");
        }
        final var reader = new ByteReader(bytes, 0, bytes.length, ByteOrder.LITTLE_ENDIAN);

        final int version = reader.readU8();
        // Only version 2 is accepted. Any other version throws, even if the rest of the packet is
        // well formed.
        if (version != PROTOCOL_VERSION_2) {
            throw new CodecException("Unsupported Semtech protocol version: " + version);
        }
        final int token = reader.readU16();
        final int command = reader.readU8();

        byte[] gwEui = new byte[0];
        final boolean hasEui = command == CMD_PUSH_DATA || command == CMD_PULL_DATA || command == CMD_TX_ACK;
        if (hasEui) {
            // EUI-bearing commands therefore need at least 12 bytes in total.
            if (reader.remaining() < 8) {
                throw new CodecException("Missing 8-byte Gateway EUI in Semtech command " + command);
            }
            gwEui = reader.readBytes(8);
        }

        final String json;
        if (reader.remaining() > 0) {
            // All bytes after the header and EUI are taken as UTF-8 JSON. Malformed sequences
            // become replacement characters rather than throwing.
            json = new String(reader.readBytes(reader.remaining()), StandardCharsets.UTF_8);
        } else {
            json = "";
        }

        return new SemtechPacket(version, token, command, gwEui, json);
    }
}
