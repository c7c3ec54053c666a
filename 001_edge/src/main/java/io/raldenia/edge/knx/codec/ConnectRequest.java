package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.util.Objects;

/**
 * KNXnet/IP CONNECT_REQUEST body (service type {@code 0x0205}).
 *
 * @param controlEndpoint control endpoint of the requesting client
 * @param dataEndpoint data endpoint of the requesting client
 * @param tunnelLayer requested tunnel layer (e.g. {@link #TUNNEL_LINKLAYER})
 */
public record ConnectRequest(Hpai controlEndpoint, Hpai dataEndpoint, int tunnelLayer)
		implements KnxPacket {

	/**
	 * Connection type written into every CRI, and the only one decodeBody accepts; the layer
	 * constants below fill the CRI's third byte.
	 */
	public static final int TUNNEL_CONNECTION = 0x04;
	public static final int TUNNEL_LINKLAYER = 0x02;
	public static final int TUNNEL_BUSMONITOR = 0x80;

	public ConnectRequest {
		Objects.requireNonNull(controlEndpoint, "controlEndpoint must not be null");
		Objects.requireNonNull(dataEndpoint, "dataEndpoint must not be null");
	}

	/**
	 * Both endpoints are route-back, so the peer replies to the UDP source the request came from.
	 */
	public static ConnectRequest tunnelLinkLayer() {
		return new ConnectRequest(Hpai.nat(), Hpai.nat(), TUNNEL_LINKLAYER);
	}

	@Override
	public int serviceTypeId() {
		return KnxNetIpHeader.CONNECT_REQ;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode() {
		// CRI: length(1) + connection type(1) + layer(1) + reserved(1) = 4 bytes
		// Body: HPAI control(8) + HPAI data(8) + CRI(4) = 20 bytes
		int totalLen = KnxNetIpHeader.HEADER_LENGTH + 8 + 8 + 4;
		// The header declares the full frame, 6 + 20 = 26 bytes, which must match what is written
		// below.
		ByteWriter w = new ByteWriter(totalLen);
		KnxNetIpHeader.of(KnxNetIpHeader.CONNECT_REQ, totalLen).writeTo(w);
		controlEndpoint.writeTo(w);
		dataEndpoint.writeTo(w);
		// CRI length
		w.writeU8(0x04);
		// Connection type: tunnel connection
		w.writeU8(TUNNEL_CONNECTION);
		// Tunnel layer
		w.writeU8(tunnelLayer & 0xFF);
		// Reserved
		w.writeU8(0x00);
		return w.toByteArray();
	}

	/**
	 * Decodes a CONNECT_REQUEST packet body (after the 6-byte common header).
	 *
	 * @param r reader positioned immediately after the common header
	 * @return decoded ConnectRequest
	 */
	public static ConnectRequest decodeBody(final ByteReader r) {
		Hpai ctrl = Hpai.decode(r);
		Hpai data = Hpai.decode(r);
		// CRI length
		int criLen = r.readU8();
		// The CRI length byte counts itself, so 2 is the least that still holds a connection type.
		if (criLen < 2) {
			throw new CodecException("Invalid CRI length in CONNECT_REQ: " + criLen);
		}
		int connType = r.readU8();
		// Without a layer byte (CRI length 2 or 3) the layer defaults to link layer.
		int layer = criLen >= 4 ? r.readU8() : TUNNEL_LINKLAYER;
		// Skip any remaining CRI bytes
		if (criLen >= 4) {
			// Length, type and layer (3 bytes) are consumed. For example, a 6-byte CRI skips 3
			// more, so the reader ends at the CRI's end.
			r.skip(criLen - 3);
		} else if (criLen > 2) {
			r.skip(criLen - 2);
		}
		// Checked only after the whole CRI is consumed; any other connection type is rejected.
		if (connType != TUNNEL_CONNECTION) {
			throw new CodecException(
					"Unsupported KNX connection type: 0x" + Integer.toHexString(connType));
		}
		return new ConnectRequest(ctrl, data, layer);
	}
}
