/*
 * Runs the BacnetClient jobs end to end inside one JVM. The BeforeAll setup builds a server
 * LocalDevice at MAC 1 on network 71, serving a simulated device through BacnetDeviceApplication,
 * and a client LocalDevice at MAC 2 on the same network. Every networked test except the router
 * one talks to that one shared server, so values written in one test stay visible in tests that
 * run later: AV1's present value, MSV1's alarm values and the notification class recipients. The
 * router test builds its own three devices and tears them down itself.
 */
package io.raldenia.edge.bacnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.UnconfirmedRequestApdu;
import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.client.BacnetClient;
import io.raldenia.edge.bacnet.client.BacnetValueReader;
import io.raldenia.edge.bacnet.client.CovSubscriptionHandle;
import io.raldenia.edge.bacnet.client.RemoteDeviceCache;
import io.raldenia.edge.bacnet.client.TrendLogReadResult;
import io.raldenia.edge.bacnet.obj.AnalogValueObject;
import io.raldenia.edge.bacnet.obj.BacnetDeviceApplication;
import io.raldenia.edge.bacnet.obj.DeviceObject;
import io.raldenia.edge.bacnet.service.CovNotification;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.service.acknowledgement.AtomicReadFileAck;
import io.raldenia.edge.bacnet.service.confirmed.AcknowledgeAlarmRequest;
import io.raldenia.edge.bacnet.service.confirmed.DeviceCommunicationControlRequest;
import io.raldenia.edge.bacnet.service.confirmed.PropertyReference;
import io.raldenia.edge.bacnet.service.confirmed.ReadAccessSpecification;
import io.raldenia.edge.bacnet.service.confirmed.ReadResult;
import io.raldenia.edge.bacnet.service.confirmed.SubscribeCOVRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IHaveRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoHasRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.YouAreRequest;
import io.raldenia.edge.bacnet.simulation.BacnetDeviceFactory;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.transport.TestNetwork;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.DailySchedule;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.Destination;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.PropertyState;
import io.raldenia.edge.bacnet.type.constructed.Recipient;
import io.raldenia.edge.bacnet.type.constructed.RouterEntry;
import io.raldenia.edge.bacnet.type.constructed.TimeValue;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.EnableDisable;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;
import io.raldenia.edge.bacnet.util.Encodings;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The client jobs: a BacnetClient on one LocalDevice against a BacnetDeviceApplication serving the
 * simulated VAV device on another, both on in-process TestNetworks.
 */
@Timeout(value = 30, unit = TimeUnit.SECONDS)
class BacnetJobsTest {

    /**
     * Network 71 holds both in-process endpoints. Their one-octet MACs, 1 for the server and 2 for
     * the client, keep the two addresses distinct.
     */
    private static final int NET = 71;
    private static final int DEVICE = 7101;
    private static final Address SERVER = new Address(NET, new OctetString(new byte[] {1}));
    private static final Address CLIENT = new Address(NET, new OctetString(new byte[] {2}));
    /**
     * The device instance must match the identity given to BacnetDeviceFactory below, or the
     * Who-Is and ReadPropertyMultiple checks would look for the wrong object.
     */
    private static final ObjectIdentifier DEVICE_ID = new ObjectIdentifier(ObjectType.DEVICE.number(), DEVICE);
    private static final ObjectIdentifier AV1 = new ObjectIdentifier(ObjectType.ANALOG_VALUE.number(), 1);
    private static final ObjectIdentifier BV1 = new ObjectIdentifier(ObjectType.BINARY_VALUE.number(), 1);

    /**
     * These fields are static because BeforeAll and AfterAll run once for the class, and all tests
     * share one server, one client and one application.
     */
    private static LocalDevice srv;
    private static LocalDevice cli;
    private static BacnetDeviceApplication app;
    private static BacnetClient client;

    @BeforeAll
    static void start() {
        srv = LocalDevice.builder().addTransport(new TestNetwork(SERVER)).build();
        // The input bindings are suppliers that return constant readings, so every value the
        // device reports from its inputs is fixed for the whole run.
        var device = BacnetDeviceFactory.create(
                new BacnetDeviceFactory.DeviceIdentity(DEVICE, "VAV-71", 999),
                BacnetDeviceFactory.Profile.LEGACY_IP_MSTP,
                new BacnetDeviceFactory.InputBindings(() -> 72.0f, () -> 42.0f, () -> BinaryPv.ACTIVE),
                Clock.systemDefaultZone());
        app = new BacnetDeviceApplication(srv, device.device());
        // Monitoring is started before the server device so that evaluation is already running
        // when the first request arrives. The COV test pauses it and later restarts it with the
        // same 50 ms period.
        app.startMonitoring(Duration.ofMillis(50));
        srv.start();
        cli = LocalDevice.builder().addTransport(new TestNetwork(CLIENT)).build();
        client = new BacnetClient(cli, new RemoteDeviceCache());
        cli.start();
    }

    @AfterAll
    static void stop() {
        // Teardown runs in reverse: the client and the application are closed first, while the
        // devices they use are still running, and then both devices are stopped.
        client.close();
        app.close();
        cli.stop();
        srv.stop();
    }

    /**
     * A bounded wait makes a lost reply fail this call after 10 s with a TimeoutException, well
     * inside the 30 s class timeout. An error reply from the server surfaces as
     * ExecutionException, and the tests inspect its cause message.
     */
    private static <T> T get(final CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Reads one property and turns its raw encoded value into a typed value such as Real or
     * CharacterString, so tests can compare against constructed values with equals.
     */
    private static Object read(final ObjectIdentifier oid, final PropertyIdentifier pid) throws Exception {
        return BacnetValueReader.decode(get(client.readProperty(SERVER, oid, pid)).propertyValue());
    }

    @Test
    void discoveryAndWhoHas() throws Exception {
        // Discovery collects answers for 300 ms. The check needs an entry with both instance 7101
        // and the server's address, so a reply from the wrong address does not count.
        List<RemoteDevice> found = get(client.discoverDevices(Duration.ofMillis(300)));
        assertTrue(found.stream().anyMatch(d -> d.deviceIdentifier().instanceNumber() == DEVICE
                && d.address().equals(SERVER)), found.toString());

        var iHave = new CompletableFuture<IHaveRequest>();
        // The handler is registered before Who-Has goes out so that an I-Have arriving at once is
        // not missed. It stays registered on the shared client after this test ends.
        cli.registerUnconfirmedServiceHandler(UnconfirmedServiceChoice.I_HAVE.number(),
                (source, body) -> iHave.complete(IHaveRequest.decode(DecodeBuffer.wrap(body))));
        // With both device limits empty the request reaches any device, and it asks by name rather
        // than by identifier. The server must answer with AV1, the object named Setpoint.
        client.whoHas(new WhoHasRequest(Optional.empty(), Optional.empty(),
                new WhoHasRequest.WhoHasObject.ByName(new CharacterString("Setpoint"))));
        IHaveRequest answer = get(iHave);
        assertEquals(DEVICE, answer.deviceIdentifier().instanceNumber());
        assertEquals(AV1, answer.objectIdentifier());
    }

    @Test
    void readWriteAndReadMultiple() throws Exception {
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.PRESENT_VALUE, 42.5f));
        assertEquals(new Real(42.5f), read(AV1, PropertyIdentifier.PRESENT_VALUE));
        // A CharacterString for an analog present value must be refused. The assertion needs the
        // error class and code text in the failure message, not just any failure.
        var wrongType = assertThrows(ExecutionException.class, () -> get(client.writeProperty(SERVER, AV1,
                PropertyIdentifier.PRESENT_VALUE, new CharacterString("warm"))));
        assertTrue(wrongType.getCause().getMessage().contains("property / invalid-data-type"),
                wrongType.getCause().getMessage());

        // Two specifications in one request: AV1 asks for two named properties, and BV1 asks for
        // ALL. The results come back in request order, so index 0 is AV1 and index 1 is BV1.
        var ack = get(client.readProperties(SERVER, List.of(
                new ReadAccessSpecification(AV1, List.of(
                        new PropertyReference(PropertyIdentifier.PRESENT_VALUE, Optional.empty()),
                        new PropertyReference(PropertyIdentifier.OBJECT_NAME, Optional.empty()))),
                new ReadAccessSpecification(BV1, List.of(
                        new PropertyReference(PropertyIdentifier.ALL, Optional.empty()))))));
        List<ReadResult> av = ack.listOfReadAccessResults().get(0).listOfResults();
        assertEquals(new Real(42.5f), BacnetValueReader.decode(av.get(0).propertyValue()));
        assertEquals(new CharacterString("Setpoint"), BacnetValueReader.decode(av.get(1).propertyValue()));
        List<ReadResult> all = ack.listOfReadAccessResults().get(1).listOfResults();
        // ALL must be expanded by the server into individual properties. Here that means more than
        // five results and none of them reporting ALL.
        assertTrue(all.size() > 5 && all.stream().noneMatch(r -> r.propertyIdentifier() == PropertyIdentifier.ALL));
        assertTrue(all.stream().anyMatch(r -> r.propertyIdentifier() == PropertyIdentifier.OBJECT_NAME
                && BacnetValueReader.decode(r.propertyValue()).equals(new CharacterString("Occupancy Override"))));

        var ao1 = new ObjectIdentifier(ObjectType.ANALOG_OUTPUT.number(), 1);
        get(client.writeProperty(SERVER, ao1, PropertyIdentifier.OUT_OF_SERVICE, true));
        // With Out_Of_Service true, only the fourth status flag, out-of-service, is set. The
        // property is written back to false right away so that later tests see AO1 in service.
        assertEquals(new BitString(new boolean[] {false, false, false, true}), read(ao1, PropertyIdentifier.STATUS_FLAGS));
        get(client.writeProperty(SERVER, ao1, PropertyIdentifier.OUT_OF_SERVICE, false));
        var msv1 = new ObjectIdentifier(ObjectType.MULTI_STATE_VALUE.number(), 1);
        get(client.writeProperty(SERVER, msv1, PropertyIdentifier.ALARM_VALUES, new UnsignedInteger(3)));
        // One UnsignedInteger is written to a list-valued property, and it reads back as a list of
        // one element, hence decodeAll rather than decode.
        assertEquals(List.of(new UnsignedInteger(3)), BacnetValueReader.decodeAll(
                get(client.readProperty(SERVER, msv1, PropertyIdentifier.ALARM_VALUES)).propertyValue()));
    }

    @Test
    void changeOfStateParametersWireForm() {
        var parameters = new NotificationParameters.ChangeOfState(new PropertyState.BinaryPvState(BinaryPv.ACTIVE),
                new BitString(new boolean[] {true, false, false, false}));
        // Pins the exact encoded bytes of a change-of-state parameter set, then checks that
        // decoding those bytes gives back an equal object, so both directions are tested against
        // one fixed form.
        byte[] wire = {0x1E, 0x0E, 0x19, 0x01, 0x0F, 0x1A, 0x04, (byte) 0x80, 0x1F};
        assertArrayEquals(wire, Encodings.encode(parameters));
        assertEquals(parameters, NotificationParameters.decode(DecodeBuffer.wrap(wire)));
    }

    @Test
    void optionalTrailingElementsWireForm() {
        // The fourth optional element is absent and the fifth is present. The round trip shows
        // that a missing earlier optional does not shift or swallow a later one.
        var youAre = new YouAreRequest(new Unsigned16(999), new CharacterString("VAV"), new CharacterString("71"),
                Optional.empty(), Optional.of(new OctetString(new byte[] {0x21})));
        assertEquals(youAre, YouAreRequest.decode(DecodeBuffer.wrap(Encodings.encode(youAre))));

        // A router entry without a performance index, followed by the closing tag 3 of the property value around it.
        var entry = new RouterEntry(new Unsigned16(5), new OctetString(new byte[] {0x21}), new Enumerated(0));
        var out = new EncodeBuffer();
        entry.encode(out);
        out.writeClosingTag(3);
        var in = DecodeBuffer.wrap(out.toByteArray());
        // The decoder must stop in front of the closing tag, without consuming it as the missing
        // optional field, so the next tag is still the closing one.
        assertEquals(entry, RouterEntry.decode(in));
        assertTrue(in.peekTag().closing());
    }

    @Test
    void covSubscribeNotifyUnsubscribe() throws Exception {
        var received = new LinkedBlockingQueue<CovNotification>();
        var arrivals = new AtomicInteger();
        // The observer counts every raw Unconfirmed-COV-Notification that reaches the client,
        // whatever subscription it belongs to. It therefore still sees notifications that the
        // client stops delivering after an unsubscribe.
        cli.setApduObserver(new LocalDevice.ApduObserver() {
            @Override
            public void onApduReceived(final Address source, final Apdu apdu) {
                if (apdu instanceof UnconfirmedRequestApdu request && request.serviceChoice()
                        == UnconfirmedServiceChoice.UNCONFIRMED_COV_NOTIFICATION.number()) {
                    arrivals.incrementAndGet();
                }
            }

            @Override
            public void onApduSent(final Address destination, final Apdu apdu) {
            }
        });
        // Unconfirmed notifications with a 60 s lifetime. Each delivered notification goes onto
        // the received queue for polling.
        CovSubscriptionHandle handle = get(client.subscribeCOV(SERVER, AV1, false, Duration.ofSeconds(60), received::add));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.PRESENT_VALUE, 55.0f));
        CovNotification notification = received.poll(5, TimeUnit.SECONDS);
        assertEquals(AV1, notification.monitoredObjectIdentifier());
        assertEquals(PropertyIdentifier.PRESENT_VALUE, notification.listOfValues().get(0).propertyIdentifier());
        assertEquals(new Real(55.0f), BacnetValueReader.decode(notification.listOfValues().get(0).value()));
        // Time remaining must be positive and cannot exceed the 60 s lifetime that was requested.
        assertTrue(notification.timeRemaining() > 0 && notification.timeRemaining() <= 60);

        get(client.unsubscribe(handle));
        int before = arrivals.get();
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.PRESENT_VALUE, 56.0f));
        Thread.sleep(300);
        // After the cancellation and a write, 300 ms passes with no new arrival counted; the
        // assertion message names the failure.
        assertEquals(before, arrivals.get(), "the server still notifies after the cancellation");

        // A renewal (same subscriber process, same object) replaces the subscription: one notification a write.
        app.stopMonitoring();
        // The request is built by hand with process 77, unconfirmed notifications and 60 s
        // lifetime, and it is sent twice unchanged. One write must then add exactly one arrival,
        // showing that the second request replaced the first instead of adding to it.
        byte[] renewal = Encodings.encode(new SubscribeCOVRequest(77, AV1, Optional.of(false), Optional.of(60)));
        get(cli.sendConfirmedRequest(SERVER, ConfirmedServiceChoice.SUBSCRIBE_COV.number(), renewal));
        get(cli.sendConfirmedRequest(SERVER, ConfirmedServiceChoice.SUBSCRIBE_COV.number(), renewal));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.PRESENT_VALUE, 57.0f));
        Thread.sleep(300);
        assertEquals(before + 1, arrivals.get());
        get(cli.sendConfirmedRequest(SERVER, ConfirmedServiceChoice.SUBSCRIBE_COV.number(),
                Encodings.encode(new SubscribeCOVRequest(77, AV1, Optional.empty(), Optional.empty()))));
        app.startMonitoring(Duration.ofMillis(50));
        cli.setApduObserver(null);

        // A COV increment holds on writes too, beside another subscription of the same client:
        // 58 is within 5 of 57, 63 is not.
        CovSubscriptionHandle everyChange = get(client.subscribeCOV(SERVER, AV1, false, Duration.ofSeconds(60),
                n -> { }));
        // Clearing drops anything left on the queue from the first subscription, so the next poll
        // can only return a notification for the increment subscription.
        received.clear();
        CovSubscriptionHandle withIncrement = get(client.subscribeCOVProperty(SERVER, AV1,
                PropertyIdentifier.PRESENT_VALUE, Optional.of(5.0f), false, Duration.ofSeconds(60), received::add));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.PRESENT_VALUE, 58.0f));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.PRESENT_VALUE, 63.0f));
        // The last written value was 57. 58 differs by 1, which is under the increment of 5, so it
        // gives nothing; 63 differs by 6, so the first notification polled must carry 63.
        notification = received.poll(5, TimeUnit.SECONDS);
        assertEquals(new Real(63.0f), BacnetValueReader.decode(notification.listOfValues().get(0).value()));
        get(client.unsubscribe(withIncrement));
        get(client.unsubscribe(everyChange));
    }

    @Test
    void intrinsicAlarmsSummaryAndAcknowledge() throws Exception {
        // Event notifications are decoded into a queue. The handler stays on the shared client
        // after the test ends.
        var events = new LinkedBlockingQueue<EventNotification>();
        cli.registerUnconfirmedServiceHandler(UnconfirmedServiceChoice.UNCONFIRMED_EVENT_NOTIFICATION.number(),
                (source, body) -> events.add(EventNotification.decode(DecodeBuffer.wrap(body))));
        var nc1 = new ObjectIdentifier(ObjectType.NOTIFICATION_CLASS.number(), 1);
        get(client.writeProperty(SERVER, nc1, PropertyIdentifier.RECIPIENT_LIST, new Destination(
                new BitString(new boolean[] {true, true, true, true, true, true, true}),
                BacnetTime.of(LocalTime.MIN), BacnetTime.of(LocalTime.of(23, 59, 59)),
                new Recipient.AddressRecipient(CLIENT), 5, false, new EventTransitionBits(true, true, true))));
        get(client.writeProperty(SERVER, nc1, PropertyIdentifier.ACK_REQUIRED, new EventTransitionBits(true, false, false)));

        // An enrollment on AV1 whose Event_Type is written before its Event_Parameters.
        var ee1 = new ObjectIdentifier(ObjectType.EVENT_ENROLLMENT.number(), 1);
        get(client.writeProperty(SERVER, ee1, PropertyIdentifier.OBJECT_PROPERTY_REFERENCE,
                new DeviceObjectPropertyReference(AV1, PropertyIdentifier.PRESENT_VALUE)));
        get(client.writeProperty(SERVER, ee1, PropertyIdentifier.EVENT_TYPE, EventType.OUT_OF_RANGE));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.PRESENT_VALUE, 20.0f));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.NOTIFICATION_CLASS, new UnsignedInteger(1)));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.EVENT_PARAMETERS, new EventParameter.OutOfRange(
                new UnsignedInteger(0), new Real(0.0f), new Real(50.0f), new Real(1.0f))));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.EVENT_TYPE, EventType.OUT_OF_RANGE));
        get(client.writeProperty(SERVER, AV1, PropertyIdentifier.PRESENT_VALUE, 60.0f));
        EventNotification high = events.poll(5, TimeUnit.SECONDS);
        assertEquals(AV1, high.eventObjectIdentifier());
        assertEquals(EventType.OUT_OF_RANGE, high.eventType());
        assertEquals(Optional.of(EventState.NORMAL), high.fromState());
        assertEquals(EventState.HIGH_LIMIT, high.toState());
        // The to-offnormal bit of ACK_REQUIRED was set, so the high-limit notification has to ask
        // for an acknowledgement.
        assertEquals(Optional.of(new BacnetBoolean(true)), high.ackRequired());

        get(client.writeProperty(SERVER, BV1, PropertyIdentifier.NOTIFICATION_CLASS, new UnsignedInteger(1)));
        get(client.writeProperty(SERVER, BV1, PropertyIdentifier.EVENT_TYPE, EventType.CHANGE_OF_STATE));
        get(client.writeProperty(SERVER, BV1, PropertyIdentifier.PRESENT_VALUE, BinaryPv.ACTIVE));
        EventNotification offNormal = events.poll(5, TimeUnit.SECONDS);
        assertEquals(BV1, offNormal.eventObjectIdentifier());
        assertEquals(EventType.CHANGE_OF_STATE, offNormal.eventType());
        assertEquals(EventState.OFFNORMAL, offNormal.toState());
        // The notification must carry the new state ACTIVE and status flags with only in-alarm
        // set.
        assertEquals(Optional.of(new NotificationParameters.ChangeOfState(new PropertyState.BinaryPvState(BinaryPv.ACTIVE),
                new BitString(new boolean[] {true, false, false, false}))), offNormal.notificationParameters());

        var summary = get(client.alarms().getAlarmSummary(SERVER)).listOfAlarmSummaries().stream()
                .map(a -> a.objectIdentifier() + " " + a.alarmState() + " " + a.eventType()).toList();
        // The summary must list exactly these two objects in this order, each with its alarm state
        // and event type as text.
        assertEquals(List.of(AV1 + " high-limit out-of-range", BV1 + " offnormal change-of-state"), summary);

        // Before the acknowledgement only the to-offnormal bit is clear, because that is the one
        // transition that required an acknowledgement. After acknowledging with the notification's
        // own timestamps all three bits are set.
        assertEquals(new BitString(new boolean[] {false, true, true}), read(AV1, PropertyIdentifier.ACKED_TRANSITIONS));
        get(client.alarms().acknowledgeAlarm(SERVER, new AcknowledgeAlarmRequest(9, AV1, EventState.HIGH_LIMIT,
                high.timeStamp(), "operator", high.timeStamp())));
        assertEquals(new BitString(new boolean[] {true, true, true}), read(AV1, PropertyIdentifier.ACKED_TRANSITIONS));

        get(client.writeProperty(SERVER, BV1, PropertyIdentifier.PRESENT_VALUE, BinaryPv.INACTIVE));
        assertEquals(EventState.NORMAL, events.poll(5, TimeUnit.SECONDS).toState());
        // BV1 changed state twice, to ACTIVE and back to INACTIVE, so the count is 2. This test is
        // the only one that writes BV1's present value.
        assertEquals(new UnsignedInteger(2), read(BV1, PropertyIdentifier.CHANGE_OF_STATE_COUNT));

        // A multistate return to normal reports the state it returned to.
        var msv1 = new ObjectIdentifier(ObjectType.MULTI_STATE_VALUE.number(), 1);
        get(client.writeProperty(SERVER, msv1, PropertyIdentifier.PRESENT_VALUE, new UnsignedInteger(1)));
        get(client.writeProperty(SERVER, msv1, PropertyIdentifier.NOTIFICATION_CLASS, new UnsignedInteger(1)));
        get(client.writeProperty(SERVER, msv1, PropertyIdentifier.EVENT_PARAMETERS, new EventParameter.ChangeOfState(
                new UnsignedInteger(0), List.of(new PropertyState.Unknown(13, new byte[] {3}, false)))));
        get(client.writeProperty(SERVER, msv1, PropertyIdentifier.EVENT_TYPE, EventType.CHANGE_OF_STATE));
        get(client.writeProperty(SERVER, msv1, PropertyIdentifier.PRESENT_VALUE, new UnsignedInteger(3)));
        assertEquals(EventState.OFFNORMAL, events.poll(5, TimeUnit.SECONDS).toState());
        get(client.writeProperty(SERVER, msv1, PropertyIdentifier.PRESENT_VALUE, new UnsignedInteger(2)));
        var normal = events.poll(5, TimeUnit.SECONDS);
        assertEquals(EventState.NORMAL, normal.toState());
        var newState = ((NotificationParameters.ChangeOfState) normal.notificationParameters().orElseThrow()).newState();
        // On a return to normal the new state must be the value MSV1 actually returned to, here 2,
        // not the alarm value that caused the offnormal state.
        assertArrayEquals(new byte[] {2}, ((PropertyState.Unknown) newState).content());
    }

    @Test
    void createDeleteAndSegmentedFileTransfer() throws Exception {
        // The server chooses the instance number, so the test takes it from the reply and checks
        // only the object type.
        ObjectIdentifier created = get(client.createObject(SERVER, ObjectType.ANALOG_VALUE));
        assertEquals(ObjectType.ANALOG_VALUE.number(), created.objectType());
        assertTrue(get(client.readObjectList(SERVER, DEVICE_ID)).contains(created));
        get(client.deleteObject(SERVER, created));
        assertFalse(get(client.readObjectList(SERVER, DEVICE_ID)).contains(created));
        var gone = assertThrows(ExecutionException.class, () -> read(created, PropertyIdentifier.PRESENT_VALUE));
        // After delete, the object is gone from the object list, and a read of it fails with an
        // unknown-object error.
        assertTrue(gone.getCause().getMessage().contains("unknown-object"), gone.getCause().getMessage());

        ObjectIdentifier file = get(client.createObject(SERVER, ObjectType.FILE));
        // The raw encoded value is compared byte for byte because the test checks the exact wire
        // form rather than a decoded value.
        assertArrayEquals(new byte[] {(byte) 0x91, 0x01},
                get(client.readProperty(SERVER, file, PropertyIdentifier.FILE_ACCESS_METHOD)).propertyValue());
        // 3000 bytes of a varied pattern (i * 31 truncated to a byte) make the transfer need
        // segmentation and make segments in the wrong place show up as a data mismatch.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        get(client.files().atomicWriteFile(SERVER, file, 0, data));
        // Asking for 4000 octets from offset 0 goes past the 3000 that exist, so the reply must
        // set end-of-file and return exactly the written data.
        AtomicReadFileAck back = get(client.files().atomicReadFile(SERVER, file, 0, 4000));
        assertTrue(back.endOfFile());
        assertArrayEquals(data, back.fileData());

        get(client.writeProperty(SERVER, file, PropertyIdentifier.READ_ONLY, BacnetBoolean.TRUE));
        var resize = assertThrows(ExecutionException.class, () -> get(client.writeProperty(SERVER, file,
                PropertyIdentifier.FILE_SIZE, new UnsignedInteger(0))));
        // With Read_Only set, both a File_Size write and an AtomicWriteFile must be refused, each
        // with its own error code, and the contents must stay as written.
        assertTrue(resize.getCause().getMessage().contains("write-access-denied"), resize.getCause().getMessage());
        var overwrite = assertThrows(ExecutionException.class,
                () -> get(client.files().atomicWriteFile(SERVER, file, 0, new byte[] {1, 2, 3})));
        assertTrue(overwrite.getCause().getMessage().contains("file-access-denied"), overwrite.getCause().getMessage());
        assertArrayEquals(data, get(client.files().atomicReadFile(SERVER, file, 0, 4000)).fileData());
    }

    @Test
    void communicationControlTimeSyncTrendLogAndSchedule() throws Exception {
        get(client.deviceManagement().deviceCommunicationControl(SERVER,
                new DeviceCommunicationControlRequest(1, EnableDisable.DISABLE_INITIATION, Optional.empty())));
        // The state is read directly from the in-process server device instead of over the
        // network.
        assertEquals(EnableDisable.DISABLE_INITIATION, srv.communicationControlState());
        get(client.deviceManagement().deviceCommunicationControl(SERVER,
                new DeviceCommunicationControlRequest(0, EnableDisable.ENABLE, Optional.empty())));
        assertEquals(EnableDisable.ENABLE, srv.communicationControlState());

        // The time sync is sent without waiting for a reply, so the loop polls Local_Date for up
        // to 5 s until the server shows next year's date. The second sync puts the clock back to
        // the present for the steps that follow.
        LocalDateTime now = LocalDateTime.now();
        LocalDate nextYear = now.toLocalDate().plusYears(1);
        client.deviceManagement().timeSynchronization(SERVER,
                new DateTime(BacnetDate.of(nextYear), BacnetTime.of(now.toLocalTime())));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            while (!BacnetDate.of(nextYear).equals(read(DEVICE_ID, PropertyIdentifier.LOCAL_DATE))) {
                Thread.sleep(20);
            }
        });
        client.deviceManagement().timeSynchronization(SERVER,
                new DateTime(BacnetDate.of(LocalDate.now()), BacnetTime.of(LocalTime.now())));

        var trendLog = new ObjectIdentifier(ObjectType.TREND_LOG.number(), 1);
        get(client.writeProperty(SERVER, trendLog, PropertyIdentifier.LOG_DEVICE_OBJECT_PROPERTY,
                new DeviceObjectPropertyReference(Optional.empty(),
                        new ObjectIdentifier(ObjectType.ANALOG_INPUT.number(), 1), PropertyIdentifier.PRESENT_VALUE, Optional.empty())));
        get(client.writeProperty(SERVER, trendLog, PropertyIdentifier.LOG_INTERVAL, new UnsignedInteger(1)));
        get(client.writeProperty(SERVER, trendLog, PropertyIdentifier.ENABLE, BacnetBoolean.TRUE));
        // Logging starts with an interval of 1, in hundredths of a second under BACnet. The 300 ms
        // pause is what lets records build up before the first read asks for three of them.
        Thread.sleep(300);
        TrendLogReadResult log = get(client.readTrendLog(SERVER, trendLog, 1, 3));
        assertEquals(3, log.itemCount());
        assertEquals(3, log.records().size());
        // Reading from record 2 with the maximum count must return at least the records that
        // followed, 2 or more given the three already seen.
        TrendLogReadResult rest = get(client.readTrendLog(SERVER, trendLog, 2, Integer.MAX_VALUE));
        assertTrue(rest.itemCount() >= 2, "records from 2 on: " + rest.itemCount());

        List<DailySchedule> week = get(client.readWeeklySchedule(SERVER, new ObjectIdentifier(ObjectType.SCHEDULE.number(), 1)));
        // A weekly schedule has seven daily entries starting with Monday. Monday's first entry
        // must switch to ACTIVE at 06:00, and Sunday, the last entry, must be empty.
        assertEquals(7, week.size());
        TimeValue monday = week.get(0).timeValues().get(0);
        assertEquals(new BacnetTime(6, 0, 0, 0), monday.time());
        assertEquals(ApplicationValue.of(BinaryPv.ACTIVE), monday.value());
        assertTrue(week.get(6).timeValues().isEmpty());
    }

    @Test
    void readsThroughARouter() throws Exception {
        // The remote device sits on network 73 and the requester on network 72. Only the router
        // has a transport on both, with MAC 9 on each, so the read can reach network 73 only
        // through it.
        var serverAddress = new Address(73, new OctetString(new byte[] {1}));
        LocalDevice remote = LocalDevice.builder().addTransport(new TestNetwork(serverAddress)).build();
        var device = new DeviceObject(7301, "Remote-73", 999, "Example", "router-test");
        device.addObject(new AnalogValueObject(1, "Remote Value", 7.0f, EngineeringUnits.DEGREES_CELSIUS));
        var remoteApp = new BacnetDeviceApplication(remote, device);
        LocalDevice requester = LocalDevice.builder()
                .addTransport(new TestNetwork(new Address(72, new OctetString(new byte[] {2})))).build();
        var requesterClient = new BacnetClient(requester, new RemoteDeviceCache());
        LocalDevice router = LocalDevice.builder()
                .addTransport(new TestNetwork(new Address(72, new OctetString(new byte[] {9}))))
                .addTransport(new TestNetwork(new Address(73, new OctetString(new byte[] {9})))).build();
        remote.start();
        requester.start();
        router.start();
        try {
            // The requester learns of network 73 only after the router announces it. Reading
            // before the routing table has an entry could fail, so the test polls for up to 5 s.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
                while (requester.routingTable().lookup(73).isEmpty()) {
                    Thread.sleep(20);
                }
            });
            // AV1 here means analog value 1, which on the remote device is the Remote Value object
            // created with 7.0.
            var ack = get(requesterClient.readProperty(serverAddress, AV1, PropertyIdentifier.PRESENT_VALUE));
            assertEquals(new Real(7.0f), BacnetValueReader.decode(ack.propertyValue()));
        } finally {
            requesterClient.close();
            remoteApp.close();
            router.stop();
            requester.stop();
            remote.stop();
        }
    }
}
