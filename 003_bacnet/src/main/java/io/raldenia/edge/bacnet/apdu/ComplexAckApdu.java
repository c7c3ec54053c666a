package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Arrays;

/**
 * A BACnet Complex-ACK-PDU — the successful result carrying service data.
 * Unsegmented this is 3 bytes of overhead; segmented it adds the sequence
 * number and proposed window size.
 *
 * <p>First octet: PDU type in high nibble, then the {@code SEG} and
 * {@code MOR} flags in the low nibble. Then the invoke ID, the optional
 * segmentation fields when {@code SEG=1}, then the service choice, then the
 * service data.
 */
public record ComplexAckApdu(
    boolean segmented,
    boolean moreFollows,
    int invokeId, // 0..255
    int sequenceNumber, // 0..255, meaningful only when segmented
    int proposedWindowSize, // 0..127, meaningful only when segmented
    int serviceChoice,
    byte[] serviceParameters) implements Apdu {

  /**
   * The PDU type occupies the high nibble; SEG is bit 3, MOR bit 2, and bits 1 and 0 are neither
   * written nor read.
   */
  private static final int PDU_TYPE_SHIFT = 4;
  private static final int SEGMENTED_BIT = 1 << 3;
  private static final int MORE_FOLLOWS_BIT = 1 << 2;

  public ComplexAckApdu {
    // Copied first, so the record never shares the caller's array; a null array throws before any
    // range check.
    serviceParameters = serviceParameters.clone();
    // Invoke ID and sequence number are each written as one octet, hence 0..255.
    if (invokeId < 0 || invokeId > 255) {
      throw new IllegalArgumentException("invokeId must be in [0,255]: " + invokeId);
    }
    if (sequenceNumber < 0 || sequenceNumber > 255) {
      throw new IllegalArgumentException("sequenceNumber must be in [0,255]: " + sequenceNumber);
    }
    if (proposedWindowSize < 0 || proposedWindowSize > 127) {
      throw new IllegalArgumentException(
          "proposedWindowSize must be in [0,127]: " + proposedWindowSize);
    }
    // An unsegmented ack has no sequence or window octets on the wire, so only zeros survive a
    // round trip; decode fills in exactly these zeros.
    if (!segmented && (moreFollows || sequenceNumber != 0 || proposedWindowSize != 0)) {
      throw new IllegalArgumentException(
          "Non-segmented complex ack must not set moreFollows, sequenceNumber or proposedWindowSize");
    }
    // A segmented ack always carries a window size of 1..127.
    if (segmented && proposedWindowSize == 0) {
      throw new IllegalArgumentException(
          "Segmented complex ack must have a non-zero proposedWindowSize");
    }
  }

  /**
   * Defensive accessor: returns a fresh copy so callers cannot mutate this
   * value's encoded state.
   */
  public byte[] serviceParameters() {
    return serviceParameters.clone();
  }

  @Override
  public PduType pduType() {
    return PduType.COMPLEX_ACK;
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    // PDU type in the high nibble, the SEG/MOR flags in the low nibble.
    int firstOctet = PduType.COMPLEX_ACK.code() << PDU_TYPE_SHIFT;
    if (segmented) {
      firstOctet |= SEGMENTED_BIT;
    }
    if (moreFollows) {
      firstOctet |= MORE_FOLLOWS_BIT;
    }
    buffer.writeByte(firstOctet);
    buffer.writeByte(invokeId);
    // These two octets exist only when SEG is set; decode tests the same flag, so both must keep
    // the same field order.
    if (segmented) {
      buffer.writeByte(sequenceNumber);
      buffer.writeByte(proposedWindowSize);
    }
    buffer.writeByte(serviceChoice);
    buffer.writeBytes(serviceParameters);
  }

  /** Decodes a Complex-ACK; the PDU-type nibble must be {@link PduType#COMPLEX_ACK}. */
  public static ComplexAckApdu decode(final DecodeBuffer buffer) {
    final int firstOctet = buffer.readUnsignedByte();
    if (PduType.fromCode(firstOctet >> PDU_TYPE_SHIFT) != PduType.COMPLEX_ACK) {
      throw new BacnetParseException("Not a ComplexACK-PDU: first octet " + firstOctet);
    }
    final boolean segmented = (firstOctet & SEGMENTED_BIT) != 0;
    final boolean moreFollows = (firstOctet & MORE_FOLLOWS_BIT) != 0;
    final int invokeId = buffer.readUnsignedByte();
    final int sequenceNumber;
    final int proposedWindowSize;
    if (segmented) {
      sequenceNumber = buffer.readUnsignedByte();
      proposedWindowSize = buffer.readUnsignedByte();
    } else {
      // Zeros are required here because the constructor rejects non-zero values on unsegmented
      // acks.
      sequenceNumber = 0;
      proposedWindowSize = 0;
    }
    final int serviceChoice = buffer.readUnsignedByte();
    // The service data is everything left in the buffer, so the buffer must end where this APDU
    // ends; an empty remainder gives an empty array.
    final byte[] serviceParameters = buffer.readBytes(buffer.remaining());
    return new ComplexAckApdu(
        segmented, moreFollows, invokeId, sequenceNumber, proposedWindowSize, serviceChoice,
        serviceParameters);
  }

  /** Builds an unsegmented Complex-ACK for {@code invokeId}/{@code serviceChoice}. */
  public static ComplexAckApdu unsegmented(
      final int invokeId, final int serviceChoice, final byte[] serviceParameters) {
    return new ComplexAckApdu(
        false, false, invokeId, 0, 0, serviceChoice, serviceParameters);
  }

  /** Returns a copy carrying the given segment, for segmented transfers. */
  public ComplexAckApdu withSegment(
      final int sequenceNumber,
      final boolean moreFollows,
      final int proposedWindowSize,
      final byte[] segmentParameters) {
    // Always segmented, so proposedWindowSize must be 1..127; invokeId and serviceChoice are kept
    // and segmentParameters replaces the stored data.
    return new ComplexAckApdu(
        true,
        moreFollows,
        invokeId,
        sequenceNumber,
        proposedWindowSize,
        serviceChoice,
        segmentParameters);
  }

  /**
   * Overridden because the record default compares arrays by reference; this one compares by
   * content.
   */
  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (other instanceof ComplexAckApdu that) {
      return segmented == that.segmented
          && moreFollows == that.moreFollows
          && invokeId == that.invokeId
          && sequenceNumber == that.sequenceNumber
          && proposedWindowSize == that.proposedWindowSize
          && serviceChoice == that.serviceChoice
          && Arrays.equals(serviceParameters, that.serviceParameters);
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = Boolean.hashCode(segmented);
    result = 31 * result + Boolean.hashCode(moreFollows);
    result = 31 * result + invokeId;
    result = 31 * result + sequenceNumber;
    result = 31 * result + proposedWindowSize;
    result = 31 * result + serviceChoice;
    // Content hash of the array, consistent with Arrays.equals in equals.
    result = 31 * result + Arrays.hashCode(serviceParameters);
    return result;
  }
}
