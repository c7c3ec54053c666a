/*
 * Creates and deletes objects, edits list properties and reads a device's object-list on remote
 * devices, using a LocalDevice and a PropertyManager. Create, delete and list edits encode a
 * request, send it confirmed and map the reply with ApduResponses, while reads go through
 * PropertyManager. An object-list read first asks for the whole array. If that fails with a
 * BacnetException whose message names a size-related abort, it falls back to reading index 0 for
 * the length, then indices 1 through that length one at a time, each read waiting for the previous
 * one. The RemoteDevice overloads only unpack address and identifier and delegate.
 */
package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.exception.BacnetException;
import io.raldenia.edge.bacnet.service.acknowledgement.CreateObjectAck;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyMultipleAck;
import io.raldenia.edge.bacnet.service.confirmed.AddListElementRequest;
import io.raldenia.edge.bacnet.service.confirmed.CreateObjectRequest;
import io.raldenia.edge.bacnet.service.confirmed.DeleteObjectRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReadAccessSpecification;
import io.raldenia.edge.bacnet.service.confirmed.RemoveListElementRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.constructed.SequenceOf;
import io.raldenia.edge.bacnet.type.enumerated.AbortReason;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** Client-side object-management operations. */
public final class ObjectManager {
    /**
     * Sends the confirmed create, delete and list-element requests built in this class.
     */
    private final LocalDevice localDevice;
    /**
     * Performs every property read here, including both object-list strategies and readProperties.
     */
    private final PropertyManager propertyManager;

    /** Creates an object manager. */
    public ObjectManager(
            final LocalDevice localDevice, final PropertyManager propertyManager) {
        // Both dependencies are required at construction, so no method has to guard against them
        // being null.
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
        this.propertyManager = Objects.requireNonNull(propertyManager, "propertyManager");
    }

    /** Reads object-list from a discovered device. */
    public CompletableFuture<List<ObjectIdentifier>> readObjectList(final RemoteDevice device) {
        Objects.requireNonNull(device, "device");
        // Only device is checked here; its address and device identifier are passed on.
        return readObjectList(device.address(), device.deviceIdentifier());
    }

    /** Reads object-list from a device. */
    public CompletableFuture<List<ObjectIdentifier>> readObjectList(
            final Address address, final ObjectIdentifier deviceIdentifier) {
        // Optional.empty() requests the whole object-list array, and the reply value is decoded
        // with SequenceOf.decodeRemaining as a sequence of ObjectIdentifier values.
        return propertyManager.readProperty(
                        address,
                        deviceIdentifier,
                        PropertyIdentifier.OBJECT_LIST,
                        Optional.empty())
                .thenApply(ack -> SequenceOf.decodeRemaining(
                        DecodeBuffer.wrap(ack.propertyValue()),
                        ObjectIdentifier::decode))
                .exceptionallyCompose(error -> {
                    // A failure from an earlier stage may arrive wrapped in CompletionException,
                    // so the cause is unwrapped before its type is inspected; an unwrapped error
                    // is used as is.
                    Throwable cause = error instanceof CompletionException ex
                            ? ex.getCause()
                            : error;
                    // Only a BacnetException whose message names one of the size-related abort
                    // reasons triggers the fallback. Any other failure, or a BacnetException with
                    // a different or null message, is passed on.
                    if (cause instanceof BacnetException bacnetException
                            && isSegmentationAbort(bacnetException)) {
                        // The fallback is a fresh chain of index reads against the same address
                        // and device, and its own failures are not retried.
                        return readObjectListSegmented(address, deviceIdentifier);
                    }
                    // The original error object, not the unwrapped cause, is returned, so callers
                    // see the failure in the form it arrived.
                    return CompletableFuture.failedFuture(error);
                });
    }

    /** Convenience wrapper around readPropertyMultiple. */
    public CompletableFuture<ReadPropertyMultipleAck> readProperties(
            final Address address,
            final List<ReadAccessSpecification> readAccessSpecifications) {
        // Delegates to PropertyManager with no checks or changes.
        return propertyManager.readPropertyMultiple(address, readAccessSpecifications);
    }

    /** Creates an object from a discovered remote device. */
    public CompletableFuture<ObjectIdentifier> createObject(
            final RemoteDevice device,
            final ObjectType objectType,
            final Optional<ObjectIdentifier> requestedIdentifier,
            final List<PropertyValue> initialValues) {
        // Only the device is checked here; the other arguments are checked by the address
        // overload.
        Objects.requireNonNull(device, "device");
        return createObject(
                device.address(),
                objectType,
                requestedIdentifier,
                initialValues);
    }

    /** Sends CreateObject-Request and returns object identifier. */
    public CompletableFuture<ObjectIdentifier> createObject(
            final Address destination,
            final ObjectType objectType,
            final Optional<ObjectIdentifier> requestedIdentifier,
            final List<PropertyValue> initialValues) {
        // All four arguments are checked before anything is built, so a null argument fails before
        // any send.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(objectType, "objectType");
        Objects.requireNonNull(requestedIdentifier, "requestedIdentifier");
        Objects.requireNonNull(initialValues, "initialValues");
        // requestedIdentifier is passed as the Optional itself, and initialValues is passed
        // without a copy made here.
        CreateObjectRequest request = new CreateObjectRequest(
                objectType,
                requestedIdentifier,
                initialValues);
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.CREATE_OBJECT.number(),
                Encodings.encode(request));
        // The decoder keeps only objectIdentifier from CreateObjectAck, so callers receive the new
        // object's identifier and nothing else from the ack.
        return ApduResponses.mapComplexAck(
                response,
                ConfirmedServiceChoice.CREATE_OBJECT.number(),
                buffer -> CreateObjectAck.decode(buffer).objectIdentifier());
    }

    /** Deletes an object from a discovered remote device. */
    public CompletableFuture<Void> deleteObject(
            final RemoteDevice device, final ObjectIdentifier objectIdentifier) {
        Objects.requireNonNull(device, "device");
        // The device's address is extracted, and the identifier is checked by the overload it is
        // passed to.
        return deleteObject(device.address(), objectIdentifier);
    }

    /** Sends DeleteObject-Request. */
    public CompletableFuture<Void> deleteObject(
            final Address destination, final ObjectIdentifier objectIdentifier) {
        // Both arguments are checked before the request is encoded or sent.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(objectIdentifier, "objectIdentifier");
        DeleteObjectRequest request = new DeleteObjectRequest(objectIdentifier);
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.DELETE_OBJECT.number(),
                Encodings.encode(request));
        // A deletion completes with no value once the simple acknowledgement path finishes.
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.DELETE_OBJECT.number());
    }

    /** Sends AddListElement-Request. */
    public CompletableFuture<Void> addListElement(
            final Address destination, final AddListElementRequest request) {
        // Both arguments are checked, then the encoded AddListElementRequest is sent under
        // ADD_LIST_ELEMENT and expects a simple ack.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.ADD_LIST_ELEMENT.number(),
                Encodings.encode(request));
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.ADD_LIST_ELEMENT.number());
    }

    /** Sends RemoveListElement-Request. */
    public CompletableFuture<Void> removeListElement(
            final Address destination,
            final RemoveListElementRequest request) {
        // RemoveListElement mirrors AddListElement, with its own service number in both calls.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.REMOVE_LIST_ELEMENT.number(),
                Encodings.encode(request));
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.REMOVE_LIST_ELEMENT.number());
    }

    /** Reads the object-list length at index 0, then each element one by one. */
    private CompletableFuture<List<ObjectIdentifier>> readObjectListSegmented(
            final Address address,
            final ObjectIdentifier deviceIdentifier) {
        // Index 0 of the array is read first, and its value is decoded as an UnsignedInteger
        // element count.
        return propertyManager.readProperty(
                        address,
                        deviceIdentifier,
                        PropertyIdentifier.OBJECT_LIST,
                        Optional.of(Integer.valueOf(0)))
                .thenCompose(countAck -> {
                    long count = UnsignedInteger.decode(
                            DecodeBuffer.wrap(countAck.propertyValue())).value();
                    // An empty list ends here without further requests, returning an immutable
                    // empty list.
                    if (count == 0) {
                        return CompletableFuture.completedFuture(List.of());
                    }
                    // Negative counts and counts above Integer.MAX_VALUE - 1 are refused. The loop
                    // advances index to total + 1, so with total = Integer.MAX_VALUE that step
                    // would wrap to Integer.MIN_VALUE and the stop test index > total would never
                    // hold. The limit also keeps the int cast lossless.
                    if (count < 0 || count > Integer.MAX_VALUE - 1) {
                        return CompletableFuture.failedFuture(new BacnetException(
                                "Object list count out of range: " + count));
                    }
                    int total = (int) count;
                    // Elements are numbered from 1, so starting at 1 with an empty accumulator, a
                    // count of 3 reads indices 1, 2 and 3.
                    return readRemainingObjectList(
                            address,
                            deviceIdentifier,
                            total,
                            1,
                            new ArrayList<>());
                });
    }

    /**
     * Reads one object-list element per call, adds it to collected, and starts the next call only
     * after the current read completes, so requests go out one at a time in index order. Any
     * failed element read fails the whole future, and the elements collected so far are discarded.
     */
    private CompletableFuture<List<ObjectIdentifier>> readRemainingObjectList(
            final Address address,
            final ObjectIdentifier deviceIdentifier,
            final int total,
            final int index,
            final List<ObjectIdentifier> collected) {
        // This is the stop condition. For a total of 3, the call with index 4 returns the three
        // collected identifiers as an unmodifiable copy.
        if (index > total) {
            return CompletableFuture.completedFuture(List.copyOf(collected));
        }
        return propertyManager.readProperty(
                        address,
                        deviceIdentifier,
                        PropertyIdentifier.OBJECT_LIST,
                        Optional.of(Integer.valueOf(index)))
                .thenCompose(ack -> {
            // Each element reply is decoded as a single ObjectIdentifier.
            ObjectIdentifier id = ObjectIdentifier.decode(
                    DecodeBuffer.wrap(ack.propertyValue()));
            collected.add(id);
            // The next index is requested only after this element is added, which keeps collected
            // in index order.
            return readRemainingObjectList(
                    address,
                    deviceIdentifier,
                    total,
                    index + 1,
                    collected);
        });
    }

    /** Tells whether the failure message names an abort reason caused by a too large response. */
    private static boolean isSegmentationAbort(final BacnetException exception) {
        // Detection is by text: the message is searched for each abort reason's bacnetName. A null
        // message yields false, and a change in how those names appear in exception messages would
        // stop the fallback from triggering.
        String message = exception.getMessage();
        return message != null
                && (message.contains(AbortReason.BUFFER_OVERFLOW.bacnetName())
                || message.contains(AbortReason.SEGMENTATION_NOT_SUPPORTED.bacnetName())
                || message.contains(AbortReason.APDU_TOO_LONG.bacnetName()));
    }
}
