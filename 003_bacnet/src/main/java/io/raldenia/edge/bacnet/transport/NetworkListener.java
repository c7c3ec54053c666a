package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.type.constructed.Address;

/**
 * Listener that receives full BACnet messages (NPDU header + APDU payload) from
 * a {@link Network}.
 *
 * <p>Callers should use this listener interface in preference to
 * {@link ApduListener}, and should act on NPDU network-layer messages when
 * appropriate.
 */
@FunctionalInterface
public interface NetworkListener {

    /**
     * Deliver a received BACnet message to this listener.
     *
     * @param network the {@link Network} that received the message
     * @param source  the BACnet source address assigned by the transport
     * @param npdu    the decoded NPDU; NLM vs APDU is determined via
     *                {@link Npdu#networkLayerMessage()}, and the body via
     *                {@link Npdu#payload()}
     */
    void onNpduReceived(Network network, Address source, Npdu npdu);

    /**
     * Deliver a received BACnet message with explicit broadcast information.
     *
     * <p>{@code broadcast} carries the transport's "this came to me as a BACnet
     * broadcast" signal, which the NPDU body itself does not indicate.
     *
     * <p>The default implementation ignores the flag and forwards to the
     * 3-arg overload. Implementations that route messages should override this
     * overload and thread the flag through.
     *
     * @param network   the receiving Network
     * @param source    the BACnet source address assigned by the transport
     * @param npdu      the decoded NPDU
     * @param broadcast {@code true} if the message arrived as a BACnet
     *                  broadcast, {@code false} for unicast
     */
    default void onNpduReceived(Network network, Address source, Npdu npdu, boolean broadcast) {
        // Drops the flag. AbstractNioDatagramNetwork calls this 4-arg form, while TestNetwork
        // calls the 3-arg form directly. Overriding only this overload therefore misses
        // TestNetwork deliveries, and overriding only the 3-arg one loses the flag.
        onNpduReceived(network, source, npdu);
    }

}
