package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;

/**
 * KNXnet/IP DISCONNECT_RESPONSE body (service type {@code 0x020A}).
 *
 * @param channelId KNXnet/IP channel identifier
 * @param status operating status (0 = no error)
 */
public record DisconnectResponse(int channelId, int status) implements KnxPacket {

	public DisconnectResponse {
		// The channel id must fit its one wire byte. Status is unchecked and masked to one byte on
		// encode.
		if (channelId < 0 || channelId > 0xFF) {
			throw new IllegalArgumentException("channelId must be in [0, 255]: " + channelId);
		}
	}

	@Override
	public int serviceTypeId() {
		return KnxNetIpHeader.DISCONNECT_RES;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode() {
		// channelId(1) + status(1) gives a 6 + 2 = 8 byte frame.
		int totalLen = KnxNetIpHeader.HEADER_LENGTH + 2;
		ByteWriter w = new ByteWriter(totalLen);
		KnxNetIpHeader.of(KnxNetIpHeader.DISCONNECT_RES, totalLen).writeTo(w);
		w.writeU8(channelId);
		w.writeU8(status & 0xFF);
		return w.toByteArray();
	}

	/**
	 * Decodes a DISCONNECT_RESPONSE packet body (after the 6-byte common header).
	 *
	 * @param r reader positioned immediately after the common header
	 * @return decoded DisconnectResponse
	 */
	public static DisconnectResponse decodeBody(final ByteReader r) {
		// Arguments evaluate left to right: channel id first, then status.
		return new DisconnectResponse(r.readU8(), r.readU8());
	}
}
