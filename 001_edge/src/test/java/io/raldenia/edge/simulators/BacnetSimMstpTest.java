/*
 * Runs BacnetSim MS/TP stations and LocalDevice clients on one in-process SharedSerialBus over a
 * SilentWire, so every frame a station writes reaches the other stations through the bus. Each
 * test builds its stations with the station helpers, which use MAX_MANAGER and network 2 unless
 * given another number. It then starts them, polls until the token or a discovery result shows up,
 * and asserts. readAi1 reads analog-input 1's present value through a confirmed ReadProperty and
 * decodes the Real from the complex ack. The polling loops have no deadline of their own; the
 * class-wide 30-second timeout bounds them, and each finally block closes the bus last.
 */
package io.raldenia.edge.simulators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyAck;
import io.raldenia.edge.bacnet.service.confirmed.ReadPropertyRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoIsRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.transport.TestNetwork;
import io.raldenia.edge.bacnet.transport.mstp.MstpFrame;
import io.raldenia.edge.bacnet.transport.mstp.MstpFrameDecoder;
import io.raldenia.edge.bacnet.transport.mstp.MstpFrameType;
import io.raldenia.edge.bacnet.transport.mstp.MstpNetwork;
import io.raldenia.edge.bacnet.transport.mstp.SerialPort;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.util.Encodings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** BacnetSim mstp stations and an MS/TP client on one in-process bus: token passing, discovery, ReadProperty. */
@Timeout(30)
class BacnetSimMstpTest {

    /**
     * Network number the trunk stations are built with by default, and the number the router in
     * the third test gives the trunk, so it is also the key looked up in the client's routing
     * table.
     */
    private static final int NETWORK = 2;
    /** Stations 1..3 with max-manager 3 leave no gap to poll, so the ring forms quickly. */
    private static final int MAX_MANAGER = 3;

    @Test
    void clientOnTheTrunkDiscoversTheStationsAndReadsAi() throws Exception {
        var bus = new SharedSerialBus(new SilentWire());
        var points = new SimPoints();
        var sims = new ArrayList<BacnetSim.SimDevice>();
        // The client is station 3 on the same trunk as sims 1 and 2, which completes the 1..3 ring
        // that MAX_MANAGER describes.
        var clientNetwork = station(bus, 3);
        var client = LocalDevice.builder().addTransport(clientNetwork).build();
        // Keyed by device instance, so a repeated I-Am from the same station overwrites its entry
        // instead of counting twice; the handler may run on another thread than the loop that
        // reads the size.
        Map<Integer, Address> found = new ConcurrentHashMap<>();
        client.registerUnconfirmedServiceHandler(UnconfirmedServiceChoice.I_AM.number(), (source, params) ->
                found.put(IAmRequest.decode(DecodeBuffer.wrap(params)).deviceIdentifier().instanceNumber(), source));
        try {
            for (int station : new int[] {1, 2}) {
                // Station 1 becomes device 77001 and station 2 becomes device 77002. The "1:" and
                // "2:" prefixes keep each sim's points apart in the shared SimPoints, so "2:ai:1"
                // is station 2's analog input 1.
                sims.add(BacnetSim.startDevice(station(bus, station), 77000 + station, "sim-mstp-" + station, 260,
                        points, station + ":"));
            }
            client.start();
            // The Who-Is goes out only after the client has held the token once, so the ring that
            // includes it has formed.
            while (!clientNetwork.hasReceivedToken()) {
                Thread.sleep(20);
            }
            client.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WHO_IS.number(),
                    Encodings.encode(WhoIsRequest.UNRESTRICTED));
            // Both I-Ams travel only on their station's token, so each station must hold it in turn.
            while (found.size() < 2) {
                Thread.sleep(20);
            }
            // containsAll checks the instance numbers themselves; the loop above only guarantees
            // that at least two entries arrived.
            assertTrue(found.keySet().containsAll(List.of(77001, 77002)));

            // The cast selects the Object overload of assertEquals, so the float read over the
            // wire must equal the value stored in the sim's points exactly.
            assertEquals((Float) points.get("2:ai:1"), readAi1(client, found.get(77002)));
        } finally {
            client.stop();
            // Sims close after the client has stopped, and the bus closes last because every
            // station writes to it.
            sims.forEach(BacnetSim.SimDevice::close);
            bus.close();
        }
    }

    /** Three managers started together: no station hands the token straight back to the one it came from. */
    @Test
    void aStationWithNoKnownSuccessorPollsForOneInsteadOfReturningTheToken() throws Exception {
        var bus = new SharedSerialBus(new SilentWire());
        // A passive listener on the bus: the test only reads from it, collecting every frame the
        // three stations write.
        var spy = bus.attach("spy");
        spy.open();
        var stations = new ArrayList<LocalDevice>();
        for (int station = 1; station <= 3; station++) {
            // Three plain managers with no sims; at start none of them knows a successor.
            stations.add(LocalDevice.builder().addTransport(station(bus, station)).build());
        }
        try {
            stations.forEach(LocalDevice::start);
            var decoder = new MstpFrameDecoder();
            var buffer = new byte[256];
            var tokens = new ArrayList<MstpFrame>();
            // Bytes arrive in arbitrary chunks, so they are fed one at a time and a frame may span
            // several reads; feed yields a frame only once it is complete.
            while (tokens.size() < 12) {
                int n = spy.read(buffer, 0, buffer.length);
                for (int i = 0; i < n; i++) {
                    // frameType is optional, and orElse(null) drops both non-token frames and
                    // frames whose type is not recognised.
                    decoder.feed(buffer[i]).filter(f -> f.frameType().orElse(null) == MstpFrameType.TOKEN)
                            .ifPresent(tokens::add);
                }
                Thread.sleep(1);
            }
            // Token i must not go to the station that sent token i-1. For example, 1→2, 2→3, 3→1
            // passes, while 1→2 followed by 2→1 fails at that second token.
            for (int i = 1; i < tokens.size(); i++) {
                assertTrue(tokens.get(i).destinationAddress() != tokens.get(i - 1).sourceAddress(),
                        "token " + i + " went back to station " + tokens.get(i - 1).sourceAddress());
            }
        } finally {
            stations.forEach(LocalDevice::stop);
            bus.close();
        }
    }

    /**
     * As with TriTransportGatewayExample: the router numbers the trunk 2, the sim keeps its default 2001. A client on
     * network 1 finds the sim with a Who-Is to network 2 and reads it at the router's numbering, 2:01.
     */
    @Test
    void clientBehindARouterDiscoversAndReadsAStationThatKnowsItsNetworkByAnotherNumber() throws Exception {
        var bus = new SharedSerialBus(new SilentWire());
        var points = new SimPoints();
        // The router's trunk port is station 3 on network 2. The sim below is station 1 but is
        // built with network 2001.
        var routerTrunk = station(bus, 3, NETWORK);
        // The router's first port and the client both use network 1, with MACs 9 and 2
        // respectively.
        var router = LocalDevice.builder().addTransport(new TestNetwork(new Address(1, new OctetString(new byte[] {9}))))
                .addTransport(routerTrunk).build();
        var client = LocalDevice.builder().addTransport(new TestNetwork(new Address(1, new OctetString(new byte[] {2}))))
                .build();
        // Completes with the first I-Am's instance number; any later I-Ams leave it unchanged.
        var found = new CompletableFuture<Integer>();
        client.registerUnconfirmedServiceHandler(UnconfirmedServiceChoice.I_AM.number(), (source, params) ->
                found.complete(IAmRequest.decode(DecodeBuffer.wrap(params)).deviceIdentifier().instanceNumber()));
        var sim = BacnetSim.startDevice(station(bus, 1, 2001), 77001, "sim-mstp-1", 260, points, "1:");
        try {
            client.start();
            router.start();
            // Waits until the router has held the trunk token and the client has learned a route
            // to network 2; without that route the Who-Is to network 2 has nowhere to go.
            while (!routerTrunk.hasReceivedToken() || client.routingTable().lookup(NETWORK).isEmpty()) {
                Thread.sleep(20);
            }
            // An address with network 2 and an empty MAC is a broadcast on that remote network, so
            // the router forwards the Who-Is onto the trunk.
            client.sendUnconfirmedRequest(new Address(NETWORK, new OctetString(new byte[0])),
                    UnconfirmedServiceChoice.WHO_IS.number(), Encodings.encode(WhoIsRequest.UNRESTRICTED));
            assertEquals(77001, found.get(10, TimeUnit.SECONDS));

            // Reads at network 2, MAC 1, which is the router's numbering for the sim, even though
            // the sim itself was built with network 2001.
            assertEquals((Float) points.get("1:ai:1"),
                    readAi1(client, new Address(NETWORK, new OctetString(new byte[] {1}))));
        } finally {
            client.stop();
            router.stop();
            sim.close();
            bus.close();
        }
    }

    /**
     * Blocks up to 10 seconds for the reply. assertInstanceOf fails the test on any other APDU,
     * such as an error, and returns the ack already cast.
     */
    private static float readAi1(final LocalDevice client, final Address at) throws Exception {
        var ai1 = new ObjectIdentifier(ObjectType.ANALOG_INPUT.number(), 1);
        var read = client.sendConfirmedRequest(at, ConfirmedServiceChoice.READ_PROPERTY.number(),
                Encodings.encode(new ReadPropertyRequest(ai1, PropertyIdentifier.PRESENT_VALUE)))
                .get(10, TimeUnit.SECONDS);
        var ack = ReadPropertyAck.decode(DecodeBuffer.wrap(assertInstanceOf(ComplexAckApdu.class, read)
                .serviceParameters()));
        return Real.decode(DecodeBuffer.wrap(ack.propertyValue())).value();
    }

    private static MstpNetwork station(final SharedSerialBus bus, final int station) {
        return station(bus, station, NETWORK);
    }

    /**
     * Each station gets its own bus attachment named after its station number, and every station
     * shares the same MAX_MANAGER.
     */
    private static MstpNetwork station(final SharedSerialBus bus, final int station, final int network) {
        return MstpNetwork.builder().station(station).networkNumber(network).maxManager(MAX_MANAGER)
                .serialPort(bus.attach("station-" + station)).build();
    }

    /** A wire with nothing else on it: the stations hear each other through the bus alone. */
    private static final class SilentWire implements SerialPort {
        /**
         * Volatile because open and close may be called on a different thread from isOpen.
         */
        private volatile boolean open;

        @Override
        public String portName() {
            return "silent";
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public int available() {
            // Nothing ever arrives on this wire, so reads return zero and writes are discarded;
            // all traffic between stations goes through the bus.
            return 0;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) {
            return 0;
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) {
        }

        @Override
        public void flush() {
        }
    }
}
