package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.event.BacnetAgent;
import io.raldenia.edge.bacnet.event.IAmReceivedEvent;
import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IHaveRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoAmIRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoHasRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoIsRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WriteGroupRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.YouAreRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.util.Encodings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BACnet device discovery — the unconfirmed broadcast senders ({@code Who-Is}, {@code I-Am},
 * {@code I-Have}, {@code Who-Has}, {@code Who-Am-I}, {@code You-Are}, {@code WriteGroup}) and the
 * {@code I-Am} intake that populates the {@link RemoteDeviceCache}.
 */
final class BacnetClientDiscovery {

    private static final Logger log = LoggerFactory.getLogger(BacnetClientDiscovery.class);

    private final LocalDevice localDevice;
    private final RemoteDeviceCache remoteDeviceCache;
    private final BacnetAgent agent;

    /**
     * Creates the discovery facade over the shared local device, the device cache and the agent.
     *
     * @param localDevice      the local BACnet device providing the transport
     * @param remoteDeviceCache the shared remote-device cache
     * @param agent            the agent for publishing {@code I-Am} events
     */
    BacnetClientDiscovery(final LocalDevice localDevice, final RemoteDeviceCache remoteDeviceCache, final BacnetAgent agent) {
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
        this.remoteDeviceCache = Objects.requireNonNull(remoteDeviceCache, "remoteDeviceCache");
        this.agent = Objects.requireNonNull(agent, "agent");
    }

    /**
     * Sends an unrestricted {@code Who-Is} — {@link WhoIsRequest#UNRESTRICTED} — over the
     * broadcast address.
     */
    void whoIs() {
        whoIs(WhoIsRequest.UNRESTRICTED);
    }

    /**
     * Sends a {@code Who-Is} restricted to the device-instance range {@code [lowLimit, highLimit]}.
     *
     * @param lowLimit  the minimum device instance to report
     * @param highLimit the maximum device instance to report
     */
    void whoIs(final int lowLimit, final int highLimit) {
        whoIs(WhoIsRequest.range(lowLimit, highLimit));
    }

    /**
     * Broadcasts {@code request} as an unconfirmed {@code Who-Is}.
     *
     * @param request the {@code Who-Is}
     */
    private void whoIs(final WhoIsRequest request) {
        log.debug("Broadcasting Who-Is: {}", request);
        // Every Who-Is goes to the global broadcast address; both the unrestricted and the ranged
        // form end up here.
        localDevice.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WHO_IS.number(), Encodings.encode(request));
    }

    /**
     * Broadcasts {@code announcement} as an unconfirmed {@code I-Am}, announcing this device.
     *
     * @param announcement the {@code I-Am}
     */
    void iAm(final IAmRequest announcement) {
        Objects.requireNonNull(announcement, "announcement");
        localDevice.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.I_AM.number(), Encodings.encode(announcement));
    }

    /**
     * Broadcasts {@code announcement} as an unconfirmed {@code I-Have}, announcing that this
     * device holds the referenced object.
     *
     * @param announcement the {@code I-Have}
     */
    void iHave(final IHaveRequest announcement) {
        Objects.requireNonNull(announcement, "announcement");
        localDevice.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.I_HAVE.number(), Encodings.encode(announcement));
    }

    /**
     * Broadcasts {@code request} as an unconfirmed {@code Who-Has}, asking which device holds the
     * referenced object.
     *
     * @param request the {@code Who-Has}
     */
    void whoHas(final WhoHasRequest request) {
        Objects.requireNonNull(request, "request");
        localDevice.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WHO_HAS.number(), Encodings.encode(request));
    }

    /**
     * Broadcasts {@code request} as an unconfirmed {@code Who-Am-I}.
     *
     * @param request the {@code Who-Am-I}
     */
    void whoAmI(final WhoAmIRequest request) {
        Objects.requireNonNull(request, "request");
        localDevice.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WHO_AM_I.number(), Encodings.encode(request));
    }

    /**
     * Sends {@code request} as an unconfirmed {@code You-Are} to {@code destination}.
     *
     * @param destination the device being identified
     * @param request     the {@code You-Are}
     */
    void youAre(final Address destination, final YouAreRequest request) {
        // Unlike the broadcasts, You-Are goes to one caller-chosen address, so the destination is
        // checked as well as the request.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(request, "request");
        localDevice.sendUnconfirmedRequest(destination, UnconfirmedServiceChoice.YOU_ARE.number(), Encodings.encode(request));
    }

    /**
     * Broadcasts {@code request} as an unconfirmed {@code WriteGroup}.
     *
     * @param request the {@code WriteGroup}
     */
    void writeGroup(final WriteGroupRequest request) {
        Objects.requireNonNull(request, "request");
        localDevice.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WRITE_GROUP.number(), Encodings.encode(request));
    }

    /**
     * Broadcasts a {@code Who-Is} and returns a future that completes, after {@code listenTime},
     * with the contents of the remote-device cache.
     *
     * <p>The result reflects the cache contents (so previously discovered devices are included),
     * not only those that answered within this period. {@code listenTime} is clamped to a
     * non-negative duration.
     *
     * @param listenTime how long to wait for {@code I-Am} responses
     * @return a future resolving to the cached remote devices at the end of the period
     */
    CompletableFuture<List<RemoteDevice>> discoverDevices(final Duration listenTime) {
        // The Who-Is goes out before the snapshot is scheduled, so I-Am replies that arrive during
        // the wait can reach the cache first.
        whoIs();
        // A negative duration becomes zero. The snapshot is then taken at once and may hold only
        // devices found earlier.
        long delayMillis = Math.max(0L, listenTime.toMillis());
        // delayedExecutor waits without blocking a thread, and the snapshot then runs on the
        // common pool. Copying into a new ArrayList keeps the returned list fixed while the cache
        // goes on changing.
        return CompletableFuture.supplyAsync(
                () -> new ArrayList<RemoteDevice>(remoteDeviceCache.all()),
                CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS));
    }

    /**
     * Decodes an inbound {@code I-Am}, registers the announced device in the cache and publishes
     * an {@code I-Am} event.
     *
     * @param source            the address the announcement came from
     * @param serviceParameters the raw {@code I-Am} parameters
     */
    void handleIAm(final Address source, final byte[] serviceParameters) {
        // A malformed payload throws here, before the cache or the agent is touched.
        IAmRequest request = IAmRequest.decode(DecodeBuffer.wrap(serviceParameters));
        // The device is registered before the event is published, so a listener for
        // IAmReceivedEvent already finds it in the cache. The event carries the RemoteDevice that
        // register returned.
        RemoteDevice device = remoteDeviceCache.register(request, source);
        agent.publish(new IAmReceivedEvent(device));
        log.debug("Discovered remote device {} at {}", device.deviceIdentifier(), device.address());
    }

    /**
     * Closes the remote-device cache.
     */
    void close() {
        // Only the cache is closed here; localDevice and agent are left open.
        remoteDeviceCache.close();
    }
}
