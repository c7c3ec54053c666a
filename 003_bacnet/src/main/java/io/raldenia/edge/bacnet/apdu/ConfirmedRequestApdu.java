package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.Arrays;

/**
 * A BACnet Confirmed-Request-PDU: service data that expects a reply.
 * Unsegmented this is 4 bytes of overhead; segmented it adds the sequence
 * number and proposed window size.
 *
 * <p>First octet: PDU type in high nibble, then the {@code SEG}, {@code MOR}
 * and {@code SA} flags in the low nibble. Then the max-segments /
 * max-APDU-length size octet, the invoke ID, the optional segmentation fields
 * when {@code SEG=1}, then the service choice, then the service data.
 *
 * <p>{@code serviceParameters} here holds the service-request parameters
 * (everything after the service-choice octet), stored opaquely.
 */
public record ConfirmedRequestApdu(
    boolean segmented,
    boolean moreFollows,
    boolean segmentedResponseAccepted,
    int maxSegmentsAccepted, // 0..64, or 65 for more than 64
    int maxApduLengthAccepted, // 50..1476 (octets)
    int invokeId, // 0..255
    int sequenceNumber, // 0..255, meaningful only when segmented
    int proposedWindowSize, // 0..127, meaningful only when segmented
    int serviceChoice,
    byte[] serviceParameters) implements Apdu {

  /**
   * The PDU type occupies the high nibble; SEG is bit 3, MOR bit 2, SA bit 1, and bit 0 is neither
   * written nor read.
   */
  private static final int PDU_TYPE_SHIFT = 4;
  private static final int SEGMENTED_BIT = 1 << 3;
  private static final int MORE_FOLLOWS_BIT = 1 << 2;
  private static final int SEGMENTED_RESPONSE_ACCEPTED_BIT = 1 << 1;

  /**
   * maxSegmentsAccepted and maxApduLengthAccepted are not checked here; encode rounds them to a
   * nibble, so 1000 octets encodes as nibble 4 and decodes as 1024, unequal to the original.
   */
  public ConfirmedRequestApdu {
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
    // An unsegmented request has no sequence or window octets on the wire, so only zeros survive a
    // round trip; decode fills in exactly these zeros.
    if (!segmented && (moreFollows || sequenceNumber != 0 || proposedWindowSize != 0)) {
      throw new IllegalArgumentException(
          "Non-segmented confirmed request must not set moreFollows, sequenceNumber or proposedWindowSize");
    }
    // A segmented request always carries a window size of 1..127.
    if (segmented && proposedWindowSize == 0) {
      throw new IllegalArgumentException(
          "Segmented confirmed request must have a non-zero proposedWindowSize");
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
    return PduType.CONFIRMED_REQUEST;
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    // PDU type in the high nibble, the SEG/MOR/SA flags in the low nibble.
    int firstOctet = PduType.CONFIRMED_REQUEST.code() << PDU_TYPE_SHIFT;
    if (segmented) {
      firstOctet |= SEGMENTED_BIT;
    }
    if (moreFollows) {
      firstOctet |= MORE_FOLLOWS_BIT;
    }
    if (segmentedResponseAccepted) {
      firstOctet |= SEGMENTED_RESPONSE_ACCEPTED_BIT;
    }
    buffer.writeByte(firstOctet);
    // Segments nibble high, length nibble low: 16 segments and 1476 octets give (4 << 4) | 5 =
    // 0x45.
    buffer.writeByte(
        (ApduSizes.encodeMaxSegmentsNibble(maxSegmentsAccepted) << 4)
            | ApduSizes.encodeMaxApduLengthNibble(maxApduLengthAccepted));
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

  /**
   * Decodes a Confirmed-Request; the PDU-type nibble must be
   * {@link PduType#CONFIRMED_REQUEST}.
   */
  public static ConfirmedRequestApdu decode(final DecodeBuffer buffer) {
    final int firstOctet = buffer.readUnsignedByte();
    if (PduType.fromCode(firstOctet >> PDU_TYPE_SHIFT) != PduType.CONFIRMED_REQUEST) {
      throw new BacnetParseException("Not a Confirmed-Request-PDU: first octet " + firstOctet);
    }
    final boolean segmented = (firstOctet & SEGMENTED_BIT) != 0;
    final boolean moreFollows = (firstOctet & MORE_FOLLOWS_BIT) != 0;
    final boolean segmentedResponseAccepted =
        (firstOctet & SEGMENTED_RESPONSE_ACCEPTED_BIT) != 0;
    // This octet sits between the flags and the invoke ID; an invalid nibble throws
    // BacnetParseException from ApduSizes.
    final int sizesOctet = buffer.readUnsignedByte();
    // High nibble 7 decodes to 65 and 0 to 0 (Unspecified), so decoded counts can be 65 even
    // though no table entry is.
    final int maxSegmentsAccepted = ApduSizes.decodeMaxSegments(sizesOctet >> 4);
    final int maxApduLengthAccepted = ApduSizes.decodeMaxApduLength(sizesOctet & 0xF);
    final int invokeId = buffer.readUnsignedByte();
    final int sequenceNumber;
    final int proposedWindowSize;
    if (segmented) {
      sequenceNumber = buffer.readUnsignedByte();
      proposedWindowSize = buffer.readUnsignedByte();
    } else {
      // Zeros are required here because the constructor rejects non-zero values on unsegmented
      // requests.
      sequenceNumber = 0;
      proposedWindowSize = 0;
    }
    final int serviceChoice = buffer.readUnsignedByte();
    // The service data is everything left in the buffer, so the buffer must end where this APDU
    // ends; an empty remainder gives an empty array.
    final byte[] serviceParameters = buffer.readBytes(buffer.remaining());
    return new ConfirmedRequestApdu(
        segmented,
        moreFollows,
        segmentedResponseAccepted,
        maxSegmentsAccepted,
        maxApduLengthAccepted,
        invokeId,
        sequenceNumber,
        proposedWindowSize,
        serviceChoice,
        serviceParameters);
  }

  /** Builds an unsegmented request for {@code invokeId}/{@code serviceChoice}. */
  public static ConfirmedRequestApdu unsegmented(
      final boolean segmentedResponseAccepted,
      final int maxSegmentsAccepted,
      final int maxApduLengthAccepted,
      final int invokeId,
      final int serviceChoice,
      final byte[] serviceParameters) {
    return new ConfirmedRequestApdu(
        false,
        false,
        segmentedResponseAccepted,
        maxSegmentsAccepted,
        maxApduLengthAccepted,
        invokeId,
        0,
        0,
        serviceChoice,
        serviceParameters);
  }

  /**
   * Returns a copy of this Confirmed-Request carrying {@code invokeId}, all
   * else unchanged.
   */
  public ConfirmedRequestApdu withInvokeId(final int invokeId) {
    // The new invoke ID goes through the constructor's 0..255 check, and the stored parameters are
    // copied again.
    return new ConfirmedRequestApdu(
        segmented,
        moreFollows,
        segmentedResponseAccepted,
        maxSegmentsAccepted,
        maxApduLengthAccepted,
        invokeId,
        sequenceNumber,
        proposedWindowSize,
        serviceChoice,
        serviceParameters);
  }

  /** Returns a copy carrying the given segment, for segmented transfers. */
  public ConfirmedRequestApdu withSegment(
      final int sequenceNumber,
      final boolean moreFollows,
      final int proposedWindowSize,
      final byte[] segmentParameters) {
    // Always segmented, so proposedWindowSize must be 1..127; the size limits, SA flag and invoke
    // ID are kept and segmentParameters replaces the stored data.
    return new ConfirmedRequestApdu(
        true,
        moreFollows,
        segmentedResponseAccepted,
        maxSegmentsAccepted,
        maxApduLengthAccepted,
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
    if (other instanceof ConfirmedRequestApdu that) {
      return segmented == that.segmented
          && moreFollows == that.moreFollows
          && segmentedResponseAccepted == that.segmentedResponseAccepted
          && maxSegmentsAccepted == that.maxSegmentsAccepted
          && maxApduLengthAccepted == that.maxApduLengthAccepted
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
    result = 31 * result + Boolean.hashCode(segmentedResponseAccepted);
    result = 31 * result + maxSegmentsAccepted;
    result = 31 * result + maxApduLengthAccepted;
    result = 31 * result + invokeId;
    result = 31 * result + sequenceNumber;
    result = 31 * result + proposedWindowSize;
    result = 31 * result + serviceChoice;
    // Content hash of the array, consistent with Arrays.equals in equals.
    result = 31 * result + Arrays.hashCode(serviceParameters);
    return result;
  }
}
