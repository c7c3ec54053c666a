package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

/**
 * KNXnet/IP TUNNELLING_ACK frame.
 *
 * <p>Sent by either endpoint to acknowledge receipt of a TUNNELLING_REQ.
 * The body is 4 bytes: a connection header length (4) followed by the channel
 * ID, sequence counter, and status byte. On wire, the entire frame is
 * 10 bytes (6 header + 4 body).
 *
 * <p>Status {@code 0x00} indicates success. Non-zero values indicate
 * error conditions.
 *
 * @param channelId       the communication channel ID (0-255)
 * @param sequenceCounter the sequence number being acknowledged (0-255)
 * @param status          the status code (0x00 = success)
 */
public record TunnellingAck(int channelId, int sequenceCounter, int status)
    implements KnxPacket {

  /** Compact constructor. Validates field ranges. */
  public TunnellingAck {
    // Both fields are written as single unsigned bytes, which limits them to 0-255.
    if (channelId < 0 || channelId > 0xFF) {
      throw new IllegalArgumentException("channelId must be in [0, 255]: " + channelId);
    }
    if (sequenceCounter < 0 || sequenceCounter > 0xFF) {
      throw new IllegalArgumentException(
          "sequenceCounter must be in [0, 255]: " + sequenceCounter);
    }
  }

  @Override
  public int serviceTypeId() {
    return KnxNetIpHeader.TUNNELLING_ACK;
  }

  @Override
  public byte[] encode() {
    // Body: 1 + 1 + 1 + 1 = 4 bytes; total: 6 + 4 = 10
    final var writer = new ByteWriter(10);

    final var header = KnxNetIpHeader.of(KnxNetIpHeader.TUNNELLING_ACK, 10);
    header.writeTo(writer);

    // Connection header length
    writer.writeU8(4);

    writer.writeU8(channelId);
    writer.writeU8(sequenceCounter);
    // Only the low 8 bits of status are written. 0x1F4 goes out as 0xF4 and decodes as 244, not
    // 500.
    writer.writeU8(status & 0xFF);

    return writer.toByteArray();
  }

  /**
   * Decodes a TUNNELLING_ACK packet from the reader.
   *
   * @param reader the positioned reader
   * @return the decoded packet; never null
   */
  public static TunnellingAck decodeBody(final ByteReader reader) {
    // The connection header length must be 4 for this 4-byte body; any other value throws
    // CodecException before further bytes are read.
    final int connHdrLen = reader.readU8();
    if (connHdrLen != 4) {
      throw new CodecException(
          "Invalid connection header length in TUNNELLING_ACK: " + connHdrLen);
    }

    final int chId = reader.readU8();
    final int seq = reader.readU8();
    // Status is read as an unsigned byte, so decoded values are always 0-255.
    final int st = reader.readU8();
    return new TunnellingAck(chId, seq, st);
  }
}
