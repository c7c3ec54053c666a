package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * Encodes and decodes APDUs. A pure static facade; it dispatches
 * {@link #decode} on the PDU-type nibble of the first octet to the concrete
 * {@link Apdu} subtype.
 */
public final class ApduCodec {

  private ApduCodec() {
    // static facade, not instantiable
  }

  /** Encodes an {@link Apdu}. */
  public static void encode(final EncodeBuffer buffer, final Apdu apdu) {
    apdu.encode(buffer);
  }

  /**
   * Decodes an {@link Apdu}, dispatching on the PDU-type nibble. This is
   * invoked with a buffer positioned at the APDU (its first octet gives the
   * type). An unknown PDU-type nibble or a malformed APDU is surfaced as a
   * {@link BacnetParseException}.
   */
  public static Apdu decode(final DecodeBuffer buffer) {
    // Peeked, not read: every subtype decode reads the first octet again and checks its own type,
    // so consuming it here would misalign every later field.
    final int firstOctet = buffer.peekUnsignedByte();
    final PduType type;
    try {
      type = PduType.fromCode(firstOctet >> 4);
    } catch (final IllegalArgumentException e) {
      // An unknown type nibble becomes a parse error instead of escaping as an
      // IllegalArgumentException.
      throw new BacnetParseException("Unknown APDU PDU type code: " + (firstOctet >> 4), e);
    }
    try {
      // There is no default branch, so adding a PduType constant stops this switch compiling until
      // it gets a case.
      return switch (type) {
        case CONFIRMED_REQUEST -> ConfirmedRequestApdu.decode(buffer);
        case UNCONFIRMED_REQUEST -> UnconfirmedRequestApdu.decode(buffer);
        case SIMPLE_ACK -> SimpleAckApdu.decode(buffer);
        case COMPLEX_ACK -> ComplexAckApdu.decode(buffer);
        case SEGMENT_ACK -> SegmentAckApdu.decode(buffer);
        case ERROR -> ErrorApdu.decode(buffer);
        case REJECT -> RejectApdu.decode(buffer);
        case ABORT -> AbortApdu.decode(buffer);
      };
    } catch (final IllegalArgumentException e) {
      // Record constructors reject out-of-range fields with IllegalArgumentException, e.g. a
      // segmented PDU with window size 0; those become parse errors here.
      throw new BacnetParseException("Malformed APDU: " + e.getMessage(), e);
    }
  }
}
