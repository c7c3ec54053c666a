package io.raldenia.edge.knx.codec;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.knx.cemi.IndividualAddress;

import java.util.Arrays;
import java.util.Objects;

/**
 * KNXnet/IP SEARCH_RESP frame.
 *
 * <p>Sent by a KNX gateway in reply to a SEARCH_REQ. The body contains
 * the gateway's control endpoint HPAI followed by the device description
 * DIBs written by {@link DescriptionResponse}.
 *
 * <p>The {@link #controlEndpoint} HPAI advertises where the client
 * should send CONNECT_REQ. The DIBs carry identification information
 * for the gateway display.
 *
 * @param controlEndpoint the gateway's control endpoint HPAI (must not be null)
 * @param deviceAddress   the gateway's KNX individual address (must not be null)
 * @param friendlyName    the gateway's friendly name; null becomes an empty string
 * @param macAddress      the gateway's MAC address, exactly 6 bytes; null or empty
 *                        becomes six zero bytes
 * @see DescriptionResponse
 */
public record SearchResponse(
    Hpai controlEndpoint,
    IndividualAddress deviceAddress,
    String friendlyName,
    byte[] macAddress)
    implements KnxPacket {

  /** Compact constructor. Validates and normalizes the fields. */
  public SearchResponse {
    Objects.requireNonNull(controlEndpoint, "controlEndpoint must not be null");
    Objects.requireNonNull(deviceAddress, "deviceAddress must not be null");
    // A null name becomes empty, so the record never holds a null name.
    friendlyName = friendlyName == null ? "" : friendlyName;
    // Null and empty both become six zero bytes, and any other length but 6 is rejected.
    if (macAddress == null || macAddress.length == 0) {
      macAddress = new byte[6];
    } else if (macAddress.length != 6) {
      throw new IllegalArgumentException("macAddress must be 6 bytes, got " + macAddress.length);
    } else {
      // Copied so later changes to the caller's array cannot alter this record.
      macAddress = macAddress.clone();
    }
  }

  /**
   * Returns a defensive copy of the MAC address bytes.
   *
   * @return the MAC address as a byte array of length 6; never null
   */
  public byte[] macAddress() {
    // Returns a copy for the same reason; equals and hashCode read the field directly and skip
    // this copy.
    return macAddress.clone();
  }

  @Override
  public int serviceTypeId() {
    return KnxNetIpHeader.SEARCH_RES;
  }

  @Override
  public byte[] encode() {
    // Total frame size: 6 (header) + 8 (HPAI) + DIBs
    final var writer = new ByteWriter(76);

    // Header length and writer capacity are both fixed at 76. After the 6-byte header and the
    // 8-byte HPAI, that leaves 62 bytes for the DIBs from DescriptionResponse.writeDibs, so all
    // three must agree.
    final var header = KnxNetIpHeader.of(KnxNetIpHeader.SEARCH_RES, 76);
    header.writeTo(writer);

    controlEndpoint.writeTo(writer);

    DescriptionResponse.writeDibs(writer, deviceAddress, friendlyName, macAddress);

    return writer.toByteArray();
  }

  /**
   * Decodes a SEARCH_RESP packet from the reader.
   *
   * @param reader the positioned reader
   * @return the decoded packet; never null
   */
  public static SearchResponse decodeBody(final ByteReader reader) {
    final var endpoint = Hpai.decode(reader);
    // The DIBs after the HPAI share the DESCRIPTION_RESP body layout, so that decoder reads the
    // rest of the body.
    final var desc = DescriptionResponse.decodeBody(reader);
    return new SearchResponse(
        endpoint, desc.deviceAddress(), desc.friendlyName(), desc.macAddress());
  }

  /**
   * Compares for structural equality including the MAC address array.
   *
   * @param obj the object to compare
   * @return true if both are {@code SearchResponse} with equal fields
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // Overridden because the generated record equals compares arrays by reference; Arrays.equals
    // compares the MAC bytes by content.
    if (obj instanceof SearchResponse other) {
      return Objects.equals(this.controlEndpoint, other.controlEndpoint)
          && Objects.equals(this.deviceAddress, other.deviceAddress)
          && Objects.equals(this.friendlyName, other.friendlyName)
          && Arrays.equals(this.macAddress, other.macAddress);
    }
    return false;
  }

  /**
   * Computes hash code including the MAC address array.
   *
   * @return the hash code
   */
  @Override
  public int hashCode() {
    // Must stay consistent with equals, so the MAC adds its content hash through Arrays.hashCode.
    int result =
        Objects.hash(this.controlEndpoint, this.deviceAddress, this.friendlyName);
    result = 31 * result + Arrays.hashCode(this.macAddress);
    return result;
  }
}
