package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * KNXnet/IP HPAI — Host Protocol Address Information.
 * Identifies the IP endpoint at which a peer can be reached.
 *
 * @param protocolCode protocol code: either {@link #IPV4_UDP} or
 *            {@link #IPV4_TCP}
 * @param host IPv4 host (dotted quad) — the literal {@code "0.0.0.0"} or a port
 *            of {@code 0} means "route back"
 * @param port UDP/TCP port (0–65535)
 */
public record Hpai(int protocolCode, String host, int port) {

	/** Total encoded length of an HPAI structure in bytes. */
	public static final int STRUCTURE_LENGTH = 8;

	/** UDP over IPv4. */
	public static final int IPV4_UDP = 0x01;

	/** TCP over IPv4. */
	public static final int IPV4_TCP = 0x02;

	public Hpai {
		if (protocolCode != IPV4_UDP && protocolCode != IPV4_TCP) {
			throw new IllegalArgumentException(
					"Unsupported HPAI protocol code: 0x" + Integer.toHexString(protocolCode));
		}
		Objects.requireNonNull(host, "host must not be null");
		if (port < 0 || port > 0xFFFF) {
			throw new IllegalArgumentException("port must be in [0, 65535]: " + port);
		}
	}

	/**
	 * Creates a route-back HPAI (0.0.0.0:0). Used when the peer asks the
	 * receiver to reply at the source's UDP endpoint.
	 *
	 * @return an IPV4 UDP route-back HPAI
	 */
	public static Hpai nat() {
		return new Hpai(IPV4_UDP, "0.0.0.0", 0);
	}

	/**
	 * True when this HPAI is a "route back" sentinel.
	 *
	 * @return {@code true} when the HPAI has no concrete endpoint
	 */
	public boolean isRouteBack() {
		return port == 0 || "0.0.0.0".equals(host);
	}

	/**
	 * Creates an HPAI from a {@link InetSocketAddress}. IPv4 only; anything
	 * else yields a route-back HPAI.
	 *
	 * @param socket the peer's socket address (may be {@code null} for route-back)
	 * @return an IPV4 UDP HPAI pointing at the socket address
	 */
	public static Hpai udp(final InetSocketAddress socket) {
		if (socket == null || socket.getAddress() == null) {
			return nat();
		}
		byte[] raw = socket.getAddress().getAddress();
		// IPv6 addresses (16 bytes) cannot be carried in an HPAI, so they fall back to route-back.
		if (raw.length != 4) {
			return nat();
		}
		// Masking with 0xFF turns signed bytes into 0–255; for example, byte -64 gives 192.
		String host = (raw[0] & 0xFF) + "." + (raw[1] & 0xFF) + "." + (raw[2] & 0xFF) + "."
				+ (raw[3] & 0xFF);
		return new Hpai(IPV4_UDP, host, socket.getPort());
	}

	/**
	 * Resolves this HPAI to a {@link InetSocketAddress} for send operations.
	 *
	 * @return the resolved socket address
	 */
	public InetSocketAddress toSocketAddress() {
		try {
			// A dotted quad is parsed without a lookup. On failure the fallback returns an
			// unresolved address instead of throwing.
			return new InetSocketAddress(InetAddress.getByName(host), port);
		} catch (UnknownHostException e) {
			return new InetSocketAddress(host, port);
		}
	}

	/**
	 * Writes the HPAI to the supplied {@link ByteWriter}.
	 *
	 * @param writer destination writer
	 */
	public void writeTo(final ByteWriter writer) {
		writer.writeU8(STRUCTURE_LENGTH);
		writer.writeU8(protocolCode);
		// Always 4 bytes, so the structure stays 8 bytes: length(1) + protocol(1) + IPv4(4) +
		// port(2).
		byte[] ipv4 = parseIpv4(host);
		writer.writeBytes(ipv4);
		writer.writeU16(port);
	}

	/**
	 * Decodes an HPAI from the supplied reader.
	 *
	 * @param reader reader positioned at the start of an HPAI structure
	 * @return decoded HPAI
	 */
	public static Hpai decode(final ByteReader reader) {
		int len = reader.readU8();
		// Only the fixed 8-byte form is accepted; any other length throws instead of being
		// skipped.
		if (len != STRUCTURE_LENGTH) {
			throw new CodecException("Invalid HPAI structure length: " + len);
		}
		int proto = reader.readU8();
		if (proto != IPV4_UDP && proto != IPV4_TCP) {
			throw new CodecException("Unsupported HPAI protocol code: 0x" + Integer.toHexString(proto));
		}
		int b0 = reader.readU8();
		int b1 = reader.readU8();
		int b2 = reader.readU8();
		int b3 = reader.readU8();
		int port = reader.readU16();
		// Builds a plain dotted quad, so the result round-trips through parseIpv4 without name
		// resolution.
		String host = b0 + "." + b1 + "." + b2 + "." + b3;
		return new Hpai(proto, host, port);
	}

	// Dotted quad first, then name resolution; unresolvable hosts encode as 0.0.0.0.
	private static byte[] parseIpv4(String host) {
		String[] parts = host.trim().split("\\.");
		if (parts.length == 4) {
			try {
				return new byte[] {
						(byte) Integer.parseInt(parts[0]),
						(byte) Integer.parseInt(parts[1]),
						(byte) Integer.parseInt(parts[2]),
						(byte) Integer.parseInt(parts[3])
				};
			} catch (NumberFormatException ignored) {
				// fall through
			}
		}
		try {
			// May block on a DNS lookup; IPv6 results are discarded.
			byte[] addr = InetAddress.getByName(host).getAddress();
			if (addr.length == 4) {
				return addr;
			}
		} catch (UnknownHostException ignored) {
			// fall through
		}
		// Four zero bytes, which decode as the route-back host 0.0.0.0.
		return new byte[4];
	}
}
