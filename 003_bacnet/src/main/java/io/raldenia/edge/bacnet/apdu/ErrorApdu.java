package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;

/**
 * A BACnet Error-PDU: an error response to a confirmed service request. It
 * carries the invoke ID of the originating request, the service choice whose
 * execution failed, and the error class + code.
 *
 * <p>First octet: PDU type in high nibble, low nibble zero. Then the invoke ID,
 * the error service choice, then the error class and the error code.
 */
public record ErrorApdu(
    int invokeId, int errorChoice, ErrorClass errorClass, ErrorCode errorCode) implements Apdu {

  /**
   * Both are required because encode calls methods on them.
   */
  public ErrorApdu {
    if (errorClass == null) {
      throw new IllegalArgumentException("ErrorApdu errorClass cannot be null");
    }
    if (errorCode == null) {
      throw new IllegalArgumentException("ErrorApdu errorCode cannot be null");
    }
  }

  @Override
  public PduType pduType() {
    return PduType.ERROR;
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    // The low nibble is always zero here; decode does not check it.
    buffer.writeByte(PduType.ERROR.code() << 4);
    buffer.writeByte(invokeId);
    buffer.writeByte(errorChoice);
    // The class is written before the code and decode reads them in that order, so swapping either
    // side breaks the round trip.
    errorClass.encode(buffer);
    errorCode.encode(buffer);
  }

  /** Decodes an Error-PDU; the PDU-type nibble must be {@link PduType#ERROR}. */
  public static ErrorApdu decode(final DecodeBuffer buffer) {
    final int firstOctet = buffer.readUnsignedByte();
    // Only the high nibble is checked, and a mismatch fails before any further octet is read.
    if (PduType.fromCode(firstOctet >> 4) != PduType.ERROR) {
      throw new BacnetParseException("Not an Error-PDU: first octet " + firstOctet);
    }
    final int invokeId = buffer.readUnsignedByte();
    final int errorChoice = buffer.readUnsignedByte();
    // Each enumeration decodes its own encoding, unlike the single reason octet of Abort and
    // Reject.
    final ErrorClass errorClass = ErrorClass.decode(buffer);
    final ErrorCode errorCode = ErrorCode.decode(buffer);
    return new ErrorApdu(invokeId, errorChoice, errorClass, errorCode);
  }
}
