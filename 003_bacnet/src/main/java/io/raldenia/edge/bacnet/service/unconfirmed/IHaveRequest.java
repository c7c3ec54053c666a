package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

/**
 * Unconfirmed-I-Have-Request.
 *
 * <p>Returned in response to Who-Has to indicate an object was located.
 */
public record IHaveRequest(
    ObjectIdentifier deviceIdentifier,
    ObjectIdentifier objectIdentifier,
    String objectName) implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public IHaveRequest(
      ObjectIdentifier deviceIdentifier, ObjectIdentifier objectIdentifier, String objectName) {
    // All three fields are required because encode dereferences each one. An empty objectName is
    // still accepted.
    if (deviceIdentifier == null || objectIdentifier == null || objectName == null) {
      throw new IllegalArgumentException("IHaveRequest fields cannot be null");
    }
    this.deviceIdentifier = deviceIdentifier;
    this.objectIdentifier = objectIdentifier;
    this.objectName = objectName;
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // The order must match decode: device, then object, then name.
    deviceIdentifier.encode(buffer);
    objectIdentifier.encode(buffer);
    new CharacterString(objectName).encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static IHaveRequest decode(final DecodeBuffer buffer) {
    var deviceIdentifier = ObjectIdentifier.decode(buffer);
    var objectIdentifier = ObjectIdentifier.decode(buffer);
    // Only the plain string is kept. Encode rebuilds a CharacterString from it.
    var objectName = CharacterString.decode(buffer).value();
    return new IHaveRequest(deviceIdentifier, objectIdentifier, objectName);
  }
}
