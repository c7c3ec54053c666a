package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;

import java.util.Objects;

/**
 * KNXnet/IP CONNECTIONSTATE_REQUEST body (service type {@code 0x0207}).
 *
 * @param channelId KNXnet/IP channel identifier
 * @param status sender's view of the channel state
 * @param controlEndpoint control endpoint of the sender
 */
public record ConnectionStateRequest(int channelId, int status, Hpai controlEndpoint)
		implements KnxPacket {

	public ConnectionStateRequest {
		// The channel id must fit the one byte it is written as. Status is not checked; encode
		// masks it to one byte.
		if (channelId < 0 || channelId > 0xFF) {
			throw new IllegalArgumentException("channelId must be in [0, 255]: " + channelId);
		}
		Objects.requireNonNull(controlEndpoint, "controlEndpoint must not be null");
	}

	@Override
	public int serviceTypeId() {
		return KnxNetIpHeader.CONNECTIONSTATE_REQ;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode() {
		// channelId(1) + status(1) + HPAI(8) = 10 body bytes
		int bodyLen = 1 + 1 + 8;
		// The frame is 6 + 10 = 16 bytes.
		int totalLen = KnxNetIpHeader.HEADER_LENGTH + bodyLen;
		ByteWriter w = new ByteWriter(totalLen);
		KnxNetIpHeader.of(KnxNetIpHeader.CONNECTIONSTATE_REQ, totalLen).writeTo(w);
		w.writeU8(channelId);
		w.writeU8(status & 0xFF);
		controlEndpoint.writeTo(w);
		return w.toByteArray();
	}

	/**
	 * Decodes a CONNECTIONSTATE_REQUEST packet body (after the 6-byte common header).
	 *
	 * @param r reader positioned immediately after the common header
	 * @return decoded ConnectionStateRequest
	 */
	public static ConnectionStateRequest decodeBody(final ByteReader r) {
		int chId = r.readU8();
		int st = r.readU8();
		// The HPAI must declare length 8 and a UDP or TCP protocol, or Hpai.decode throws
		// CodecException.
		Hpai endpoint = Hpai.decode(r);
		return new ConnectionStateRequest(chId, st, endpoint);
	}
}
