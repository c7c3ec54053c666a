package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.type.constructed.Address;

/**
 * Receives the raw service-data bytes of an incoming unconfirmed request, along with the source
 * address it came from.
 */
@FunctionalInterface
public interface UnconfirmedServiceHandler {
  /**
   * As a functional interface, a lambda or method reference can serve as the handler.
   */
  void handle(Address source, byte[] serviceData);
}
