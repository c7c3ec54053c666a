package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.CodecException;

/**
 * Top-level dispatcher for KNXnet/IP frames. Decodes the common 6-byte
 * header and forwards to the matching packet decoder.
 */
public final class KnxCodec {

	private KnxCodec() {
	}

	/**
	 * Encodes a {@link KnxPacket} to a fresh sized byte array.
	 *
	 * @param packet the packet to encode
	 * @return wire bytes (KNXnet/IP-headed)
	 */
	public static byte[] encode(final KnxPacket packet) {
		// Null is rejected with IllegalArgumentException; each packet sizes its own array from its
		// header length.
		if (packet == null) {
			throw new IllegalArgumentException("packet must not be null");
		}
		return packet.encode();
	}

	/**
	 * Decodes a complete KNXnet/IP frame.
	 *
	 * @param frame wire bytes (KNXnet/IP-headed)
	 * @return decoded packet object
	 */
	public static KnxPacket decode(final byte[] frame) {
		// Null or sub-header input throws CodecException rather than NullPointerException.
		if (frame == null || frame.length < KnxNetIpHeader.HEADER_LENGTH) {
			throw new CodecException("KNXnet/IP frame too short");
		}
		ByteReader r = new ByteReader(frame);
		KnxNetIpHeader header = KnxNetIpHeader.decode(r);
		// Frames longer than totalLength are accepted. The extra bytes stay in the reader, and
		// only some body decoders skip them.
		if (frame.length < header.totalLength()) {
			throw new CodecException(
					"Truncated KNXnet/IP frame: header specifies " + header.totalLength()
							+ " bytes, got " + frame.length);
		}
		// The same reader, positioned after the 6-byte header, goes to each body decoder.
		// SEARCH_REQ_EXT and SEARCH_RES_EXT have no case and throw like any unknown type.
		return switch (header.serviceTypeId()) {
			case KnxNetIpHeader.SEARCH_REQ -> SearchRequest.decodeBody(r);
			case KnxNetIpHeader.SEARCH_RES -> SearchResponse.decodeBody(r);
			case KnxNetIpHeader.DESCRIPTION_REQ -> DescriptionRequest.decodeBody(r);
			case KnxNetIpHeader.DESCRIPTION_RES -> DescriptionResponse.decodeBody(r);
			case KnxNetIpHeader.CONNECT_REQ -> ConnectRequest.decodeBody(r);
			case KnxNetIpHeader.CONNECT_RES -> ConnectResponse.decodeBody(r);
			case KnxNetIpHeader.CONNECTIONSTATE_REQ -> ConnectionStateRequest.decodeBody(r);
			case KnxNetIpHeader.CONNECTIONSTATE_RES -> ConnectionStateResponse.decodeBody(r);
			case KnxNetIpHeader.DISCONNECT_REQ -> DisconnectRequest.decodeBody(r);
			case KnxNetIpHeader.DISCONNECT_RES -> DisconnectResponse.decodeBody(r);
			case KnxNetIpHeader.TUNNELLING_REQ -> TunnellingRequest.decodeBody(r);
			case KnxNetIpHeader.TUNNELLING_ACK -> TunnellingAck.decodeBody(r);
			case KnxNetIpHeader.ROUTING_IND -> RoutingIndication.decodeBody(r);
			default -> throw new CodecException(
					"Unsupported KNXnet/IP service type: 0x"
							+ Integer.toHexString(header.serviceTypeId()));
		};
	}
}
