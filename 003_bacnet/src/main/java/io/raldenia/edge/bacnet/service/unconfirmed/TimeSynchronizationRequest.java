package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.DateTime;

/**
 * Unconfirmed-Time-Synchronization-Request.
 */
public record TimeSynchronizationRequest(DateTime dateTime) implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public TimeSynchronizationRequest {
    // Refused early because encode calls dateTime.encode without a check.
    if (dateTime == null) {
      throw new IllegalArgumentException("TimeSynchronizationRequest dateTime cannot be null");
    }
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // The body is just the date-time, written with no surrounding tag.
    dateTime.encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static TimeSynchronizationRequest decode(final DecodeBuffer buffer) {
    return new TimeSynchronizationRequest(DateTime.decode(buffer));
  }
}
