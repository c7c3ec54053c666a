package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.RejectReason;

/**
 * A BACnet Reject-PDU: a request was rejected before it was processed. It
 * carries the invoke ID of the rejected request. No service data follows.
 * 3 bytes.
 *
 * <p>First octet: PDU type in high nibble, low nibble zero. Second octet: the
 * invoke ID. Third octet: the reject reason.
 */
public record RejectApdu(int invokeId, RejectReason reason) implements Apdu {

  /**
   * Null is refused because encode dereferences the reason.
   */
  public RejectApdu {
    if (reason == null) {
      throw new IllegalArgumentException("RejectApdu reason cannot be null");
    }
  }

  @Override
  public PduType pduType() {
    return PduType.REJECT;
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    // The low nibble is always zero here.
    buffer.writeByte(PduType.REJECT.code() << 4);
    buffer.writeByte(invokeId);
    buffer.writeByte(reason.number());
  }

  /** Decodes a Reject-PDU; the PDU-type nibble must be {@link PduType#REJECT}. */
  public static RejectApdu decode(final DecodeBuffer buffer) {
    final int firstOctet = buffer.readUnsignedByte();
    // Only the high nibble is checked; low-nibble bits are ignored on decode.
    if (PduType.fromCode(firstOctet >> 4) != PduType.REJECT) {
      throw new BacnetParseException("Not a Reject-PDU: first octet " + firstOctet);
    }
    final int invokeId = buffer.readUnsignedByte();
    // The reason is a single octet, read after the invoke ID.
    final RejectReason reason = RejectReason.valueOf(buffer.readUnsignedByte());
    return new RejectApdu(invokeId, reason);
  }
}
