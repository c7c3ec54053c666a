/*
 * Builds, encodes and decodes an I-Am announcement that carries a device identifier, the largest
 * APDU the device accepts, its segmentation support and a vendor number. The compact constructor
 * rejects a null identifier or segmentation value. encode writes the four fields back to back, and
 * decode reads them in the same order, so the two methods must change together. A second
 * encode/decode pair wraps the same sequence in opening and closing tags of a caller-chosen
 * number, for use inside a constructed value.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.enumerated.Segmentation;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * Unconfirmed-I-Am-Request.
 *
 * <p>I-Am requests are broadcast in response to Who-Is.
 */
public record IAmRequest(
    ObjectIdentifier deviceIdentifier,
    int maxApduLengthAccepted,
    Segmentation segmentationSupported,
    int vendorId) implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public IAmRequest {
    if (deviceIdentifier == null) {
      throw new IllegalArgumentException("IAmRequest deviceIdentifier cannot be null");
    }
    if (segmentationSupported == null) {
      throw new IllegalArgumentException("IAmRequest segmentationSupported cannot be null");
    }
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // The fields go out without context tags, so a reader can only tell them apart by position;
    // this order must match decode.
    deviceIdentifier.encode(buffer);
    new UnsignedInteger(maxApduLengthAccepted).encode(buffer);
    segmentationSupported.encode(buffer);
    new UnsignedInteger(vendorId).encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static IAmRequest decode(final DecodeBuffer buffer) {
    var deviceIdentifier = ObjectIdentifier.decode(buffer);
    // Each unsigned field is decoded as an UnsignedInteger, and its value is cast to int to fit
    // the record component.
    var maxApduLengthAccepted = (int) UnsignedInteger.decode(buffer).value();
    var segmentationSupported = Segmentation.decode(buffer);
    var vendorId = (int) UnsignedInteger.decode(buffer).value();
    return new IAmRequest(deviceIdentifier, maxApduLengthAccepted, segmentationSupported, vendorId);
  }

  /**
   * Encodes the value with explicit context tags.
   */
  public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
    buffer.writeOpeningTag(contextTagNumber);
    encode(buffer);
    buffer.writeClosingTag(contextTagNumber);
  }

  /**
   * Decodes the value with explicit context tags.
   */
  public static IAmRequest decode(final DecodeBuffer buffer, final int contextTagNumber) {
    // The opening tag must match contextTagNumber before the body is read, and the closing tag
    // must match after it, so a value written by encode(buffer, 4) only decodes with
    // decode(buffer, 4).
    ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
    var value = decode(buffer);
    ConstructedTags.requireClosingTag(buffer, contextTagNumber);
    return value;
  }
}
