package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

/**
 * KNXnet/IP common 6-byte header.
 *
 * <p>The fixed header precedes every KNXnet/IP frame. It announces the
 * header length (6), the protocol version (0x10), the service type
 * identifier, and the total frame length including the header.</p>
 *
 * @param headerLength always 0x06
 * @param protocolVersion always 0x10 (KNXnet/IP 1.0)
 * @param serviceTypeId service identifier (e.g. {@link #SEARCH_REQ})
 * @param totalLength total frame length INCLUDING the 6-byte header
 */
public record KnxNetIpHeader(
		int headerLength,
		int protocolVersion,
		int serviceTypeId,
		int totalLength) {

	/** Header length in bytes (always 6). */
	public static final int HEADER_LENGTH = 6;

	/** Protocol version byte (always 0x10 = KNXnet/IP 1.0). */
	public static final int PROTOCOL_VERSION = 0x10;

	// Service type identifiers — KNXnet/IP Core.
	/** Search request — multicast discovery probe. */
	public static final int SEARCH_REQ = 0x0201;
	/** Search response — discovery answer unicast back to the requester. */
	public static final int SEARCH_RES = 0x0202;
	/** Description request — unicast query for device details. */
	public static final int DESCRIPTION_REQ = 0x0203;
	/** Description response — unicast device details. */
	public static final int DESCRIPTION_RES = 0x0204;
	/** Connect request — open a communication channel. */
	public static final int CONNECT_REQ = 0x0205;
	/** Connect response — channel allocation result. */
	public static final int CONNECT_RES = 0x0206;
	/** Connection-state request — keepalive. */
	public static final int CONNECTIONSTATE_REQ = 0x0207;
	/** Connection-state response — keepalive answer. */
	public static final int CONNECTIONSTATE_RES = 0x0208;
	/** Disconnect request — close the channel. */
	public static final int DISCONNECT_REQ = 0x0209;
	/** Disconnect response — close acknowledgement. */
	public static final int DISCONNECT_RES = 0x020A;
	/** Search request (extended). */
	public static final int SEARCH_REQ_EXT = 0x020B;
	/** Search response (extended). */
	public static final int SEARCH_RES_EXT = 0x020C;

	// Tunnelling.
	/** Tunnelling request — carries a cEMI frame over a tunnel channel. */
	public static final int TUNNELLING_REQ = 0x0420;
	/** Tunnelling ack — confirmation for a tunnelling request. */
	public static final int TUNNELLING_ACK = 0x0421;

	// Routing.
	/** Routing indication — multicast cEMI frame (no ack). */
	public static final int ROUTING_IND = 0x0530;

	public KnxNetIpHeader {
		// Same rules as decode but raised as IllegalArgumentException, so a wrongly sized packet
		// fails while encoding instead of producing a bad frame.
		if (headerLength != HEADER_LENGTH) {
			throw new IllegalArgumentException("KNXnet/IP headerLength must be 0x06, got 0x"
					+ Integer.toHexString(headerLength));
		}
		if (protocolVersion != PROTOCOL_VERSION) {
			throw new IllegalArgumentException("KNXnet/IP protocolVersion must be 0x10, got 0x"
					+ Integer.toHexString(protocolVersion));
		}
		if (serviceTypeId < 0 || serviceTypeId > 0xFFFF) {
			throw new IllegalArgumentException("serviceTypeId out of 16-bit range: " + serviceTypeId);
		}
		// totalLength includes the header; for example, a CONNECT_REQUEST is 6 + 20 = 26. It must
		// fit the 16-bit length field.
		if (totalLength < HEADER_LENGTH || totalLength > 0xFFFF) {
			throw new IllegalArgumentException(
					"totalLength out of valid range [6, 65535]: " + totalLength);
		}
	}

	/**
	 * Builds a header for the given service type with the supplied total
	 * frame length (header-included).
	 *
	 * @param serviceTypeId the KNXnet/IP service type
	 * @param totalLength total frame length INCLUDING the header
	 * @return a fully-typed KnxNetIpHeader
	 */
	public static KnxNetIpHeader of(final int serviceTypeId, final int totalLength) {
		// Callers pass the full frame length, not the body length.
		return new KnxNetIpHeader(HEADER_LENGTH, PROTOCOL_VERSION, serviceTypeId, totalLength);
	}

	/**
	 * Writes the header to the supplied {@link ByteWriter}.
	 *
	 * @param writer destination writer
	 */
	public void writeTo(final ByteWriter writer) {
		// 1 + 1 + 2 + 2 = 6 bytes, in the order length, version, service type, total length.
		writer.writeU8(headerLength);
		writer.writeU8(protocolVersion);
		writer.writeU16(serviceTypeId);
		writer.writeU16(totalLength);
	}

	/**
	 * Returns the 6-byte encoded header.
	 *
	 * @return the encoded header bytes
	 */
	public byte[] encode() {
		ByteWriter writer = new ByteWriter(HEADER_LENGTH);
		writeTo(writer);
		return writer.toByteArray();
	}

	/**
	 * Decodes the common 6-byte header from the supplied reader.
	 *
	 * @param reader reader positioned at frame start
	 * @return the decoded header
	 */
	public static KnxNetIpHeader decode(final ByteReader reader) {
		int hdrLen = reader.readU8();
		// Checked before reading further, so a datagram that is not KNXnet/IP fails on its first
		// byte.
		if (hdrLen != HEADER_LENGTH) {
			throw new CodecException("Invalid KNXnet/IP header length: 0x" + Integer.toHexString(hdrLen));
		}
		int ver = reader.readU8();
		if (ver != PROTOCOL_VERSION) {
			throw new CodecException(
					"Unsupported KNXnet/IP protocol version: 0x" + Integer.toHexString(ver));
		}
		// Any service type passes here; KnxCodec.decode rejects unknown ones.
		int serviceType = reader.readU16();
		int totalLen = reader.readU16();
		// Checked here so malformed input raises CodecException instead of the constructor's
		// IllegalArgumentException.
		if (totalLen < HEADER_LENGTH) {
			throw new CodecException("Invalid KNXnet/IP total length: " + totalLen);
		}
		// totalLength is not compared with the bytes available; KnxCodec.decode does that.
		return new KnxNetIpHeader(hdrLen, ver, serviceType, totalLen);
	}
}
