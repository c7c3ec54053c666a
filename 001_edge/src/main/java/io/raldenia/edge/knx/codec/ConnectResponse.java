package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.knx.cemi.IndividualAddress;

/**
 * KNXnet/IP CONNECT_RESPONSE body (service type {@code 0x0206}).
 *
 * @param channelId allocated KNXnet/IP channel identifier (0–255)
 * @param status operating status (see {@link #E_NO_ERROR})
 * @param dataEndpoint data endpoint the client must route TUNNELLING_REQUESTs to
 * @param assignedAddress individual address assigned to the KNXnet/IP client
 */
public record ConnectResponse(int channelId, int status, Hpai dataEndpoint,
		IndividualAddress assignedAddress) implements KnxPacket {

	public static final int E_NO_ERROR = 0x00;

	public ConnectResponse {
		if (channelId < 0 || channelId > 0xFF) {
			throw new IllegalArgumentException("channelId must be in [0, 255]: " + channelId);
		}
		// A null endpoint or address falls back to route-back and 0.0.0. Status is not
		// range-checked here; encode masks it to one byte.
		dataEndpoint = dataEndpoint == null ? Hpai.nat() : dataEndpoint;
		assignedAddress = assignedAddress == null ? new IndividualAddress(0, 0, 0) : assignedAddress;
	}

	@Override
	public int serviceTypeId() {
		return KnxNetIpHeader.CONNECT_RES;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode() {
		// Any non-zero status uses the short form with no HPAI or CRD, so dataEndpoint and
		// assignedAddress are dropped. The frame is 8 bytes.
		if (status != E_NO_ERROR) {
			// Error variant: channelId + status only (2 bytes body)
			int totalLen = KnxNetIpHeader.HEADER_LENGTH + 2;
			ByteWriter w = new ByteWriter(totalLen);
			KnxNetIpHeader.of(KnxNetIpHeader.CONNECT_RES, totalLen).writeTo(w);
			w.writeU8(channelId);
			w.writeU8(status & 0xFF);
			return w.toByteArray();
		}
		// Success variant:
		// channelId(1) + status(1) + HPAI(8) + CRD(4) = 14 body bytes
		// CRD: length(1) + connection type(1) + IA(2) = 4 bytes
		int crdLen = 4;
		int bodyLen = 1 + 1 + 8 + crdLen;
		// The success frame is 6 + 14 = 20 bytes.
		int totalLen = KnxNetIpHeader.HEADER_LENGTH + bodyLen;
		ByteWriter w = new ByteWriter(totalLen);
		KnxNetIpHeader.of(KnxNetIpHeader.CONNECT_RES, totalLen).writeTo(w);
		w.writeU8(channelId);
		w.writeU8(status & 0xFF);
		dataEndpoint.writeTo(w);
		// CRD length
		w.writeU8(crdLen);
		w.writeU8(ConnectRequest.TUNNEL_CONNECTION);
		w.writeU16(assignedAddress.toRaw());
		return w.toByteArray();
	}

	/**
	 * Decodes a CONNECT_RESPONSE packet body (after the 6-byte common header).
	 *
	 * @param r reader positioned immediately after the common header
	 * @return decoded ConnectResponse
	 */
	public static ConnectResponse decodeBody(final ByteReader r) {
		int chId = r.readU8();
		int st = r.readU8();
		// An error status, or fewer than 8 bytes for an HPAI, yields the default endpoint and
		// address. Leftover bytes are skipped, so the reader ends empty.
		if (st != E_NO_ERROR || r.remaining() < 8) {
			if (r.remaining() > 0) {
				r.skip(r.remaining());
			}
			return new ConnectResponse(chId, st, Hpai.nat(), new IndividualAddress(0, 0, 0));
		}
		Hpai endpoint = Hpai.decode(r);
		IndividualAddress assigned = new IndividualAddress(0, 0, 0);
		// The CRD is read only when all 4 of its bytes are present; otherwise the address stays
		// 0.0.0.
		if (r.remaining() >= 4) {
			int crdLen = r.readU8();
			r.readU8(); // connection type
			// A CRD declaring fewer than 4 bytes carries no address, so the address stays 0.0.0.
			if (crdLen >= 4) {
				assigned = IndividualAddress.fromRaw(r.readU16());
			}
		}
		return new ConnectResponse(chId, st, endpoint, assigned);
	}
}
