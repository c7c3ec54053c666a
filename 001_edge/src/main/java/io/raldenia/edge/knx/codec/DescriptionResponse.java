package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;
import io.raldenia.edge.knx.cemi.IndividualAddress;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * KNXnet/IP DESCRIPTION_RESPONSE. Body: a DEVICE_INFO (0x01) DIB
 * followed by a SUPP_SVC_FAMILIES (0x02) DIB.
 *
 * @param deviceAddress KNX individual address assigned to the device
 * @param friendlyName human-readable name
 * @param macAddress six-byte MAC address
 */
public record DescriptionResponse(IndividualAddress deviceAddress, String friendlyName,
		byte[] macAddress) implements KnxPacket {

	// DEVICE_INFO DIB length (including the 2-byte length/type header) and DIB type codes.
	public static final int DEVICE_DIB_LENGTH = 54;
	public static final int DIB_DEVICE_INFO = 0x01;
	public static final int DIB_SUPP_SVC_FAMILIES = 0x02;

	public DescriptionResponse {
		Objects.requireNonNull(deviceAddress, "deviceAddress must not be null");
		// A null name encodes as 30 zero bytes, and a null or empty MAC becomes six zeros. Any
		// other length than 6 is rejected. The array is copied so later changes by the caller do
		// not reach the record.
		friendlyName = friendlyName == null ? "" : friendlyName;
		if (macAddress == null || macAddress.length == 0) {
			macAddress = new byte[6];
		} else if (macAddress.length != 6) {
			throw new IllegalArgumentException("macAddress must be 6 bytes, got " + macAddress.length);
		} else {
			macAddress = macAddress.clone();
		}
	}

	/**
	 * Returns a defensive copy of the MAC address.
	 */
	@Override
	public byte[] macAddress() {
		// Copied again on read so callers cannot alter the record's array.
		return macAddress.clone();
	}

	@Override
	public int serviceTypeId() {
		return KnxNetIpHeader.DESCRIPTION_RES;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encode() {
		// Body = DEVICE_INFO DIB (54) + SUPP_SVC_FAMILIES DIB (8) = 62 bytes
		int bodyLen = DEVICE_DIB_LENGTH + 0x08;
		// The frame is 6 + 62 = 68 bytes, so writeDibs must emit exactly 62.
		int totalLen = KnxNetIpHeader.HEADER_LENGTH + bodyLen;
		ByteWriter w = new ByteWriter(totalLen);
		KnxNetIpHeader.of(KnxNetIpHeader.DESCRIPTION_RES, totalLen).writeTo(w);
		writeDibs(w, deviceAddress, friendlyName, macAddress);
		return w.toByteArray();
	}

	/**
	 * Writes the DEVICE_INFO and SUPP_SVC_FAMILIES DIBs.
	 *
	 * @param w destination writer
	 * @param addr device individual address
	 * @param name friendly name
	 * @param mac six-byte MAC
	 */
	static void writeDibs(final ByteWriter w, final IndividualAddress addr, final String name,
			final byte[] mac) {
		// DEVICE_INFO DIB — 54 bytes
		w.writeU8(DEVICE_DIB_LENGTH);
		w.writeU8(DIB_DEVICE_INFO);
		// 54 = 2 header + 2 medium/status + 2 address + 2 project id + 6 serial + 4 multicast + 6
		// MAC + 30 name.
		w.writeU8(0x02).writeU8(0x00); // device medium = TP1, device status
		w.writeU16(addr.toRaw());
		w.writeU16(0x0000); // project installation id
		w.writeBytes(new byte[6]); // serial number (not used)
		w.writeBytes(new byte[] {(byte) 0xe0, 0x00, 0x17, 0x0c}); // multicast 224.0.23.12
		w.writeBytes(mac, 0, 6);
		byte[] nameBytes = new byte[30];
		// Characters outside ISO-8859-1 become '?'. The name is cut to 30 bytes and zero-padded,
		// so a 30-byte name has no terminating zero.
		byte[] raw = name.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(raw, 0, nameBytes, 0, Math.min(raw.length, 30));
		w.writeBytes(nameBytes);
		// SUPP_SVC_FAMILIES DIB — 8 bytes
		w.writeU8(0x08);
		w.writeU8(DIB_SUPP_SVC_FAMILIES);
		// Three family/version pairs, each with version 1, fill the 8-byte DIB after its 2-byte
		// header.
		w.writeU8(0x02).writeU8(0x01);
		w.writeU8(0x03).writeU8(0x01);
		w.writeU8(0x04).writeU8(0x01);
	}

	/**
	 * Decodes a DESCRIPTION_RESPONSE packet body. Only the DEVICE_INFO
	 * DIB is parsed; any further bytes are skipped.
	 *
	 * @param r reader positioned immediately after the common header
	 * @return decoded DescriptionResponse
	 */
	public static DescriptionResponse decodeBody(final ByteReader r) {
		int dibLen = r.readU8();
		int dibType = r.readU8();
		// A longer DEVICE_INFO DIB is accepted and its extra bytes skipped; a shorter one or
		// another type throws.
		if (dibLen < DEVICE_DIB_LENGTH || dibType != DIB_DEVICE_INFO) {
			throw new CodecException(
					"Expected " + DEVICE_DIB_LENGTH + "-byte DEVICE_INFO DIB, got len=" + dibLen + " type=" + dibType);
		}
		r.skip(2); // medium + device status
		IndividualAddress addr = IndividualAddress.fromRaw(r.readU16());
		r.skip(2 + 6); // project install id + serial
		r.skip(4); // multicast
		byte[] mac = r.readBytes(6);
		byte[] nameBytes = r.readBytes(30);
		// Skip any padding to the declared DIB length
		int consumed = 2 + 2 + 2 + 12 + 6 + 30;
		if (dibLen > consumed) {
			r.skip(dibLen - consumed);
		}
		// Skip remaining DIBs (SUPP_SVC_FAMILIES etc.) if any
		if (r.remaining() > 0) {
			// Everything left in the reader is discarded, including the SUPP_SVC_FAMILIES DIB,
			// whose contents are not checked.
			r.skip(r.remaining());
		}
		int len = 0;
		// The name ends at the first zero byte, or spans all 30 bytes when none occurs. Trim then
		// drops surrounding whitespace, so such names do not round-trip exactly.
		while (len < nameBytes.length && nameBytes[len] != 0) {
			len++;
		}
		String name = new String(nameBytes, 0, len, StandardCharsets.ISO_8859_1).trim();
		return new DescriptionResponse(addr, name, mac);
	}

	/**
	 * Equality compares the MAC array by content.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DescriptionResponse other)) {
			return false;
		}
		// Arrays.equals compares MAC content; the default record equals would compare array
		// identity.
		return Objects.equals(deviceAddress, other.deviceAddress)
				&& Objects.equals(friendlyName, other.friendlyName)
				&& Arrays.equals(macAddress, other.macAddress);
	}

	/**
	 * Hash code accommodates the MAC array.
	 */
	@Override
	public int hashCode() {
		int result = Objects.hash(deviceAddress, friendlyName);
		// Arrays.hashCode keeps hashCode consistent with the content-based equals.
		result = 31 * result + Arrays.hashCode(macAddress);
		return result;
	}
}
