package io.raldenia.edge.bacnet.examples;

import io.raldenia.edge.bacnet.obj.AnalogValueObject;
import io.raldenia.edge.bacnet.obj.BacnetDeviceApplication;
import io.raldenia.edge.bacnet.obj.BinaryValueObject;
import io.raldenia.edge.bacnet.obj.DeviceObject;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.transport.ip.IpNetwork;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable example that hosts a small BACnet/IP device on the local network so
 * a companion {@link ExampleDiscoveryClient} can discover and read it. The
 * device exposes one Analog Value (outside-air-temperature) and one Binary
 * Value (fan-enable) on UDP/47808 of all the host's interfaces.
 */
public final class ExampleServerDevice {

    private static final Logger log = LoggerFactory.getLogger(ExampleServerDevice.class);

    /**
     * The BACnet device instance must be unique among devices on the network.
     */
    private static final int DEVICE_INSTANCE = 555_001;
    private static final int VENDOR_IDENTIFIER = 260;
    private static final int BACNET_IP_PORT = 47808;

    private ExampleServerDevice() {}

    /**
     * Constructs the device fixtures, binds UDP/47808, and runs until the JVM
     * is shut down (Ctrl-C).
     *
     * @param args ignored.
     * @throws UnknownHostException if the host's local address cannot be
     *         resolved.
     * @throws InterruptedException if the main thread is interrupted while
     *         waiting on the shutdown latch.
     */
    public static void main(final String[] args) throws UnknownHostException, InterruptedException {
        // 1) Build the object model this example device exposes.
        final DeviceObject deviceObject = new DeviceObject(
                DEVICE_INSTANCE, "raldenia-edge-bacnet Example Server", VENDOR_IDENTIFIER, "Example Vendor", "raldenia-edge-bacnet");
        // Object identifiers combine type and instance, so the analog and binary values can both
        // use instance 1.
        deviceObject.addObject(new AnalogValueObject(
                1, "Outside Air Temperature", 68.5f, EngineeringUnits.DEGREES_FAHRENHEIT));
        deviceObject.addObject(new BinaryValueObject(1, "Fan Enable", BinaryPv.INACTIVE));

        // 2) Bind UDP/47808 on all interfaces: a socket bound to one address never hears the
        //    broadcast Who-Is.
        final InetAddress bindAddress = InetAddress.getByName("0.0.0.0");
        final IpNetwork network = IpNetwork.builder()
                .bindAddress(bindAddress)
                .port(BACNET_IP_PORT)
                .build();
        final LocalDevice localDevice =
                LocalDevice.builder().addTransport(network).build();
        // The instance is not kept, so anything it sets up happens in its constructor, before
        // start.
        new BacnetDeviceApplication(localDevice, deviceObject);
        localDevice.start();

        log.info(
                "Example server device {} started on {}:{}. Objects: {}. Press Ctrl-C to stop.",
                deviceObject.objectIdentifier(),
                bindAddress,
                BACNET_IP_PORT,
                deviceObject.objects());

        // 3) Block until shutdown so the UDP socket stays open. A shutdown hook
        //    stops the device and releases the latch.
        final CountDownLatch runUntilInterrupted = new CountDownLatch(1);
        // The hook stops the device before releasing the latch.
        Runtime.getRuntime()
                .addShutdownHook(Thread.ofPlatform().unstarted(() -> {
                    localDevice.stop();
                    runUntilInterrupted.countDown();
                }));
        // Blocks main until the hook runs. Without it, main would return right after start.
        runUntilInterrupted.await();
    }
}
