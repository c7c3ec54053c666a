/*
 * Reads and writes the properties of a BACnet schedule object on a remote device: weekly schedule,
 * exception schedule, schedule default, effective period, priority for writing and the list of
 * object property references. Each property has a RemoteDevice form, which only resolves the
 * device's address, and an Address form that does the work. Reads go through readProperty, which
 * asks a PropertyManager for the whole property value and decodes its bytes with a per-property
 * function. Writes encode a list through writeList or a single value through writeValue, and
 * writeBytes wraps the bytes in a WritePropertyRequest. The only state is the PropertyManager
 * built from the given LocalDevice.
 */
package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyAck;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertyRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.DailySchedule;
import io.raldenia.edge.bacnet.type.constructed.DateRange;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.SequenceOf;
import io.raldenia.edge.bacnet.type.constructed.SpecialEvent;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * BACnet schedule object helper services.
 *
 * <p>Reads and writes the schedule properties through a {@link PropertyManager}.
 */
public final class ScheduleManager {
    /**
     * Built from the LocalDevice in the constructor, so every request this class makes goes
     * through that one transport.
     */
    private final PropertyManager propertyManager;

    public ScheduleManager(final LocalDevice localDevice) {
        this.propertyManager = new PropertyManager(Objects.requireNonNull(localDevice, "localDevice"));
    }

    public CompletableFuture<List<DailySchedule>> readWeeklySchedule(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule
    ) {
        // All RemoteDevice overloads follow this pattern: a null device throws
        // NullPointerException through requireAddress before any request is built.
        return readWeeklySchedule(requireAddress(remoteDevice), schedule);
    }

    public CompletableFuture<List<DailySchedule>> readWeeklySchedule(
            final Address destination,
            final ObjectIdentifier schedule
    ) {
        // The value bytes go to SequenceOf.decodeRemaining with DailySchedule::decode as the
        // element decoder. Because this runs inside thenApply, a decode error fails the returned
        // future rather than being thrown to the caller.
        return readProperty(destination, schedule, PropertyIdentifier.WEEKLY_SCHEDULE, ack ->
                SequenceOf.decodeRemaining(DecodeBuffer.wrap(ack.propertyValue()), DailySchedule::decode)
        );
    }

    public CompletableFuture<Void> writeWeeklySchedule(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule,
            final List<DailySchedule> weeklySchedule
    ) {
        return writeWeeklySchedule(requireAddress(remoteDevice), schedule, weeklySchedule);
    }

    public CompletableFuture<Void> writeWeeklySchedule(
            final Address destination,
            final ObjectIdentifier schedule,
            final List<DailySchedule> weeklySchedule
    ) {
        // The whole list is encoded by writeList and sent in one WriteProperty request; its length
        // is not checked here.
        return writeList(destination, schedule, PropertyIdentifier.WEEKLY_SCHEDULE, weeklySchedule);
    }

    public CompletableFuture<List<SpecialEvent>> readExceptionSchedule(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule
    ) {
        return readExceptionSchedule(requireAddress(remoteDevice), schedule);
    }

    public CompletableFuture<List<SpecialEvent>> readExceptionSchedule(
            final Address destination,
            final ObjectIdentifier schedule
    ) {
        // Same shape as the weekly read, with SpecialEvent::decode as the element decoder.
        return readProperty(destination, schedule, PropertyIdentifier.EXCEPTION_SCHEDULE, ack ->
                SequenceOf.decodeRemaining(DecodeBuffer.wrap(ack.propertyValue()), SpecialEvent::decode)
        );
    }

    public CompletableFuture<Void> writeExceptionSchedule(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule,
            final List<SpecialEvent> exceptionSchedule
    ) {
        return writeExceptionSchedule(requireAddress(remoteDevice), schedule, exceptionSchedule);
    }

    public CompletableFuture<Void> writeExceptionSchedule(
            final Address destination,
            final ObjectIdentifier schedule,
            final List<SpecialEvent> exceptionSchedule
    ) {
        // Exception entries use the same writeList path as the weekly schedule.
        return writeList(destination, schedule, PropertyIdentifier.EXCEPTION_SCHEDULE, exceptionSchedule);
    }

    public CompletableFuture<ApplicationValue> readScheduleDefault(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule
    ) {
        return readScheduleDefault(requireAddress(remoteDevice), schedule);
    }

    public CompletableFuture<ApplicationValue> readScheduleDefault(
            final Address destination,
            final ObjectIdentifier schedule
    ) {
        // Decoded as one application-tagged value, so the caller gets whatever primitive type the
        // device returned without a fixed Java type.
        return readProperty(destination, schedule, PropertyIdentifier.SCHEDULE_DEFAULT, ack ->
                ApplicationValue.decode(DecodeBuffer.wrap(ack.propertyValue()))
        );
    }

    public CompletableFuture<Void> writeScheduleDefault(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule,
            final ApplicationValue value
    ) {
        return writeScheduleDefault(requireAddress(remoteDevice), schedule, value);
    }

    public CompletableFuture<Void> writeScheduleDefault(
            final Address destination,
            final ObjectIdentifier schedule,
            final ApplicationValue value
    ) {
        // The ApplicationValue encodes itself through writeValue; a null value throws
        // NullPointerException before sending.
        return writeValue(destination, schedule, PropertyIdentifier.SCHEDULE_DEFAULT, value);
    }

    public CompletableFuture<Optional<DateRange>> readEffectivePeriod(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule
    ) {
        return readEffectivePeriod(requireAddress(remoteDevice), schedule);
    }

    public CompletableFuture<Optional<DateRange>> readEffectivePeriod(
            final Address destination,
            final ObjectIdentifier schedule
    ) {
        // Both an empty value and an application NULL map to Optional.empty(); anything else is
        // decoded as a DateRange.
        return readProperty(destination, schedule, PropertyIdentifier.EFFECTIVE_PERIOD, ack -> {
            DecodeBuffer buffer = DecodeBuffer.wrap(ack.propertyValue());
            // An empty value has no tag to inspect, so it is treated as unset before peekTag is
            // reached.
            if (!buffer.hasRemaining()) {
                return Optional.empty();
            }
            // An application-tagged NULL means no effective period is set
            Tag tag = buffer.peekTag();
            // All three tests must hold: application class, tag number 0 and length 0. A context
            // tag 0 or any tag with content falls through to DateRange.decode on the same buffer.
            if (tag.tagClass() == TagClass.APPLICATION && tag.number() == 0 && tag.length() == 0L) {
                return Optional.empty();
            }
            return Optional.of(DateRange.decode(buffer));
        });
    }

    public CompletableFuture<Void> writeEffectivePeriod(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule,
            final Optional<DateRange> effectivePeriod
    ) {
        return writeEffectivePeriod(requireAddress(remoteDevice), schedule, effectivePeriod);
    }

    public CompletableFuture<Void> writeEffectivePeriod(
            final Address destination,
            final ObjectIdentifier schedule,
            final Optional<DateRange> effectivePeriod
    ) {
        // Absence is written as BacnetNull, the form that readEffectivePeriod's NULL check turns
        // back into Optional.empty().
        Encodable value = effectivePeriod.isPresent()
                ? effectivePeriod.get()
                : BacnetNull.INSTANCE;
        return writeValue(destination, schedule, PropertyIdentifier.EFFECTIVE_PERIOD, value);
    }

    public CompletableFuture<Long> readPriorityForWriting(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule
    ) {
        return readPriorityForWriting(requireAddress(remoteDevice), schedule);
    }

    public CompletableFuture<Long> readPriorityForWriting(
            final Address destination,
            final ObjectIdentifier schedule
    ) {
        // Decodes one unsigned integer and returns its long value.
        return readProperty(destination, schedule, PropertyIdentifier.PRIORITY_FOR_WRITING, ack ->
                UnsignedInteger.decode(DecodeBuffer.wrap(ack.propertyValue())).value()
        );
    }

    public CompletableFuture<Void> writePriorityForWriting(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule,
            final long priority
    ) {
        return writePriorityForWriting(requireAddress(remoteDevice), schedule, priority);
    }

    public CompletableFuture<Void> writePriorityForWriting(
            final Address destination,
            final ObjectIdentifier schedule,
            final long priority
    ) {
        // The long goes to UnsignedInteger as given and is written as a single value.
        return writeValue(destination, schedule, PropertyIdentifier.PRIORITY_FOR_WRITING, new UnsignedInteger(priority));
    }

    public CompletableFuture<List<ObjectPropertyReference>> readObjectPropertyReferences(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule
    ) {
        return readObjectPropertyReferences(requireAddress(remoteDevice), schedule);
    }

    public CompletableFuture<List<ObjectPropertyReference>> readObjectPropertyReferences(
            final Address destination,
            final ObjectIdentifier schedule
    ) {
        // Uses the same decodeRemaining pattern as the schedule lists, with
        // ObjectPropertyReference::decode as the element decoder.
        return readProperty(
                destination,
                schedule,
                PropertyIdentifier.LIST_OF_OBJECT_PROPERTY_REFERENCES,
                ack -> SequenceOf.decodeRemaining(
                        DecodeBuffer.wrap(ack.propertyValue()),
                        ObjectPropertyReference::decode
                )
        );
    }

    public CompletableFuture<Void> writeObjectPropertyReferences(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier schedule,
            final List<ObjectPropertyReference> objectPropertyReferences
    ) {
        return writeObjectPropertyReferences(requireAddress(remoteDevice), schedule, objectPropertyReferences);
    }

    public CompletableFuture<Void> writeObjectPropertyReferences(
            final Address destination,
            final ObjectIdentifier schedule,
            final List<ObjectPropertyReference> objectPropertyReferences
    ) {
        return writeList(destination, schedule, PropertyIdentifier.LIST_OF_OBJECT_PROPERTY_REFERENCES, objectPropertyReferences);
    }

    /**
     * A null destination or schedule throws NullPointerException synchronously instead of failing
     * the future. No array index is sent, so the whole property is read. If the decoder throws
     * inside thenApply, the result completes exceptionally with a CompletionException wrapping
     * that error.
     */
    private <T> CompletableFuture<T> readProperty(
            final Address destination,
            final ObjectIdentifier schedule,
            final PropertyIdentifier propertyIdentifier,
            final Function<ReadPropertyAck, T> decoder
    ) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(schedule, "schedule");
        return propertyManager.readProperty(destination, schedule, propertyIdentifier)
                .thenApply(decoder);
    }

    private CompletableFuture<Void> writeList(
            final Address destination,
            final ObjectIdentifier schedule,
            final PropertyIdentifier propertyIdentifier,
            final List<? extends Encodable> items
    ) {
        // A null list throws before anything is encoded or sent; an empty list is still encoded
        // and written.
        Objects.requireNonNull(items, "items");
        EncodeBuffer buffer = new EncodeBuffer();
        // SequenceOf.encode writes every item into one buffer, and its bytes become the single
        // property value of the request.
        SequenceOf.encode(buffer, items);
        return writeBytes(destination, schedule, propertyIdentifier, buffer.toByteArray());
    }

    private CompletableFuture<Void> writeValue(
            final Address destination,
            final ObjectIdentifier schedule,
            final PropertyIdentifier propertyIdentifier,
            final Encodable value
    ) {
        // Single-value counterpart of writeList: the value encodes itself into a fresh buffer.
        Objects.requireNonNull(value, "value");
        EncodeBuffer buffer = new EncodeBuffer();
        value.encode(buffer);
        return writeBytes(destination, schedule, propertyIdentifier, buffer.toByteArray());
    }

    private CompletableFuture<Void> writeBytes(
            final Address destination,
            final ObjectIdentifier schedule,
            final PropertyIdentifier propertyIdentifier,
            final byte[] valueBytes
    ) {
        // Only object, property and encoded value bytes are set; both Optional fields of the
        // request are left empty.
        WritePropertyRequest request = new WritePropertyRequest(
                schedule,
                propertyIdentifier,
                Optional.empty(),
                valueBytes,
                Optional.empty()
        );
        return propertyManager.writeProperty(destination, request);
    }

    /**
     * Returns the address stored on the device; only a null device is rejected here.
     */
    private static Address requireAddress(final RemoteDevice remoteDevice) {
        Objects.requireNonNull(remoteDevice, "remoteDevice");
        return remoteDevice.address();
    }
}
