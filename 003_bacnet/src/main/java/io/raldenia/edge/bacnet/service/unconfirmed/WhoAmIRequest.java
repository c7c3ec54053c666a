/*
 * Carries a vendor number, a model name and a serial number for a Who-Am-I request. The
 * constructor rejects a null in any field. encode writes the three values one after another
 * without context tags, and decode reads them back in that same order, so the field order is the
 * whole format.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;

/**
 * Unconfirmed-WhoAmI-Request.
 */
public record WhoAmIRequest(
    Unsigned16 vendorId,
    CharacterString modelName,
    CharacterString serialNumber) implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public WhoAmIRequest {
    // All three fields are required; there is no optional form.
    if (vendorId == null) {
      throw new IllegalArgumentException("WhoAmIRequest vendorId cannot be null");
    }
    if (modelName == null) {
      throw new IllegalArgumentException("WhoAmIRequest modelName cannot be null");
    }
    if (serialNumber == null) {
      throw new IllegalArgumentException("WhoAmIRequest serialNumber cannot be null");
    }
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    vendorId.encode(buffer);
    modelName.encode(buffer);
    serialNumber.encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static WhoAmIRequest decode(final DecodeBuffer buffer) {
    // The reading order mirrors encode: vendor number, then model name, then serial number.
    var vendorId = Unsigned16.decode(buffer);
    var modelName = CharacterString.decode(buffer);
    var serialNumber = CharacterString.decode(buffer);
    return new WhoAmIRequest(vendorId, modelName, serialNumber);
  }
}
