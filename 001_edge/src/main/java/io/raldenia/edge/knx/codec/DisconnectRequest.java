package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;

import java.util.Objects;

/**
 * KNXnet/IP DISCONNECT_REQUEST body (service type {@code 0x0209}).
 *
 * @param channelId KNXnet/IP channel identifier to terminate
 * @param status sender's view of the channel state
 * @param controlEndpoint control endpoint registered for this channel
 */
public record DisconnectRequest(int channelId, int status, Hpai controlEndpoint)
		implements KnxPacket {

	public DisconnectRequest {
		// The channel id must fit its one wire byte. Status is unchecked and masked to one byte on
		// encode.
		if (channelId < 0 || channelId > 0xFF) {
			throw new IllegalArgumentException("channelId must be in [0, 255]: " + channelId);
		}
		Objects.requireNonNull(controlEndpoint, "controlEndpoint must not be null");
	}

	@Override
	public int serviceTypeId() {
		return KnxNetIpHeader.DISCONNECT_REQ;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode() {
		// Same layout as CONNECTIONSTATE_REQUEST: channelId(1) + status(1) + HPAI(8) = 10, for a
		// 16-byte frame.
		int bodyLen = 1 + 1 + 8;
		int totalLen = KnxNetIpHeader.HEADER_LENGTH + bodyLen;
		ByteWriter w = new ByteWriter(totalLen);
		KnxNetIpHeader.of(KnxNetIpHeader.DISCONNECT_REQ, totalLen).writeTo(w);
		w.writeU8(channelId);
		w.writeU8(status & 0xFF);
		controlEndpoint.writeTo(w);
		return w.toByteArray();
	}

	/**
	 * Decodes a DISCONNECT_REQUEST packet body (after the 6-byte common header).
	 *
	 * @param r reader positioned immediately after the common header
	 * @return decoded DisconnectRequest
	 */
	public static DisconnectRequest decodeBody(final ByteReader r) {
		int chId = r.readU8();
		int st = r.readU8();
		// An invalid HPAI length or protocol throws CodecException before a request is built.
		Hpai endpoint = Hpai.decode(r);
		return new DisconnectRequest(chId, st, endpoint);
	}
}
