/*
 * Wraps AtomicReadFile and AtomicWriteFile for one LocalDevice. Each operation has a convenience
 * overload that builds the request from the file identifier, start position and count or data,
 * then delegates to the request overload. That overload encodes the request, sends it with
 * sendConfirmedRequest and maps the complex acknowledgement to a typed ack through
 * ApduResponses.mapComplexAck. Apart from the device, the class keeps no state, so calls are
 * independent of one another.
 */
package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.service.acknowledgement.AtomicReadFileAck;
import io.raldenia.edge.bacnet.service.acknowledgement.AtomicWriteFileAck;
import io.raldenia.edge.bacnet.service.confirmed.AtomicReadFileRequest;
import io.raldenia.edge.bacnet.service.confirmed.AtomicWriteFileRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** File-access helpers for AtomicReadFile and AtomicWriteFile. */
public final class FileClient {
    /**
     * This is the sender shared by all four methods.
     */
    private final LocalDevice localDevice;

    /** Creates a file client for one local device. */
    public FileClient(final LocalDevice localDevice) {
        // A null device fails here at construction rather than on the first file request.
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
    }

    /** Reads an atomic stream or record block of file data. */
    public CompletableFuture<AtomicReadFileAck> atomicReadFile(
            final Address destination,
            final ObjectIdentifier fileIdentifier,
            final long fileStartPosition,
            final long requestedOctetCount) {
        // This method checks none of its arguments itself; they reach the AtomicReadFileRequest
        // constructor unchanged and then the overload below.
        return atomicReadFile(
                destination,
                new AtomicReadFileRequest(
                        fileIdentifier, fileStartPosition, requestedOctetCount));
    }

    /** Reads an atomic stream or record block of file data. */
    public CompletableFuture<AtomicReadFileAck> atomicReadFile(
            final Address destination, final AtomicReadFileRequest request) {
        // The convenience overload always passes a freshly built request, so this check only
        // catches direct callers passing null.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.ATOMIC_READ_FILE.number(),
                Encodings.encode(request));
        // The ATOMIC_READ_FILE number must match the one used to send, and
        // AtomicReadFileAck::decode turns the reply body into the typed ack.
        return ApduResponses.mapComplexAck(
                response,
                ConfirmedServiceChoice.ATOMIC_READ_FILE.number(),
                AtomicReadFileAck::decode);
    }

    /** Writes an atomic stream or record block of file data. */
    public CompletableFuture<AtomicWriteFileAck> atomicWriteFile(
            final Address destination,
            final ObjectIdentifier fileIdentifier,
            final long fileStartPosition,
            final byte[] fileData) {
        // fileData is handed by reference to AtomicWriteFileRequest, and this method makes no copy
        // of its own.
        return atomicWriteFile(
                destination,
                new AtomicWriteFileRequest(fileIdentifier, fileStartPosition, fileData));
    }

    /** Writes an atomic stream or record block of file data. */
    public CompletableFuture<AtomicWriteFileAck> atomicWriteFile(
            final Address destination, final AtomicWriteFileRequest request) {
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.ATOMIC_WRITE_FILE.number(),
                Encodings.encode(request));
        // Writes also expect a complex acknowledgement, decoded by AtomicWriteFileAck::decode,
        // rather than a simple ack.
        return ApduResponses.mapComplexAck(
                response,
                ConfirmedServiceChoice.ATOMIC_WRITE_FILE.number(),
                AtomicWriteFileAck::decode);
    }
}
