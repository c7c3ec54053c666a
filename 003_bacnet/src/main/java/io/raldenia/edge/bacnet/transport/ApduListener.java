package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.type.constructed.Address;

/**
 * Receives a decoded APDU and the originating BACnet address.
 */
@FunctionalInterface
public interface ApduListener {

    /**
     * Called on the transport's delivery thread; apdu is the NPDU payload only.
     */
    void onApduReceived(Address source, byte[] apdu);

}
