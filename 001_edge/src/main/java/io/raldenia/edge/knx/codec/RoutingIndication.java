package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.knx.cemi.CemiFrame;

import java.util.Objects;

/**
 * Core frame for KNXnet/IP routing-mode telegram delivery.
 *
 * <p>RoutingIndication (service type 0x0530) carries a single cEMI frame.
 * In routing mode there is no tunnel handshake.</p>
 *
 * <p>The body after the 6-octet KNXnet/IP header contains exactly one cEMI
 * frame.</p>
 *
 * @param cemiFrame the cEMI frame to deliver (must not be null)
 * @see KnxPacket
 */
public record RoutingIndication(CemiFrame cemiFrame) implements KnxPacket {

  /** Compact constructor. Validates that {@code cemiFrame} is not null. */
  public RoutingIndication {
    Objects.requireNonNull(cemiFrame, "cemiFrame must not be null");
  }

  @Override
  public int serviceTypeId() {
    // Must stay equal to the service type encode writes into the header; both use 0x0530.
    return KnxNetIpHeader.ROUTING_IND;
  }

  @Override
  public byte[] encode() {
    // The cEMI bytes are encoded first because the header's total-length field counts them; an
    // 11-byte cEMI frame gives a 17-byte frame.
    final byte[] cemiBytes = cemiFrame.encode();
    // KNXnet/IP header is 6 bytes
    final int totalLen = KnxNetIpHeader.HEADER_LENGTH + cemiBytes.length;

    final ByteWriter writer = new ByteWriter(totalLen);
    KnxNetIpHeader.of(KnxNetIpHeader.ROUTING_IND, totalLen).writeTo(writer);
    writer.writeBytes(cemiBytes);
    return writer.toByteArray();
  }

  /**
   * Decodes a RoutingIndication body from the given reader.
   *
   * <p>The reader must be positioned at the start of the cEMI frame,
   * immediately after the 6-octet KNXnet/IP header. The existing
   * {@link CemiFrame#decode(ByteReader)} static method is delegated to
   * for body parsing.</p>
   *
   * @param reader the positioned reader
   * @return the decoded {@code RoutingIndication}; never null
   */
  public static RoutingIndication decodeBody(final ByteReader reader) {
    // The whole body after the header goes to CemiFrame.decode; no routing-specific fields come
    // before the cEMI frame.
    return new RoutingIndication(io.raldenia.edge.knx.cemi.CemiFrame.decode(reader));
  }
}
