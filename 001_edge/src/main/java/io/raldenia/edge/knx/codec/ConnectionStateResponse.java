package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;

/**
 * KNXnet/IP CONNECTIONSTATE_RESPONSE body (service type {@code 0x0208}).
 *
 * @param channelId KNXnet/IP channel identifier
 * @param status operating status (0 = no error)
 */
public record ConnectionStateResponse(int channelId, int status) implements KnxPacket {

	public ConnectionStateResponse {
		// The channel id must fit its one wire byte. Status is unchecked and masked to its low 8
		// bits on encode.
		if (channelId < 0 || channelId > 0xFF) {
			throw new IllegalArgumentException("channelId must be in [0, 255]: " + channelId);
		}
	}

	@Override
	public int serviceTypeId() {
		return KnxNetIpHeader.CONNECTIONSTATE_RES;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode() {
		// channelId(1) + status(1) = 2 body bytes
		int totalLen = KnxNetIpHeader.HEADER_LENGTH + 2;
		// The frame is 6 + 2 = 8 bytes.
		ByteWriter w = new ByteWriter(totalLen);
		KnxNetIpHeader.of(KnxNetIpHeader.CONNECTIONSTATE_RES, totalLen).writeTo(w);
		w.writeU8(channelId);
		w.writeU8(status & 0xFF);
		return w.toByteArray();
	}

	/**
	 * Decodes a CONNECTIONSTATE_RESPONSE packet body (after the 6-byte common header).
	 *
	 * @param r reader positioned immediately after the common header
	 * @return decoded ConnectionStateResponse
	 */
	public static ConnectionStateResponse decodeBody(final ByteReader r) {
		// Arguments evaluate left to right, so the first byte is the channel id and the second the
		// status.
		return new ConnectionStateResponse(r.readU8(), r.readU8());
	}
}
