package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;
import io.raldenia.edge.knx.cemi.CemiFrame;

import java.util.Objects;

/**
 * KNXnet/IP TUNNELLING_REQ frame.
 *
 * <p>Sent by either endpoint to transmit a cEMI frame over an established
 * tunnelling channel. The body contains a 4-byte connection header followed
 * by a cEMI frame. Total frame size varies: {@code 10 + cEMI.length}.
 *
 * @param channelId       the communication channel ID (0-255)
 * @param sequenceCounter the sequence counter (0-255)
 * @param cemiFrame       the embedded cEMI frame (must not be null)
 * @see CemiFrame
 */
public record TunnellingRequest(int channelId, int sequenceCounter, CemiFrame cemiFrame)
    implements KnxPacket {

  /** Compact constructor. Validates field ranges. */
  public TunnellingRequest {
    // These ranges match the single unsigned bytes that encode writes.
    if (channelId < 0 || channelId > 0xFF) {
      throw new IllegalArgumentException("channelId must be in [0, 255]: " + channelId);
    }
    if (sequenceCounter < 0 || sequenceCounter > 0xFF) {
      throw new IllegalArgumentException(
          "sequenceCounter must be in [0, 255]: " + sequenceCounter);
    }
    Objects.requireNonNull(cemiFrame, "cemiFrame must not be null");
  }

  @Override
  public int serviceTypeId() {
    return KnxNetIpHeader.TUNNELLING_REQ;
  }

  @Override
  public byte[] encode() {
    // Encoded before the writer is sized because the header length counts the cEMI bytes; an
    // 11-byte cEMI frame gives 21 in total.
    final byte[] cemiBytes = cemiFrame.encode();
    // 6 (header) + 4 (connection header) + cemiBytes.length
    final int totalLen = 10 + cemiBytes.length;

    final var writer = new ByteWriter(totalLen);

    final var header = KnxNetIpHeader.of(KnxNetIpHeader.TUNNELLING_REQ, totalLen);
    header.writeTo(writer);

    // Connection header length
    writer.writeU8(4);

    writer.writeU8(channelId);
    writer.writeU8(sequenceCounter);
    // Reserved byte
    writer.writeU8(0x00);

    writer.writeBytes(cemiBytes);

    return writer.toByteArray();
  }

  /**
   * Decodes a TUNNELLING_REQ packet from the reader.
   *
   * @param reader the positioned reader
   * @return the decoded packet; never null
   */
  public static TunnellingRequest decodeBody(final ByteReader reader) {
    // Any length other than 4 would put the start of the cEMI frame at the wrong offset, so it is
    // rejected.
    final int connHdrLen = reader.readU8();
    if (connHdrLen != 4) {
      throw new CodecException(
          "Invalid connection header length in TUNNELLING_REQ: " + connHdrLen);
    }

    final int chId = reader.readU8();
    final int seq = reader.readU8();
    // Reserved byte -- skip
    reader.readU8();

    // The reserved byte is skipped without checking its value, and the cEMI frame starts right
    // after it.
    final var cemi = CemiFrame.decode(reader);
    return new TunnellingRequest(chId, seq, cemi);
  }
}
