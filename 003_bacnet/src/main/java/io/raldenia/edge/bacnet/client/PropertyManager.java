/*
 * Sends BACnet confirmed requests to read one property, read many properties in one exchange, or
 * write a property, all through a single LocalDevice. Each method encodes a request object with
 * Encodings and passes the bytes and the service number to localDevice.sendConfirmedRequest. It
 * then turns the pending APDU future into a typed result with ApduResponses. The reads expect a
 * complex acknowledgement decoded by the ack type's decode method. The write expects a simple
 * acknowledgement and yields Void. The only state shared between calls is the LocalDevice.
 */
package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyAck;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadPropertyMultipleAck;
import io.raldenia.edge.bacnet.service.confirmed.ReadAccessSpecification;
import io.raldenia.edge.bacnet.service.confirmed.ReadPropertyMultipleRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReadPropertyRequest;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertyRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** BACnet property access helpers (ReadProperty, ReadPropertyMultiple, WriteProperty). */
public final class PropertyManager {
    private static final Logger log = LoggerFactory.getLogger(PropertyManager.class);

    /**
     * Transport for every request, fixed at construction and required non-null.
     */
    private final LocalDevice localDevice;

    public PropertyManager(final LocalDevice localDevice) {
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
    }

    /**
     * A null object identifier, property identifier or index Optional throws NullPointerException
     * at once, before anything is sent; the destination is handed to the transport as given.
     */
    public CompletableFuture<ReadPropertyAck> readProperty(
            final Address destination,
            final ObjectIdentifier objectIdentifier,
            final PropertyIdentifier propertyIdentifier,
            final Optional<Integer> propertyArrayIndex
    ) {
        ReadPropertyRequest request = new ReadPropertyRequest(
                Objects.requireNonNull(objectIdentifier, "objectIdentifier"),
                Objects.requireNonNull(propertyIdentifier, "propertyIdentifier"),
                Objects.requireNonNull(propertyArrayIndex, "propertyArrayIndex")
        );
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.READ_PROPERTY.number(),
                Encodings.encode(request)
        );
        // The same service number is used for the send and for mapComplexAck, so the reply is
        // decoded with ReadPropertyAck::decode under the service it was requested for.
        return ApduResponses.mapComplexAck(response, ConfirmedServiceChoice.READ_PROPERTY.number(), ReadPropertyAck::decode);
    }

    /**
     * Reads the property without an array index by passing Optional.empty().
     */
    public CompletableFuture<ReadPropertyAck> readProperty(
            final Address destination,
            final ObjectIdentifier objectIdentifier,
            final PropertyIdentifier propertyIdentifier
    ) {
        return readProperty(destination, objectIdentifier, propertyIdentifier, Optional.empty());
    }

    public CompletableFuture<ReadPropertyMultipleAck> readPropertyMultiple(
            final Address destination,
            final List<ReadAccessSpecification> readAccessSpecifications
    ) {
        // The specification list is wrapped as it is in one request, so every entry travels in a
        // single exchange and the answer comes back as one ReadPropertyMultipleAck; only a null
        // list is rejected here.
        ReadPropertyMultipleRequest request = new ReadPropertyMultipleRequest(
                Objects.requireNonNull(readAccessSpecifications, "readAccessSpecifications")
        );
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.READ_PROPERTY_MULTIPLE.number(),
                Encodings.encode(request)
        );
        return ApduResponses.mapComplexAck(response, ConfirmedServiceChoice.READ_PROPERTY_MULTIPLE.number(), ReadPropertyMultipleAck::decode);
    }

    /**
     * Only a null request is rejected before sending. The returned future carries no value; its
     * outcome is what expectSimpleAck derives from the reply for the WriteProperty service number.
     */
    public CompletableFuture<Void> writeProperty(final Address destination, final WritePropertyRequest request) {
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.WRITE_PROPERTY.number(),
                Encodings.encode(request)
        );
        return ApduResponses.expectSimpleAck(response, ConfirmedServiceChoice.WRITE_PROPERTY.number());
    }
}
