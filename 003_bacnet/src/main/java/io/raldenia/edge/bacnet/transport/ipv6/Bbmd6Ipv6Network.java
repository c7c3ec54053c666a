/*
 * Acts as a broadcast management device for BACnet/IPv6 foreign devices. It records registrations
 * in a VMAC-keyed table with expiry times, answers registration and deletion requests with a
 * BVLC-Result, and forwards broadcasts to the registered devices as Forwarded-NPDU. Three paths
 * feed broadcasts into distributeToForeignDevices: the onLocalBroadcast and onRemoteBroadcast
 * overrides, and a Distribute-Broadcast-To-Network request from a registered device. Expired
 * entries are removed lazily, only when a broadcast is distributed.
 */
package io.raldenia.edge.bacnet.transport.ipv6;

import java.net.InetSocketAddress;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A minimal BACnet Broadcast Management Device over {@link Ipv6Network}.
 *
 * <p>It keeps a foreign device table (registered via Register-Foreign-Device) and relays
 * broadcasts to the registered foreign devices as Forwarded-NPDU, never back to the device
 * with the broadcast's source VMAC.
 */
public final class Bbmd6Ipv6Network extends Ipv6Network
{
    /**
     * Maps each foreign device's VMAC to the endpoint it registered from and its expiry instant. A
     * later registration with the same VMAC replaces the entry.
     */
    private final Map<Vmac, ForeignDeviceEntry> foreignDeviceTable = new ConcurrentHashMap<>();
    /**
     * Every expiry instant is computed from and compared against this clock.
     */
    private final Clock clock;

    public Bbmd6Ipv6Network(final InetSocketAddress bindAddress,
                            final int networkNumber,
                            final Vmac localVmac,
                            final Map<Vmac, InetSocketAddress> peers,
                            final Clock clock)
    {
        super(bindAddress, networkNumber, localVmac, peers);
        this.clock = clock;
    }

    /**
     * The virtual MACs of the currently registered foreign devices.
     */
    public List<Vmac> registeredForeignDevices()
    {
        // Hides expired entries without removing them, so an expired device vanishes from this
        // list but stays in the table until the next distribution purges it. Example: registered
        // at T with TTL 60, it is listed up to but not at T+60.
        return foreignDeviceTable.entrySet().stream()
                .filter(e -> e.getValue().expiresAt().isAfter(Instant.now(clock)))
                .map(Map.Entry::getKey)
                .toList();
    }

    @Override
    protected void handleOtherMessage(final InetSocketAddress from, final Bvlc6Message message)
    {
        // Registration, deletion, distribution requests and results are handled here. Every other
        // message kind goes to the superclass handler.
        switch (message)
        {
            case Bvlc6Message.RegisterForeignDevice m ->
            {
                // Expiry is now plus the requested TTL, for example T plus 300 seconds for TTL
                // 300. Re-registering overwrites the endpoint and restarts the timer. A TTL of 0
                // stores an entry that is already expired.
                foreignDeviceTable.put(m.sourceVmac(),
                        new ForeignDeviceEntry(from,
                                Instant.now(clock).plusSeconds(m.timeToLiveSeconds())));
                // The sending endpoint gets an acknowledgement with result code 0.
                sendRawDatagram(from, Bvlc6Codec.encode(
                        new Bvlc6Message.BvlcResult(localVmac(), 0)));
                log.debug("Registered foreign device {} at {} for {}s", m.sourceVmac(), from,
                        m.timeToLiveSeconds());
            }
            case Bvlc6Message.DeleteForeignDeviceTableEntry m ->
            {
                // the message names the FD endpoint, not the entry's VMAC -- so match by endpoint.
                foreignDeviceTable.values()
                        .removeIf(e -> e.address().equals(m.fdAddress()));
                // The sender gets code 0 whether or not any entry matched. If several VMACs
                // registered from the same endpoint, all of them are removed.
                sendRawDatagram(from, Bvlc6Codec.encode(
                        new Bvlc6Message.BvlcResult(localVmac(), 0)));
            }
            case Bvlc6Message.DistributeBroadcastToNetwork m ->
            {
                // Only a VMAC present in the table may ask for distribution. Any other sender gets
                // a BVLC-Result with code 0x0060, and nothing is delivered or forwarded.
                if (!foreignDeviceTable.containsKey(m.sourceVmac()))
                {
                    sendRawDatagram(from, Bvlc6Codec.encode(
                            new Bvlc6Message.BvlcResult(localVmac(), 0x0060)));
                    return;
                }
                // The NPDU is delivered to this node first, then forwarded to every other
                // registered device; the requester is excluded by its VMAC.
                deliverNpdu(addressForSource(m.sourceVmac()), m.npduBytes());
                distributeToForeignDevices(m.sourceVmac(), m.npduBytes(), from);
            }
            // Results are only logged and change no state.
            case Bvlc6Message.BvlcResult m ->
                    log.debug("Received BVLC-Result 0x{} from {}",
                            Integer.toHexString(m.resultCode()), from);
            default -> super.handleOtherMessage(from, message);
        }
    }

    /**
     * The origin carried is this node's VMAC and bind address.
     */
    @Override
    protected void onLocalBroadcast(final byte[] npduBytes)
    {
        // the foreign devices get the local broadcast as a Forwarded-NPDU.
        distributeToForeignDevices(localVmac(), npduBytes, bindAddress());
    }

    @Override
    protected void onRemoteBroadcast(final InetSocketAddress from,
                                     final Vmac sourceVmac,
                                     final byte[] npduBytes)
    {
        // The sender's VMAC and endpoint are kept as the origin, so a foreign device that sent the
        // broadcast is skipped.
        distributeToForeignDevices(sourceVmac, npduBytes, from);
    }

    private void distributeToForeignDevices(final Vmac sourceVmac,
                                            final byte[] npduBytes,
                                            final InetSocketAddress originalAddress)
    {
        // Purging first means no Forwarded-NPDU goes to an entry whose TTL has run out.
        purgeExpired();
        // Iteration over a ConcurrentHashMap is weakly consistent. Registrations or deletions made
        // meanwhile may or may not be seen, and no ConcurrentModificationException is thrown.
        for (var entry : foreignDeviceTable.entrySet())
        {
            // Skips the device the broadcast came from, so it does not get its own message back.
            if (entry.getKey().equals(sourceVmac))
            {
                continue;
            }
            // Each recipient gets its own encoded datagram, with sourceVmac and originalAddress as
            // the origin rather than this node's.
            sendRawDatagram(entry.getValue().address(), Bvlc6Codec.encode(
                    new Bvlc6Message.ForwardedNpdu(sourceVmac, originalAddress, npduBytes)));
        }
    }

    private void purgeExpired()
    {
        var now = Instant.now(clock);
        // An entry expiring exactly now is removed. This matches the strict isAfter check in
        // registeredForeignDevices.
        foreignDeviceTable.values().removeIf(e -> !e.expiresAt().isAfter(now));
    }

    private record ForeignDeviceEntry(InetSocketAddress address, Instant expiresAt) { }
}
