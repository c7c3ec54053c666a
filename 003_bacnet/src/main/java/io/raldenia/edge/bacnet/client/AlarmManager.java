package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.service.acknowledgement.GetAlarmSummaryAck;
import io.raldenia.edge.bacnet.service.acknowledgement.GetEnrollmentSummaryAck;
import io.raldenia.edge.bacnet.service.acknowledgement.GetEventInformationAck;
import io.raldenia.edge.bacnet.service.confirmed.AcknowledgeAlarmRequest;
import io.raldenia.edge.bacnet.service.confirmed.ConfirmedEventNotificationRequest;
import io.raldenia.edge.bacnet.service.confirmed.GetAlarmSummaryRequest;
import io.raldenia.edge.bacnet.service.confirmed.GetEnrollmentSummaryRequest;
import io.raldenia.edge.bacnet.service.confirmed.GetEventInformationRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.UnconfirmedEventNotificationRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Facade for the BACnet alarm-and-event services — {@code AcknowledgeAlarm},
 * {@code GetAlarmSummary}, {@code GetEnrollmentSummary}, {@code GetEventInformation} and the
 * event-notification senders — delegating the transport and service encoding to the shared
 * {@link LocalDevice}.
 */
public final class AlarmManager {

    private final LocalDevice localDevice;

    /**
     * Creates an alarm manager over the shared local device.
     *
     * @param localDevice the local BACnet device providing the transport
     */
    public AlarmManager(final LocalDevice localDevice) {
        // Checked at construction, so a missing device fails here rather than on the first send.
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
    }

    /**
     * Sends {@code AcknowledgeAlarm} to {@code destination}.
     *
     * @param destination the device to acknowledge the alarm on
     * @param request     the acknowledge-alarm request
     * @return a future that completes once the device has simple-acked the acknowledgement
     */
    public CompletableFuture<Void> acknowledgeAlarm(final Address destination, final AcknowledgeAlarmRequest request) {
        // Checked before encoding, so a null request fails on the caller's thread with the name
        // "request" before anything is sent. The destination is passed through as given.
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response =
                localDevice.sendConfirmedRequest(destination, ConfirmedServiceChoice.ACKNOWLEDGE_ALARM.number(), Encodings.encode(request));
        // Pass the same service choice as in the send above; the reply is checked against it, so
        // change both together.
        return ApduResponses.expectSimpleAck(response, ConfirmedServiceChoice.ACKNOWLEDGE_ALARM.number());
    }

    /**
     * Sends {@code GetAlarmSummary} to {@code destination}.
     *
     * @param destination the device to query
     * @return a future resolving to the decoded {@code GetAlarmSummaryAck}
     */
    public CompletableFuture<GetAlarmSummaryAck> getAlarmSummary(final Address destination) {
        // The caller supplies no request here; a fresh, parameterless GetAlarmSummaryRequest is
        // encoded on every call.
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination, ConfirmedServiceChoice.GET_ALARM_SUMMARY.number(), Encodings.encode(new GetAlarmSummaryRequest()));
        return ApduResponses.mapComplexAck(response, ConfirmedServiceChoice.GET_ALARM_SUMMARY.number(), GetAlarmSummaryAck::decode);
    }

    /**
     * Sends {@code GetEnrollmentSummary} to {@code destination}.
     *
     * @param destination the device to query
     * @param request     the enrollment-summary filter
     * @return a future resolving to the decoded {@code GetEnrollmentSummaryAck}
     */
    public CompletableFuture<GetEnrollmentSummaryAck> getEnrollmentSummary(
            final Address destination, final GetEnrollmentSummaryRequest request) {
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination, ConfirmedServiceChoice.GET_ENROLLMENT_SUMMARY.number(), Encodings.encode(request));
        return ApduResponses.mapComplexAck(response, ConfirmedServiceChoice.GET_ENROLLMENT_SUMMARY.number(), GetEnrollmentSummaryAck::decode);
    }

    /**
     * Sends {@code GetEventInformation} to {@code destination}.
     *
     * @param destination the device to query
     * @param request     the event-information query
     * @return a future resolving to the decoded {@code GetEventInformationAck}
     */
    public CompletableFuture<GetEventInformationAck> getEventInformation(
            final Address destination, final GetEventInformationRequest request) {
        Objects.requireNonNull(request, "request");
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination, ConfirmedServiceChoice.GET_EVENT_INFORMATION.number(), Encodings.encode(request));
        return ApduResponses.mapComplexAck(response, ConfirmedServiceChoice.GET_EVENT_INFORMATION.number(), GetEventInformationAck::decode);
    }

    /**
     * Sends a confirmed {@code ConfirmedEventNotification}.
     *
     * @param destination the device to notify
     * @param request     the confirmed event notification
     * @return a future that completes once the device has simple-acked the notification
     */
    public CompletableFuture<Void> sendEventNotification(final Address destination, final ConfirmedEventNotificationRequest request) {
        Objects.requireNonNull(request, "request");
        // This shares its name with the unconfirmed overload. The request's static type picks
        // which one runs, and only this one waits for a simple ack.
        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination, ConfirmedServiceChoice.CONFIRMED_EVENT_NOTIFICATION.number(), Encodings.encode(request));
        return ApduResponses.expectSimpleAck(response, ConfirmedServiceChoice.CONFIRMED_EVENT_NOTIFICATION.number());
    }

    /**
     * Sends an unconfirmed {@code UnconfirmedEventNotification}.
     *
     * @param destination the device to notify
     * @param request     the unconfirmed event notification
     */
    public void sendEventNotification(final Address destination, final UnconfirmedEventNotificationRequest request) {
        Objects.requireNonNull(request, "request");
        // An unconfirmed notification has no reply, so nothing is returned to wait on. Returning
        // normally only means the send was handed to the local device.
        localDevice.sendUnconfirmedRequest(destination, UnconfirmedServiceChoice.UNCONFIRMED_EVENT_NOTIFICATION.number(), Encodings.encode(request));
    }
}
