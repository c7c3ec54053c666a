/*
 * Discovers a device by broadcasting an unrestricted Who-Is and completing a future with the
 * transport source address of the first I-Am that arrives. It then sends a confirmed ReadProperty
 * for Present_Value of Analog Value instance 1 to that address and decodes the acknowledged value
 * as a REAL. The I-Am handler is registered before the broadcast, so even a very quick reply has a
 * handler to complete the future. Both waits share one five-second bound, and the local device is
 * stopped in a finally block whatever the outcome.
 */
package io.raldenia.edge.bacnet.examples;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyAck;
import io.raldenia.edge.bacnet.service.confirmed.ReadPropertyRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoIsRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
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

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable example that acts as a BACnet client: it broadcasts a Who-Is, waits
 * for the first I-Am response, and then reads an object from the discovered
 * device with ReadProperty. Pair with {@link ExampleServerDevice}, started
 * first on the same LAN segment.
 */
public final class ExampleDiscoveryClient {

    private static final Logger log = LoggerFactory.getLogger(ExampleDiscoveryClient.class);

    /**
     * UDP port for this client's own socket, passed to the IP network builder.
     */
    private static final int BACNET_IP_PORT = 47809;
    /**
     * Bounds two separate waits, the I-Am and the ReadProperty reply, each converted with toMillis
     * to 5000 ms.
     */
    private static final Duration DISCOVERY_TIMEOUT = Duration.ofSeconds(5);

    private ExampleDiscoveryClient() {}

    /**
     * Discovers a BACnet device, reads its outside-air-temperature analog
     * value, and exits.
     *
     * @param args ignored.
     * @throws Exception on bind error or service error.
     */
    public static void main(final String[] args) throws Exception {
        final InetAddress bindAddress = InetAddress.getLocalHost();

        final IpNetwork network = IpNetwork.builder()
                .bindAddress(bindAddress)
                .port(BACNET_IP_PORT)
                .build();

        final LocalDevice localDevice = LocalDevice.builder().addTransport(network).build();

        // Only the first complete call takes effect, so later I-Am replies still get logged but
        // never replace the address that was chosen.
        final CompletableFuture<Address> firstResponder = new CompletableFuture<>();
        localDevice.registerUnconfirmedServiceHandler(UnconfirmedServiceChoice.I_AM.number(), (source, params) -> {
            // The decoded announcement is used only for the log line; the address used for the
            // later read is the source argument, not anything inside params.
            final IAmRequest announcement = IAmRequest.decode(DecodeBuffer.wrap(params));
            log.info("I-Am from {}: device {}, vendor {}", source, announcement.deviceIdentifier(), announcement.vendorId());
            firstResponder.complete(source);
        });

        localDevice.start();
        // The finally block stops the device even when the I-Am wait times out or the read throws,
        // and the exception still leaves main.
        try {
            log.info("Broadcasting Who-Is, waiting up to {} seconds for a response...", DISCOVERY_TIMEOUT.toSeconds());
            localDevice.sendUnconfirmedRequest(
                    Address.GLOBAL_BROADCAST,
                    UnconfirmedServiceChoice.WHO_IS.number(),
                    Encodings.encode(WhoIsRequest.UNRESTRICTED));

            // Throws TimeoutException if no I-Am completes the future within 5000 ms, so the read
            // is skipped.
            final Address responder = firstResponder.get(DISCOVERY_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            readOutsideAirTemperature(localDevice, responder);
        } finally {
            localDevice.stop();
        }
    }

    private static void readOutsideAirTemperature(final LocalDevice localDevice, final Address deviceAddress)
            throws Exception {
        // Instance 1 of ANALOG_VALUE is the outside-air-temperature object that
        // ExampleServerDevice adds.
        final ObjectIdentifier analogValue1 = new ObjectIdentifier(ObjectType.ANALOG_VALUE.number(), 1);
        final ReadPropertyRequest request = new ReadPropertyRequest(analogValue1, PropertyIdentifier.PRESENT_VALUE);

        final Apdu response = localDevice
                .sendConfirmedRequest(
                        deviceAddress,
                        ConfirmedServiceChoice.READ_PROPERTY.number(),
                        Encodings.encode(request))
                .get(DISCOVERY_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);

        // Only a ComplexACK carries the ReadProperty result; any other APDU returned by the future
        // goes to the warning branch and is not decoded.
        if (response instanceof ComplexAckApdu ack) {
            final ReadPropertyAck readAck = ReadPropertyAck.decode(DecodeBuffer.wrap(ack.serviceParameters()));
            // The property value bytes are decoded with Real.decode, so the read succeeds only if
            // the device encodes this value as a REAL.
            final float value = Real.decode(DecodeBuffer.wrap(readAck.propertyValue()))
                    .value();
            log.info("Present_Value of {} on {} = {}", analogValue1, deviceAddress, value);
        } else {
            log.warn(
                    "ReadProperty did not return a ComplexACK (got {}); the discovered device may not have that object",
                    response);
        }
    }
}
