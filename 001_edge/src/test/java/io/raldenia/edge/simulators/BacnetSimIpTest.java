package io.raldenia.edge.simulators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.apdu.SimpleAckApdu;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyAck;
import io.raldenia.edge.bacnet.service.confirmed.ReadPropertyRequest;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertyRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoIsRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.transport.ip.BbmdIpNetwork;
import io.raldenia.edge.bacnet.transport.ip.BdtEntry;
import io.raldenia.edge.bacnet.transport.ip.IpEndpoint;
import io.raldenia.edge.bacnet.transport.ip.IpNetwork;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.util.Encodings;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** BacnetSim ip over UDP loopback: discovery, ReadProperty, WriteProperty, foreign-device registration. */
@Timeout(30)
class BacnetSimIpTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void clientDiscoversTheSimReadsAiAndWritesAv() throws Exception {
        int port = freePort();
        var points = new SimPoints();
        // As BacnetSim ip --broadcast 127.255.255.255: the socket binds the wildcard.
        var simNetwork = IpNetwork.builder().bindAddress(InetAddress.getByName("0.0.0.0")).port(port)
                .broadcastAddress(InetAddress.getByName("127.255.255.255")).build();
        try (var sim = BacnetSim.startDevice(simNetwork, 555010, "sim-ip", 260, points, "")) {
            var client = LocalDevice.builder()
                    .addTransport(withBroadcast("127.255.255.255:" + port,
                            IpNetwork.builder().bindAddress(LOOPBACK).port(0)))
                    .build();
            var iAm = new CompletableFuture<IAmRequest>();
            var responder = new CompletableFuture<Address>();
            client.registerUnconfirmedServiceHandler(UnconfirmedServiceChoice.I_AM.number(), (source, params) -> {
                iAm.complete(IAmRequest.decode(DecodeBuffer.wrap(params)));
                responder.complete(source);
            });
            client.start();
            try {
                client.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WHO_IS.number(),
                        Encodings.encode(WhoIsRequest.UNRESTRICTED));
                assertEquals(555010, iAm.get(5, TimeUnit.SECONDS).deviceIdentifier().instanceNumber());
                var simAddress = responder.get();

                var ai1 = new ObjectIdentifier(ObjectType.ANALOG_INPUT.number(), 1);
                var read = client.sendConfirmedRequest(simAddress, ConfirmedServiceChoice.READ_PROPERTY.number(),
                        Encodings.encode(new ReadPropertyRequest(ai1, PropertyIdentifier.PRESENT_VALUE)))
                        .get(5, TimeUnit.SECONDS);
                var ack = ReadPropertyAck.decode(DecodeBuffer.wrap(assertInstanceOf(ComplexAckApdu.class, read)
                        .serviceParameters()));
                assertEquals((Float) points.get("ai:1"), Real.decode(DecodeBuffer.wrap(ack.propertyValue())).value());

                var av1 = new ObjectIdentifier(ObjectType.ANALOG_VALUE.number(), 1);
                var write = client.sendConfirmedRequest(simAddress, ConfirmedServiceChoice.WRITE_PROPERTY.number(),
                        Encodings.encode(new WritePropertyRequest(av1, PropertyIdentifier.PRESENT_VALUE,
                                new Real(66.5f)))).get(5, TimeUnit.SECONDS);
                assertInstanceOf(SimpleAckApdu.class, write);
                assertEquals(66.5f, points.get("av:1"));
            } finally {
                client.stop();
            }
        }
    }

    @Test
    void foreignDeviceRegistrationIsAcceptedByABbmdAndRenewed() throws Exception {
        var bbmdAddress = new InetSocketAddress(LOOPBACK, freePort());
        var bbmd = new BbmdIpNetwork(bbmdAddress, 0);
        var device = IpNetwork.builder().bindAddress(LOOPBACK).port(freePort()).build();
        bbmd.start();
        device.start();
        try {
            assertTrue(device.registerAsForeignDevice(bbmdAddress, 4)
                    .get(5, TimeUnit.SECONDS));
            assertEquals(1, bbmd.registeredForeignDevices().size());
            // The device renews between 2 s and 4 s (its 1 s tick falls in that window); left
            // unrenewed, the BBMD's 1 s sweep would have dropped the registration by 5 s.
            Thread.sleep(5500);
            assertEquals(1, bbmd.registeredForeignDevices().size());
        } finally {
            device.stop();
            bbmd.stop();
        }
    }

    /** A registered foreign device's Who-Is reaches the BBMD's own device and, re-broadcast, a sim on its subnet. */
    @Test
    void foreignDevicesWhoIsIsAnsweredByTheBbmdsDeviceAndItsSubnet() throws Exception {
        int port = freePort();
        var bbmdAddress = new InetSocketAddress(InetAddress.getByName("127.0.0.2"), port);
        var broadcast = InetAddress.getByName("127.255.255.255");
        var bbmd = new BbmdIpNetwork(bbmdAddress, 0, java.time.Clock.systemUTC(), broadcast);
        var subnetNetwork = IpNetwork.builder().bindAddress(InetAddress.getByName("0.0.0.0")).port(port)
                .broadcastAddress(broadcast).build();
        var foreignNetwork = IpNetwork.builder().bindAddress(LOOPBACK).port(freePort()).build();
        var foreign = LocalDevice.builder().addTransport(foreignNetwork).build();
        Set<Integer> found = ConcurrentHashMap.newKeySet();
        foreign.registerUnconfirmedServiceHandler(UnconfirmedServiceChoice.I_AM.number(), (source, params) ->
                found.add(IAmRequest.decode(DecodeBuffer.wrap(params)).deviceIdentifier().instanceNumber()));
        try (var bbmdDevice = BacnetSim.startDevice(bbmd, 4710, "bbmd-device", 260, new SimPoints(), "");
             var subnetDevice = BacnetSim.startDevice(subnetNetwork, 555010, "sim-ip", 260, new SimPoints(), "")) {
            foreign.start();
            assertTrue(foreignNetwork.registerAsForeignDevice(bbmdAddress, 60).get(5, TimeUnit.SECONDS));
            foreign.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WHO_IS.number(),
                    Encodings.encode(WhoIsRequest.UNRESTRICTED));
            while (found.size() < 2) {
                Thread.sleep(20);
            }
            assertEquals(Set.of(4710, 555010), found);
        } finally {
            foreign.stop();
        }
    }

    /** A foreign device of BBMD B broadcasts a Who-Is; B forwards it to its BDT peer A, which relays it to its own foreign device. */
    @Test
    void peerBbmdsBroadcastIsRelayedToThisBbmdsForeignDevices() throws Exception {
        var addressA = new InetSocketAddress(LOOPBACK, freePort());
        var addressB = new InetSocketAddress(LOOPBACK, freePort());
        var bbmds = List.of(new BbmdIpNetwork(addressA, 0), new BbmdIpNetwork(addressB, 0));
        for (var bbmd : bbmds) {
            for (var peer : List.of(addressA, addressB)) {
                bbmd.addOrUpdateBdtEntry(new BdtEntry(new IpEndpoint((Inet4Address) LOOPBACK, peer.getPort()),
                        new byte[] {-1, -1, -1, -1}));
            }
            bbmd.start();
        }
        var listenerNetwork = IpNetwork.builder().bindAddress(LOOPBACK).port(freePort()).build();
        var senderNetwork = IpNetwork.builder().bindAddress(LOOPBACK).port(freePort()).build();
        var listener = LocalDevice.builder().addTransport(listenerNetwork).build();
        var sender = LocalDevice.builder().addTransport(senderNetwork).build();
        var whoIs = new CompletableFuture<Address>();
        listener.registerUnconfirmedServiceHandler(UnconfirmedServiceChoice.WHO_IS.number(),
                (source, params) -> whoIs.complete(source));
        listener.start();
        sender.start();
        try {
            assertTrue(listenerNetwork.registerAsForeignDevice(addressA, 60).get(5, TimeUnit.SECONDS));
            assertTrue(senderNetwork.registerAsForeignDevice(addressB, 60).get(5, TimeUnit.SECONDS));
            sender.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WHO_IS.number(),
                    Encodings.encode(WhoIsRequest.UNRESTRICTED));
            whoIs.get(5, TimeUnit.SECONDS);
        } finally {
            sender.stop();
            listener.stop();
            bbmds.forEach(BbmdIpNetwork::stop);
        }
    }

    @Test
    void foreignDeviceRegistrationWithANonBbmdIsRefused() throws Exception {
        var otherAddress = new InetSocketAddress(LOOPBACK, freePort());
        var other = IpNetwork.builder().bindAddress(LOOPBACK).port(otherAddress.getPort()).build();
        var device = IpNetwork.builder().bindAddress(LOOPBACK).port(freePort()).build();
        other.start();
        device.start();
        try {
            assertFalse(device.registerAsForeignDevice(otherAddress, 60).get(5, TimeUnit.SECONDS));
        } finally {
            device.stop();
            other.stop();
        }
    }

    private static IpNetwork withBroadcast(final String setting, final IpNetwork.Builder builder) {
        var previous = System.setProperty(IpNetwork.BROADCAST_PROPERTY, setting);
        try {
            return builder.build();
        } finally {
            if (previous == null) {
                System.clearProperty(IpNetwork.BROADCAST_PROPERTY);
            } else {
                System.setProperty(IpNetwork.BROADCAST_PROPERTY, previous);
            }
        }
    }

    private static int freePort() throws Exception {
        try (var socket = new DatagramSocket(0, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }
}
