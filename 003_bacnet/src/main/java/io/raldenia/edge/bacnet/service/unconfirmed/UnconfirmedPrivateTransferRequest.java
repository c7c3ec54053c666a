/*
 * Encodes and decodes an unconfirmed private-transfer request made of a vendor number, a service
 * number and optional opaque parameters, each under its own context tag 0, 1 or 2. encode writes
 * the two numbers and adds the parameter block only when it is present. decode reads the two
 * numbers as required fields and then peeks at the next tag to decide whether a parameter block
 * follows.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.EncodedValue;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Unconfirmed-Private-Transfer-Request.
 */
public record UnconfirmedPrivateTransferRequest(
    UnsignedInteger vendorId,
    UnsignedInteger serviceNumber,
    Optional<EncodedValue> serviceParameters) implements Encodable {
  /**
   * Context tag numbers shared by encode and decode; changing one changes the wire format for
   * both.
   */
  private static final int VENDOR_ID_TAG = 0;
  private static final int SERVICE_NUMBER_TAG = 1;
  private static final int SERVICE_PARAMETERS_TAG = 2;

  /**
   * Creates a BACnet unconfirmed request.
   */
  public UnconfirmedPrivateTransferRequest {
    if (vendorId == null) {
      throw new IllegalArgumentException("UnconfirmedPrivateTransferRequest vendorId cannot be null");
    }
    if (serviceNumber == null) {
      throw new IllegalArgumentException("UnconfirmedPrivateTransferRequest serviceNumber cannot be null");
    }
    if (serviceParameters == null) {
      throw new IllegalArgumentException(
          "UnconfirmedPrivateTransferRequest serviceParameters cannot be null (use Optional.empty())");
    }
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    vendorId.encode(buffer, VENDOR_ID_TAG);
    serviceNumber.encode(buffer, SERVICE_NUMBER_TAG);
    // When serviceParameters is empty nothing is written, so the request ends after tag 1.
    serviceParameters.ifPresent(params -> params.encode(buffer, SERVICE_PARAMETERS_TAG));
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static UnconfirmedPrivateTransferRequest decode(final DecodeBuffer buffer) {
    var vendorId = UnsignedInteger.decode(buffer, VENDOR_ID_TAG);
    var serviceNumber = UnsignedInteger.decode(buffer, SERVICE_NUMBER_TAG);
    Optional<EncodedValue> serviceParameters = Optional.empty();
    // The parameter block is read only if bytes remain and the next tag is context-specific with
    // number 2. For example, a buffer that ends right after the service number, or one whose next
    // tag is application-tagged, yields Optional.empty() and leaves the buffer positioned at that
    // tag.
    if (buffer.hasRemaining()
        && buffer.peekTag().isContextSpecific()
        && buffer.peekTag().number() == SERVICE_PARAMETERS_TAG) {
      serviceParameters = Optional.of(EncodedValue.decode(buffer, SERVICE_PARAMETERS_TAG));
    }
    return new UnconfirmedPrivateTransferRequest(vendorId, serviceNumber, serviceParameters);
  }
}
