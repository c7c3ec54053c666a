package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.type.constructed.Address;

import java.util.Optional;

/**
 * Server-side handler for one BACnet confirmed service.
 *
 * <p>Return an {@link Optional#of(Object)} of the encoded response body (empty
 * body for simple success), or {@link Optional#empty()} to suppress the response.
 * Throwing {@link ServiceException} signals a BACnet error for the request.
 */
@FunctionalInterface
public interface ConfirmedServiceHandler {

    /**
     * Handle one service invocation.
     *
     * @param source                originating device address
     * @param serviceRequestPayload the service-specific bytes from the ConfirmedRequest
     * @return response body bytes (empty for simple success), or
     *         {@link Optional#empty()} to suppress the response entirely
     * @throws ServiceException     to translate into a BACnet Error PDU
     */
    Optional<byte[]> handle(Address source, byte[] serviceRequestPayload) throws ServiceException;

}
