package io.raldenia.edge.knx.codec;

/**
 * Sealed algebraic data type for KNXnet/IP protocol messages.
 *
 * <p>This sealed interface uses {@code permits} to establish a closed type
 * hierarchy, restricting extensibility to the permitted list and enabling
 * exhaustive pattern matching via {@code switch} without a default clause.</p>
 *
 * <p>The permitted implementations are:</p>
 * <ul>
 *   <li>{@link SearchRequest} -- discovery service request (0x0201)</li>
 *   <li>{@link SearchResponse} -- discovery service response (0x0202)</li>
 *   <li>{@link DescriptionRequest} -- description service request</li>
 *   <li>{@link DescriptionResponse} -- description service response</li>
 *   <li>{@link ConnectRequest} -- tunnelling connection request</li>
 *   <li>{@link ConnectResponse} -- tunnelling connection response</li>
 *   <li>{@link ConnectionStateRequest} -- connection state request</li>
 *   <li>{@link ConnectionStateResponse} -- connection state response</li>
 *   <li>{@link DisconnectRequest} -- disconnection request</li>
 *   <li>{@link DisconnectResponse} -- disconnection response</li>
 *   <li>{@link TunnellingRequest} -- tunnelled cEMI frame (0x0420)</li>
 *   <li>{@link TunnellingAck} -- tunnelling acknowledgement (0x0421)</li>
 *   <li>{@link RoutingIndication} -- routing-mode cEMI frame (0x0530)</li>
 * </ul>
 *
 * @see KnxNetIpHeader
 */
public sealed interface KnxPacket
  permits
      SearchRequest,
      SearchResponse,
      DescriptionRequest,
      DescriptionResponse,
      ConnectRequest,
      ConnectResponse,
      ConnectionStateRequest,
      ConnectionStateResponse,
      DisconnectRequest,
      DisconnectResponse,
      TunnellingRequest,
      TunnellingAck,
      RoutingIndication {

  /**
   * Returns the KNXnet/IP service type ID for this packet.
   *
   * <p>The service type ID is the 16-bit identifier that identifies the
   * frame type. It is written into the {@link KnxNetIpHeader} during
   * encoding.</p>
   *
   * <p>Example:</p>
   *
   * <pre>{@code
   * KnxPacket packet = new SearchRequest(hpai);
   * int serviceType = packet.serviceTypeId(); // 0x0201
   * }</pre>
   *
   * @return the 16-bit service type ID identifying this frame
   */
  int serviceTypeId();

  /**
   * Encodes this packet into a complete KNXnet/IP frame byte array.
   *
   * <p>The encoding process writes a 6-octet KNXnet/IP header followed
   * by the type-specific body. The header contains the service type ID
   * and total-length field. See {@link KnxNetIpHeader} for header
   * structure details.</p>
   *
   * @return the encoded KNXnet/IP frame as a byte array; never null
   */
  byte[] encode();
}
