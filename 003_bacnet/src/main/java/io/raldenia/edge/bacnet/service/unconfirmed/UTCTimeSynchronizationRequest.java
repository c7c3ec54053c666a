package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.DateTime;

/**
 * UTC-Time-Synchronization-Request.
 */
public record UTCTimeSynchronizationRequest(DateTime dateTime) implements Encodable {
  /**
   * Creates a BACnet unconfirmed request.
   */
  public UTCTimeSynchronizationRequest {
    // A null dateTime is refused here so that encode never has to handle it.
    if (dateTime == null) {
      throw new IllegalArgumentException("UTCTimeSynchronizationRequest dateTime cannot be null");
    }
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // The body is identical to TimeSynchronizationRequest. Nothing in this record itself tells the
    // two apart.
    dateTime.encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static UTCTimeSynchronizationRequest decode(final DecodeBuffer buffer) {
    return new UTCTimeSynchronizationRequest(DateTime.decode(buffer));
  }
}
