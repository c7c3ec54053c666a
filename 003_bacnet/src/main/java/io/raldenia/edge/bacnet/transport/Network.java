package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.type.constructed.Address;

/**
 * An established transport capable of carrying BACnet APDUs to and from a peer.
 *
 * <p>Listeners are BACnet-id-agnostic; the {@link Address} carries any {@code DeviceId}
 * association the caller chooses to layer above.
 */
public interface Network {

    /**
     * The local address for this transport endpoint.
     */
    Address localAddress();

    /** Open the transport. */
    void start();

    /** Close the transport and release its resources. */
    void stop();

    /** Set the listener for received APDUs. Replaces any prior listener. */
    void setApduListener(ApduListener listener);

    /**
     * Send a single encoded APDU to the destination.
     *
     * <p>This is the no-NPDU-options convenience path. Callers routing messages
     * across BACnet networks should use {@link #sendNpdu(Address, Npdu)} instead.
     *
     * @param destination the BACnet address of the responding device, or the
     *                    broadcast address for BACnet broadcast delivery
     * @param apduBytes   encoded APDU
     */
    void send(Address destination, byte[] apduBytes);

    /**
     * Set the listener for full BACnet messages (NPDU + APDU). Default no-op for
     * transports that don't carry network-layer / routing information.
     *
     * @param listener the listener to dispatch full messages to
     */
    default void setNetworkListener(NetworkListener listener) {
        // default: no-op — caller falls back to setApduListener
    }

    /**
     * Send a fully-formed BACnet message (NPDU wrapper + APDU payload).
     *
     * <p>Default implementation throws {@link UnsupportedOperationException} —
     * callers needing routing fields must check {@link #supportsNpduRouting()}
     * first or use the {@link #send(Address, byte[])} path.
     *
     * @param destination the BACnet address of the responding device, or the
     *                    broadcast address for BACnet broadcast delivery
     * @param npdu        the full NPDU to send (including any APDU payload)
     */
    default void sendNpdu(Address destination, Npdu npdu) {
        // Implementations that report supportsNpduRouting() as true must override this, or callers
        // that check the flag still end up here.
        throw new UnsupportedOperationException(
                "This Network implementation does not support NPDU routing");
    }

    /**
     * Whether this Network implementation supports {@link #sendNpdu(Address, Npdu)}
     * and full NPDU delivery via {@link #setNetworkListener(NetworkListener)}.
     *
     * <p>Default {@code false}.
     */
    default boolean supportsNpduRouting() {
        // false keeps callers on send(Address, byte[]) and setApduListener. Override it together
        // with sendNpdu and setNetworkListener.
        return false;
    }

    /**
     * Whether {@code source} matches this transport's local endpoint, by comparing
     * MAC addresses. Transports that can do better may override this method.
     */
    default boolean isSelfSource(Address source) {
        // Compare just the MAC portion; the network number is not considered.
        return source.macAddress().equals(localAddress().macAddress());
    }

}
