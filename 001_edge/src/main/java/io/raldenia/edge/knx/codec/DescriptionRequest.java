package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;

import java.util.Objects;

/**
 * KNXnet/IP DESCRIPTION_REQUEST. Body: one HPAI.
 *
 * @param controlEndpoint control endpoint to reply to
 */
public record DescriptionRequest(Hpai controlEndpoint) implements KnxPacket {

	/**
	 * A null endpoint is rejected at construction, so encode needs no null check.
	 */
	public DescriptionRequest {
		Objects.requireNonNull(controlEndpoint, "controlEndpoint must not be null");
	}

	@Override
	public int serviceTypeId() {
		return KnxNetIpHeader.DESCRIPTION_REQ;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode() {
		// HPAI: length(1) + protocol(1) + IP(4) + port(2) = 8 body bytes
		int totalLen = KnxNetIpHeader.HEADER_LENGTH + 8;
		// The frame is 6 + 8 = 14 bytes.
		ByteWriter w = new ByteWriter(totalLen);
		KnxNetIpHeader.of(KnxNetIpHeader.DESCRIPTION_REQ, totalLen).writeTo(w);
		controlEndpoint.writeTo(w);
		return w.toByteArray();
	}

	/**
	 * Decodes a DESCRIPTION_REQUEST packet body.
	 *
	 * @param r reader positioned immediately after the common header
	 * @return decoded DescriptionRequest
	 */
	public static DescriptionRequest decodeBody(final ByteReader r) {
		// An HPAI length other than 8, or a protocol other than UDP/TCP, throws CodecException.
		return new DescriptionRequest(Hpai.decode(r));
	}
}
