/*
 * In-process Network that delivers NPDUs between instances in the same JVM. Each instance adds
 * itself to a shared static map keyed by its address on start and removes itself on stop. sendNpdu
 * either looks up one destination in that map or, for a broadcast, fans out to every registered
 * instance on the sender's network number. Each copy is delivered as a separate task on a shared
 * virtual-thread executor, so delivery is asynchronous and unordered, and drops and duplicates are
 * applied per copy.
 */
package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.type.constructed.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/**
 * In-memory {@link Network} for tests — routes NPDUs through a static registry
 * so instances in the same JVM can talk to each other without touching
 * real sockets. Not suitable for production (no connection management, no
 * ordering guarantees, no backpressure). Supports simulated drops and duplicates.
 */
public final class TestNetwork implements Network {

    /**
     * Unicast lookups match on the whole Address, so a send to an address with no started instance
     * is silently discarded.
     */
    private static final Map<Address, TestNetwork> REGISTRY = new ConcurrentHashMap<>();
    private static final ExecutorService DISPATCHER = Executors.newVirtualThreadPerTaskExecutor();

    private final Address localAddress;
    private volatile ApduListener apduListener;
    private volatile NetworkListener networkListener;

    /**
     * Compared against a random value in [0, 1): 0 drops nothing, 1.0 or more drops every copy,
     * and 0.25 drops about a quarter of them.
     */
    private volatile double dropRate;
    /**
     * Negative values count as zero; for example, 2 gives up to three deliveries, and each one is
     * dropped or kept independently.
     */
    private volatile int extraDuplicates;

    public TestNetwork(Address localAddress) {
        this.localAddress = localAddress;
    }

    public void setDropRate(double dropRate) {
        this.dropRate = dropRate;
    }

    public void setExtraDuplicates(int extraDuplicates) {
        this.extraDuplicates = extraDuplicates;
    }

    @Override
    public Address localAddress() {
        return localAddress;
    }

    @Override
    public boolean supportsNpduRouting() {
        return true;
    }

    @Override
    public void start() {
        REGISTRY.put(localAddress, this);
    }

    @Override
    public void stop() {
        // The two-argument remove only drops the mapping while it still points at this instance,
        // so stopping a stale instance leaves a newer one with the same address registered.
        REGISTRY.remove(localAddress, this);
    }

    @Override
    public void setApduListener(ApduListener listener) {
        this.apduListener = listener;
    }

    @Override
    public void setNetworkListener(NetworkListener listener) {
        this.networkListener = listener;
    }

    /**
     * APDU-bytes send. Wraps as a local-only NPDU; a registered NetworkListener
     * sees the NPDU directly, and the {@link ApduListener} only fires when no
     * NetworkListener is registered.
     */
    @Override
    public void send(Address destination, byte[] apduBytes) {
        sendNpdu(destination, Npdu.forLocalApdu(apduBytes));
    }

    @Override
    public void sendNpdu(Address destination, Npdu npdu) {
        // A local broadcast is an empty MAC with the sender's own network number; an empty MAC
        // with any other network number falls through to the exact-address lookup.
        if (destination.isGlobalBroadcast() || isLocalBroadcast(destination)) {
            for (TestNetwork target : sameNetworkTargets()) {
                dispatchTo(target, npdu);
            }
            return;
        }
        TestNetwork target = REGISTRY.get(destination);
        if (target == null) {
            return;
        }
        dispatchTo(target, npdu);
    }

    private boolean isLocalBroadcast(Address destination) {
        return destination.macAddress().bytes().length == 0
                && destination.networkNumber() == localAddress.networkNumber();
    }

    private List<TestNetwork> sameNetworkTargets() {
        List<TestNetwork> targets = new ArrayList<>();
        for (TestNetwork target : REGISTRY.values()) {
            // Includes the sender itself when it is started, so broadcasts loop back to it.
            if (target.localAddress.networkNumber() == localAddress.networkNumber()) {
                targets.add(target);
            }
        }
        return targets;
    }

    private void dispatchTo(TestNetwork target, Npdu npdu) {
        int deliveryCount = 1 + Math.max(0, extraDuplicates);
        for (int i = 0; i < deliveryCount; i++) {
            if (ThreadLocalRandom.current().nextDouble() < dropRate) {
                continue;
            }
            // The target's listeners are read when the task runs.
            final Npdu copy = npdu;
            DISPATCHER.submit(() -> {
                NetworkListener currentListener = target.networkListener;
                if (currentListener != null) {
                    // The sender's local address is reported as the source.
                    currentListener.onNpduReceived(target, localAddress, copy);
                    return;
                }
                ApduListener legacyListener = target.apduListener;
                // The APDU listener only receives application messages with no destination
                // network; network-layer and routed NPDUs are dropped for it.
                if (legacyListener != null && !npdu.networkLayerMessage() && npdu.destinationNetwork().isEmpty()) {
                    legacyListener.onApduReceived(localAddress, npdu.payload());
                }
            });
        }
    }

}
