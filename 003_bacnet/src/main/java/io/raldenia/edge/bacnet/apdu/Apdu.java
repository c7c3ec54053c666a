package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * A BACnet application protocol data unit: the encapsulated payload of an
 * NPDU. The first octet identifies the PDU type; {@link ApduCodec#decode}
 * dispatches on it to the concrete subtype.
 *
 * <p>Subtypes holding a byte-array field clone it on construction and on
 * access, and compare it by content in {@code equals}/{@code hashCode}.
 */
public sealed interface Apdu extends Encodable
    permits
    ConfirmedRequestApdu,
    UnconfirmedRequestApdu,
    SimpleAckApdu,
    ComplexAckApdu,
    SegmentAckApdu,
    ErrorApdu,
    RejectApdu,
    AbortApdu {

  /** The PDU type of this APDU. */
  PduType pduType();

  /**
   * Each implementation writes the complete APDU, first type octet included; ApduCodec.encode only
   * delegates and adds no header of its own.
   */
  @Override
  void encode(EncodeBuffer buffer);
}
