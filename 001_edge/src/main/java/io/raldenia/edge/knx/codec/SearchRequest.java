package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;

import java.util.Objects;

/**
 * KNXnet/IP SEARCH_REQ frame.
 *
 * <p>Sent by a KNX gateway-discovery client to locate gateways on the
 * local network. The body contains a single HPAI identifying where
 * the gateway should send its SEARCH_RESP. The total frame size is
 * 14 bytes (6 header + 8 HPAI).
 *
 * @param discoveryEndpoint the HPAI of the discovery endpoint (must not be null)
 * @see Hpai
 */
public record SearchRequest(Hpai discoveryEndpoint) implements KnxPacket {

  /** Compact constructor. Validates that {@code discoveryEndpoint} is not null. */
  public SearchRequest {
    Objects.requireNonNull(discoveryEndpoint, "discoveryEndpoint must not be null");
  }

  @Override
  public int serviceTypeId() {
    return KnxNetIpHeader.SEARCH_REQ;
  }

  @Override
  public byte[] encode() {
    // Total frame size: 6 (header) + 8 (HPAI)
    final var writer = new ByteWriter(14);

    // The header length 14 and the writer capacity must match, and both assume Hpai.writeTo writes
    // exactly 8 bytes.
    final var header = KnxNetIpHeader.of(KnxNetIpHeader.SEARCH_REQ, 14);
    header.writeTo(writer);

    discoveryEndpoint.writeTo(writer);

    return writer.toByteArray();
  }

  /**
   * Decodes a SEARCH_REQ packet from the reader.
   *
   * @param reader the positioned reader
   * @return the decoded packet; never null
   */
  public static SearchRequest decodeBody(final ByteReader reader) {
    // Only the HPAI is read from the body.
    final var endpoint = Hpai.decode(reader);
    return new SearchRequest(endpoint);
  }
}
