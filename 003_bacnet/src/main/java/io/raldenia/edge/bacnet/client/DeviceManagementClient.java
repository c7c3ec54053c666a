/*
 * Turns device-management, messaging, private-transfer, audit, life-safety, virtual-terminal and
 * time-synchronization requests into outgoing APDUs through one shared LocalDevice. Each confirmed
 * method null-checks its request, encodes it with Encodings and sends it with sendConfirmedRequest
 * under a ConfirmedServiceChoice number. It then passes the pending reply and that same number to
 * ApduResponses: expectSimpleAck gives a Void result, and mapComplexAck with an ack decoder gives
 * a typed result. The unconfirmed methods encode and send with sendUnconfirmedRequest and return
 * nothing, so callers get no reply or completion signal. The class keeps no other state, and its
 * methods do not depend on call order.
 */
package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.service.acknowledgement.AuditLogQueryAck;
import io.raldenia.edge.bacnet.service.acknowledgement.AuthRequestAck;
import io.raldenia.edge.bacnet.service.acknowledgement.ConfirmedPrivateTransferAck;
import io.raldenia.edge.bacnet.service.acknowledgement.VtDataAck;
import io.raldenia.edge.bacnet.service.acknowledgement.VtOpenAck;
import io.raldenia.edge.bacnet.service.confirmed.AuditLogQueryRequest;
import io.raldenia.edge.bacnet.service.confirmed.AuthRequestRequest;
import io.raldenia.edge.bacnet.service.confirmed.ConfirmedAuditNotificationRequest;
import io.raldenia.edge.bacnet.service.confirmed.ConfirmedPrivateTransferRequest;
import io.raldenia.edge.bacnet.service.confirmed.ConfirmedTextMessageRequest;
import io.raldenia.edge.bacnet.service.confirmed.DeviceCommunicationControlRequest;
import io.raldenia.edge.bacnet.service.confirmed.LifeSafetyOperationRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReinitializeDeviceRequest;
import io.raldenia.edge.bacnet.service.confirmed.VtCloseRequest;
import io.raldenia.edge.bacnet.service.confirmed.VtDataRequest;
import io.raldenia.edge.bacnet.service.confirmed.VtOpenRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.TimeSynchronizationRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UTCTimeSynchronizationRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UnconfirmedPrivateTransferRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UnconfirmedTextMessageRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Device-management and time-synchronization helpers. */
public final class DeviceManagementClient {
    /**
     * This is the only state, and every method sends through it. The destination is chosen per
     * call, so one client serves any number of remote devices.
     */
    private final LocalDevice localDevice;

    /** Creates a device-management client. */
    public DeviceManagementClient(final LocalDevice localDevice) {
        // Checking here makes a missing device fail at construction, with "localDevice" in the
        // message, instead of failing at the first send.
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
    }

    /** Sends DeviceCommunicationControl-Request. */
    public CompletableFuture<Void> deviceCommunicationControl(
            final Address destination,
            final DeviceCommunicationControlRequest request) {
        // Checking before encoding makes a null request fail with a NullPointerException naming
        // "request", instead of failing somewhere inside Encodings.
        Objects.requireNonNull(request, "request");
        // sendConfirmedRequest returns a future of the raw reply APDU. The
        // DEVICE_COMMUNICATION_CONTROL number is given again to expectSimpleAck below, so changing
        // the service on one call means changing it on the other too.
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.DEVICE_COMMUNICATION_CONTROL.number(),
                Encodings.encode(request));
        // The returned future carries no value, only completion or failure as ApduResponses
        // produces it from the reply.
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.DEVICE_COMMUNICATION_CONTROL.number());
    }

    /** Sends ReinitializeDevice-Request. */
    public CompletableFuture<Void> reinitializeDevice(
            final Address destination,
            final ReinitializeDeviceRequest request) {
        // Same send-then-expect-simple-ack shape as deviceCommunicationControl, keyed by
        // REINITIALIZE_DEVICE in both calls.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.REINITIALIZE_DEVICE.number(),
                Encodings.encode(request));
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.REINITIALIZE_DEVICE.number());
    }

    /** Sends TimeSynchronization-Request. */
    public void timeSynchronization(
            final Address destination, final DateTime dateTime) {
        // Only dateTime is checked. The TimeSynchronizationRequest wrapper is built here, so
        // callers pass a bare DateTime rather than a request object.
        Objects.requireNonNull(dateTime, "dateTime");
        // This is an unconfirmed send, so the method returns nothing and the caller learns nothing
        // of delivery or rejection.
        localDevice.sendUnconfirmedRequest(
                destination,
                UnconfirmedServiceChoice.TIME_SYNCHRONIZATION.number(),
                Encodings.encode(new TimeSynchronizationRequest(dateTime)));
    }

    /** Sends UTC-TimeSynchronization-Request. */
    public void utcTimeSynchronization(
            final Address destination, final DateTime dateTime) {
        // This works like timeSynchronization but uses the UTC wrapper and UTC service number. No
        // conversion is applied to dateTime, so the same value goes into either wrapper.
        Objects.requireNonNull(dateTime, "dateTime");
        localDevice.sendUnconfirmedRequest(
                destination,
                UnconfirmedServiceChoice.UTC_TIME_SYNCHRONIZATION.number(),
                Encodings.encode(new UTCTimeSynchronizationRequest(dateTime)));
    }

    /** Sends ConfirmedTextMessage-Request. */
    public CompletableFuture<Void> textMessage(
            final Address destination,
            final ConfirmedTextMessageRequest request) {
        // textMessage is overloaded on the request type. A ConfirmedTextMessageRequest selects
        // this confirmed form, which returns a future; an UnconfirmedTextMessageRequest selects
        // the void form below. A bare null literal matches both and does not compile.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.CONFIRMED_TEXT_MESSAGE.number(),
                Encodings.encode(request));
        // A confirmed text message completes with no value once the simple acknowledgement path
        // finishes.
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.CONFIRMED_TEXT_MESSAGE.number());
    }

    /** Sends UnconfirmedTextMessage-Request. */
    public void textMessage(
            final Address destination,
            final UnconfirmedTextMessageRequest request) {
        // Unconfirmed counterpart of the method above: same name, no reply future.
        Objects.requireNonNull(request, "request");
        localDevice.sendUnconfirmedRequest(
                destination,
                UnconfirmedServiceChoice.UNCONFIRMED_TEXT_MESSAGE.number(),
                Encodings.encode(request));
    }

    /** Sends ConfirmedPrivateTransfer-Request. */
    public CompletableFuture<ConfirmedPrivateTransferAck> privateTransfer(
            final Address destination,
            final ConfirmedPrivateTransferRequest request) {
        // privateTransfer follows the same overload split as textMessage. This confirmed form is
        // the only one that yields data back.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.CONFIRMED_PRIVATE_TRANSFER.number(),
                Encodings.encode(request));
        // Because ConfirmedPrivateTransferAck::decode is passed as the decoder, the future
        // completes with the decoded acknowledgement rather than the raw APDU.
        return ApduResponses.mapComplexAck(
                response,
                ConfirmedServiceChoice.CONFIRMED_PRIVATE_TRANSFER.number(),
                ConfirmedPrivateTransferAck::decode);
    }

    /** Sends UnconfirmedPrivateTransfer-Request. */
    public void privateTransfer(
            final Address destination,
            final UnconfirmedPrivateTransferRequest request) {
        // In this unconfirmed form, the method has no return path for anything the receiver
        // produces.
        Objects.requireNonNull(request, "request");
        localDevice.sendUnconfirmedRequest(
                destination,
                UnconfirmedServiceChoice.UNCONFIRMED_PRIVATE_TRANSFER.number(),
                Encodings.encode(request));
    }

    /** Sends ConfirmedAuditNotification-Request. */
    public CompletableFuture<Void> confirmedAuditNotification(
            final Address destination,
            final ConfirmedAuditNotificationRequest request) {
        // ConfirmedAuditNotification uses the simple-ack path, so acceptance shows only as
        // completion of a Void future.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.CONFIRMED_AUDIT_NOTIFICATION.number(),
                Encodings.encode(request));
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.CONFIRMED_AUDIT_NOTIFICATION.number());
    }

    /** Sends LifeSafetyOperation-Request. */
    public CompletableFuture<Void> lifeSafetyOperation(
            final Address destination,
            final LifeSafetyOperationRequest request) {
        // LifeSafetyOperation also uses the simple-ack path, under its own service number in both
        // calls.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.LIFE_SAFETY_OPERATION.number(),
                Encodings.encode(request));
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.LIFE_SAFETY_OPERATION.number());
    }

    /** Sends AuditLogQuery-Request. */
    public CompletableFuture<AuditLogQueryAck> auditLogQuery(
            final Address destination, final AuditLogQueryRequest request) {
        // AuditLogQuery maps the complex acknowledgement through AuditLogQueryAck::decode into a
        // typed result.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.AUDIT_LOG_QUERY.number(),
                Encodings.encode(request));
        return ApduResponses.mapComplexAck(
                response,
                ConfirmedServiceChoice.AUDIT_LOG_QUERY.number(),
                AuditLogQueryAck::decode);
    }

    /** Sends VT-Open-Request. */
    public CompletableFuture<VtOpenAck> vtOpen(
            final Address destination, final VtOpenRequest request) {
        // VT-Open yields a VtOpenAck. vtData and vtClose take their own request objects, and this
        // class holds no session state linking the three calls.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.VT_OPEN.number(),
                Encodings.encode(request));
        return ApduResponses.mapComplexAck(
                response,
                ConfirmedServiceChoice.VT_OPEN.number(),
                VtOpenAck::decode);
    }

    /** Sends VT-Close-Request. */
    public CompletableFuture<Void> vtClose(
            final Address destination, final VtCloseRequest request) {
        // VT-Close needs only a simple acknowledgement, so its future carries no value.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.VT_CLOSE.number(),
                Encodings.encode(request));
        return ApduResponses.expectSimpleAck(
                response,
                ConfirmedServiceChoice.VT_CLOSE.number());
    }

    /** Sends VT-Data-Request. */
    public CompletableFuture<VtDataAck> vtData(
            final Address destination, final VtDataRequest request) {
        // VT-Data returns a VtDataAck decoded from the complex acknowledgement.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.VT_DATA.number(),
                Encodings.encode(request));
        return ApduResponses.mapComplexAck(
                response,
                ConfirmedServiceChoice.VT_DATA.number(),
                VtDataAck::decode);
    }

    /** Sends AuthRequest-Request. */
    public CompletableFuture<AuthRequestAck> authRequest(
            final Address destination, final AuthRequestRequest request) {
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.AUTH_REQUEST.number(),
                Encodings.encode(request));
        // AuthRequest's reply is decoded by AuthRequestAck::decode under the same AUTH_REQUEST
        // number used to send.
        return ApduResponses.mapComplexAck(
                response,
                ConfirmedServiceChoice.AUTH_REQUEST.number(),
                AuthRequestAck::decode);
    }
}
