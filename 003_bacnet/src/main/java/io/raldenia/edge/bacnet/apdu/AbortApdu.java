package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.AbortReason;

/**
 * A BACnet Abort-PDU: it aborts a transaction and carries the invoke ID of the
 * transaction it aborts. No service data follows. 3 bytes.
 *
 * <p>First octet: PDU type in high nibble; the low nibble carries
 * {@code sentByServer} in its lowest bit. Second octet: the invoke ID. Third
 * octet: the abort reason.
 */
public record AbortApdu(int invokeId, boolean sentByServer, AbortReason reason) implements Apdu {

  /**
   * Only bit 0 of the first octet is used; decode ignores the other three low-nibble bits.
   */
  private static final int SERVER_BIT = 1;

  /**
   * Null is refused because encode dereferences the reason.
   */
  public AbortApdu {
    if (reason == null) {
      throw new IllegalArgumentException("AbortApdu reason cannot be null");
    }
  }

  @Override
  public PduType pduType() {
    return PduType.ABORT;
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    buffer.writeByte((PduType.ABORT.code() << 4) | (sentByServer ? SERVER_BIT : 0));
    buffer.writeByte(invokeId);
    buffer.writeByte(reason.number());
  }

  /** Decodes an Abort-PDU; the PDU-type nibble must be {@link PduType#ABORT}. */
  public static AbortApdu decode(final DecodeBuffer buffer) {
    final int firstOctet = buffer.readUnsignedByte();
    // Only the high nibble is checked, and a mismatch fails before any further octet is read.
    if (PduType.fromCode(firstOctet >> 4) != PduType.ABORT) {
      throw new BacnetParseException("Not an Abort-PDU: first octet " + firstOctet);
    }
    final boolean sentByServer = (firstOctet & SERVER_BIT) != 0;
    final int invokeId = buffer.readUnsignedByte();
    // The reason is a single octet, read after the invoke ID.
    final AbortReason reason = AbortReason.valueOf(buffer.readUnsignedByte());
    return new AbortApdu(invokeId, sentByServer, reason);
  }
}
