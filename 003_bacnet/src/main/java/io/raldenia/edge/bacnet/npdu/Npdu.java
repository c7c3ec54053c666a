/*
 * Encodes and decodes the network-layer header of a BACnet message, which is a version octet and a
 * control octet followed by an optional destination network and address, an optional source
 * network and address, an optional hop count and then the payload bytes. The compact constructor
 * only accepts field combinations that the control octet can express. That lets encode derive the
 * control octet from which fields are present, and lets decode rebuild an equal record from the
 * same bytes. The payload array is copied on the way in and on the way out, and equals and
 * hashCode compare it by content.
 */
package io.raldenia.edge.bacnet.npdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * The NPDU: the standard network header fields and the still-encoded
 * payload that follows them.
 */
public record Npdu(
  boolean networkLayerMessage,
  boolean expectingReply,
  int priority,
  Optional<Integer> destinationNetwork,
  Optional<OctetString> destinationAddress,
  Optional<Integer> sourceNetwork,
  Optional<OctetString> sourceAddress,
  Optional<Integer> hopCount,
  byte[] payload) {

  /**
   * Decode rejects any version octet other than 1, and encode always writes 1.
   */
  private static final int SUPPORTED_VERSION = 1;
  private static final int MAX_PRIORITY = 3;
  /**
   * These are bit masks within the control octet; controlOctet never sets 0x40 or 0x10, and decode
   * ignores them.
   */
  private static final int NETWORK_LAYER_MESSAGE_BIT = 0x80;
  private static final int DESTINATION_PRESENT_BIT = 0x20;
  private static final int SOURCE_PRESENT_BIT = 0x08;
  private static final int EXPECTING_REPLY_BIT = 0x04;
  private static final int PRIORITY_MASK = 0x03;
  /**
   * Network numbers are written and read as two-octet unsigned values.
   */
  private static final int NETWORK_NUMBER_LENGTH = 2;

  public Npdu {
    Objects.requireNonNull(destinationNetwork, "destinationNetwork");
    Objects.requireNonNull(destinationAddress, "destinationAddress");
    Objects.requireNonNull(sourceNetwork, "sourceNetwork");
    Objects.requireNonNull(sourceAddress, "sourceAddress");
    Objects.requireNonNull(hopCount, "hopCount");
    Objects.requireNonNull(payload, "payload");
    // The range 0–3 matches the two-bit PRIORITY_MASK, so controlOctet never drops priority bits.
    if (priority < 0 || priority > MAX_PRIORITY) {
      throw new IllegalArgumentException("NPDU priority must be 0-3, got " + priority);
    }
    // Encode writes an address only inside the destination-network block, so an address without a
    // network could not be encoded.
    if (destinationAddress.isPresent() && destinationNetwork.isEmpty()) {
      throw new IllegalArgumentException("NPDU destinationAddress requires destinationNetwork");
    }
    // The source address has no length-0 encoding of its own, and encode calls orElseThrow on it
    // inside the source-network block, so the two must always come together.
    if (sourceNetwork.isPresent() != sourceAddress.isPresent()) {
      throw new IllegalArgumentException(
        "NPDU sourceNetwork and sourceAddress must both be present or both absent");
    }
    // The hop count is written only when a destination is present and decode reads it only then,
    // so the pairing keeps the two directions symmetric.
    if (destinationNetwork.isPresent() != hopCount.isPresent()) {
      throw new IllegalArgumentException("NPDU hopCount must be present iff destinationNetwork is");
    }
    // This copy means later changes to the caller's array do not alter this record or its
    // equality.
    payload = payload.clone();
  }

  /**
   * An NPDU carrying a local APDU: no network layer message, destination,
   * source or hop count.
   */
  public static Npdu forLocalApdu(final byte[] apduBytes) {
    // With every field empty and priority 0 the control octet is 0x00, so encode writes 0x01 0x00
    // followed by the APDU bytes.
    return new Npdu(false, false, 0, Optional.empty(), Optional.empty(),
      Optional.empty(), Optional.empty(), Optional.empty(), apduBytes);
  }

  @Override
  public byte[] payload() {
    return payload.clone();
  }

  public void encode(final EncodeBuffer buffer) {
    buffer.writeByte(SUPPORTED_VERSION);
    buffer.writeByte(controlOctet());
    // The write order of destination, source, hop count and payload must match the read order in
    // decode.
    destinationNetwork.ifPresent(dnet -> {
      buffer.writeUnsignedInt(dnet, NETWORK_NUMBER_LENGTH);
      // An absent destination address is written as length 0, and decode maps length 0 back to
      // empty.
      byte[] dadr = destinationAddress.map(OctetString::bytes).orElse(new byte[0]);
      buffer.writeByte(dadr.length);
      buffer.writeBytes(dadr);
    });
    sourceNetwork.ifPresent(snet -> {
      buffer.writeUnsignedInt(snet, NETWORK_NUMBER_LENGTH);
      byte[] sadr = sourceAddress.orElseThrow().bytes();
      buffer.writeByte(sadr.length);
      buffer.writeBytes(sadr);
    });
    hopCount.ifPresent(buffer::writeByte);
    buffer.writeBytes(payload);
  }

  private int controlOctet() {
    // For example, priority 2 with a destination present and expectingReply set gives 0x02 | 0x20
    // | 0x04 = 0x26.
    int control = priority & PRIORITY_MASK;
    if (networkLayerMessage) {
      control |= NETWORK_LAYER_MESSAGE_BIT;
    }
    if (destinationNetwork.isPresent()) {
      control |= DESTINATION_PRESENT_BIT;
    }
    if (sourceNetwork.isPresent()) {
      control |= SOURCE_PRESENT_BIT;
    }
    if (expectingReply) {
      control |= EXPECTING_REPLY_BIT;
    }
    return control;
  }

  /**
   * Decode reads the fields in the same order encode writes them and consumes the whole rest of
   * the buffer as payload.
   */
  public static Npdu decode(final DecodeBuffer buffer) {
    int version = buffer.readUnsignedByte();
    if (version != SUPPORTED_VERSION) {
      throw new BacnetParseException("Unsupported NPDU version: " + version);
    }
    int control = buffer.readUnsignedByte();
    boolean networkLayerMessage = (control & NETWORK_LAYER_MESSAGE_BIT) != 0;
    boolean destinationPresent = (control & DESTINATION_PRESENT_BIT) != 0;
    boolean sourcePresent = (control & SOURCE_PRESENT_BIT) != 0;
    boolean expectingReply = (control & EXPECTING_REPLY_BIT) != 0;
    int priority = control & PRIORITY_MASK;

    Optional<Integer> destinationNetwork = Optional.empty();
    Optional<OctetString> destinationAddress = Optional.empty();
    if (destinationPresent) {
      destinationNetwork = Optional.of((int) buffer.readUnsignedInt(NETWORK_NUMBER_LENGTH));
      int dlen = buffer.readUnsignedByte();
      // A length of 0 yields an empty address, mirroring how encode writes an absent one.
      destinationAddress = dlen == 0 ? Optional.empty() : Optional.of(new OctetString(buffer.readBytes(dlen)));
    }
    Optional<Integer> sourceNetwork = Optional.empty();
    Optional<OctetString> sourceAddress = Optional.empty();
    if (sourcePresent) {
      sourceNetwork = Optional.of((int) buffer.readUnsignedInt(NETWORK_NUMBER_LENGTH));
      int slen = buffer.readUnsignedByte();
      // The source address is always made present, even at length 0, because the constructor
      // requires it whenever sourceNetwork is present.
      sourceAddress = Optional.of(new OctetString(buffer.readBytes(slen)));
    }
    // The hop count is read only when a destination is present, which satisfies the constructor's
    // pairing rule.
    Optional<Integer> hopCount = destinationPresent
      ? Optional.of(buffer.readUnsignedByte()) : Optional.empty();
    byte[] payload = buffer.readBytes(buffer.remaining());
    return new Npdu(networkLayerMessage, expectingReply, priority,
      destinationNetwork, destinationAddress, sourceNetwork, sourceAddress, hopCount, payload);
  }

  @Override
  public boolean equals(final Object other) {
    // The generated record equals would compare the payload arrays by reference, so this override
    // compares them by content instead.
    return this == other
      || (other instanceof Npdu that
        && networkLayerMessage == that.networkLayerMessage
        && expectingReply == that.expectingReply
        && priority == that.priority
        && destinationNetwork.equals(that.destinationNetwork)
        && destinationAddress.equals(that.destinationAddress)
        && sourceNetwork.equals(that.sourceNetwork)
        && sourceAddress.equals(that.sourceAddress)
        && hopCount.equals(that.hopCount)
        && Arrays.equals(payload, that.payload));
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(networkLayerMessage, expectingReply, priority, destinationNetwork,
      destinationAddress, sourceNetwork, sourceAddress, hopCount);
    // The payload's content hash is folded in so that hashCode stays consistent with equals.
    return 31 * result + Arrays.hashCode(payload);
  }
}
