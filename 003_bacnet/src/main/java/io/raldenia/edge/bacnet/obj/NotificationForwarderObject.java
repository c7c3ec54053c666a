/*
 * Keeps a notification forwarder's settings as readable and writable properties and relays
 * incoming event notifications to its recipients. forward() checks its gates in a fixed order: out
 * of service or detection disabled, then local-only, then the process-identifier filter, then the
 * port filter. Only then does it encode the notification once and send the same bytes to each
 * destination. The three list properties are read through copies and are replaced either wholesale
 * by list writes or one element at a time by writeArrayElement. Subscribed recipients are stored
 * and reported, but forward() only sends to the recipient list.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.Destination;
import io.raldenia.edge.bacnet.type.constructed.EventNotificationSubscription;
import io.raldenia.edge.bacnet.type.constructed.PortPermission;
import io.raldenia.edge.bacnet.type.constructed.ProcessIdSelection;
import io.raldenia.edge.bacnet.type.constructed.Recipient;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Notification Forwarder object, which forwards event notifications to its configured recipients. */
public final class NotificationForwarderObject extends BacnetObject {

  private static final Logger log = LoggerFactory.getLogger(NotificationForwarderObject.class);
  private static final int STATUS_FLAGS_LENGTH = 4;

  /**
   * Besides blocking forwarding, this also drives the fourth status flag.
   */
  private boolean outOfService;
  private boolean localForwardingOnly;
  /**
   * Starts true, so a newly created forwarder forwards without any configuration.
   */
  private boolean eventDetectionEnable = true;
  private boolean reliabilityEvaluationInhibit;
  /**
   * The default All selection accepts every process identifier.
   */
  private ProcessIdSelection processIdentifierFilter = new ProcessIdSelection.All();
  /**
   * forward() walks this list in order, so the configured order is the send order.
   */
  private final List<Destination> recipientList = new ArrayList<>();
  /**
   * Per-port switches; a port with no entry here counts as enabled.
   */
  private final List<PortPermission> portFilter = new ArrayList<>();
  private final List<EventNotificationSubscription> subscribedRecipients = new ArrayList<>();

  public NotificationForwarderObject(int instanceNumber, String objectName) {
    super(new ObjectIdentifier(ObjectType.NOTIFICATION_FORWARDER.number(), instanceNumber),
        objectName);
    // The read suppliers read the fields lazily, so reads reflect any value stored later by the
    // write handlers.
    registerStandardProperties();
    registerWritableProperties();
  }

  private void registerStandardProperties() {
    // The description is always an empty string, and no writer is registered for it.
    registerProperty(PropertyIdentifier.DESCRIPTION, () -> new CharacterString(""));
    registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
    // Event state and reliability are constants, so setting reliability-evaluation-inhibit does
    // not change what is reported.
    registerProperty(PropertyIdentifier.EVENT_STATE, () -> EventState.NORMAL);
    registerProperty(PropertyIdentifier.RELIABILITY, () -> Reliability.NO_FAULT_DETECTED);
    registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
    registerProperty(PropertyIdentifier.LOCAL_FORWARDING_ONLY,
        () -> new BacnetBoolean(localForwardingOnly));
    registerProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE,
        () -> new BacnetBoolean(eventDetectionEnable));
    registerProperty(PropertyIdentifier.RELIABILITY_EVALUATION_INHIBIT,
        () -> new BacnetBoolean(reliabilityEvaluationInhibit));
    registerProperty(PropertyIdentifier.PROCESS_IDENTIFIER_FILTER, () -> processIdentifierFilter);
    // Each read returns a fresh copy, so a caller that changes the result cannot alter the stored
    // list.
    registerListProperty(PropertyIdentifier.RECIPIENT_LIST, () -> new ArrayList<>(recipientList));
    registerListProperty(PropertyIdentifier.PORT_FILTER, () -> new ArrayList<>(portFilter));
    registerListProperty(PropertyIdentifier.SUBSCRIBED_RECIPIENTS,
        () -> new ArrayList<>(subscribedRecipients));
  }

  private void registerWritableProperties() {
    // Each boolean writer decodes the raw value bytes as a BACnet boolean; unlike the list
    // writers, a decode failure is not wrapped in a ServiceException here.
    registerWritableProperty(PropertyIdentifier.OUT_OF_SERVICE,
        valueBytes -> outOfService = BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value());
    registerWritableProperty(PropertyIdentifier.LOCAL_FORWARDING_ONLY,
        valueBytes -> localForwardingOnly =
            BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value());
    registerWritableProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE,
        valueBytes -> eventDetectionEnable =
            BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value());
    registerWritableProperty(PropertyIdentifier.RELIABILITY_EVALUATION_INHIBIT,
        valueBytes -> reliabilityEvaluationInhibit =
            BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value());
    registerWritableProperty(PropertyIdentifier.PROCESS_IDENTIFIER_FILTER,
        this::writeProcessIdentifierFilter);
    registerWritableProperty(PropertyIdentifier.RECIPIENT_LIST, this::writeRecipientList);
    registerWritableProperty(PropertyIdentifier.PORT_FILTER, this::writePortFilter);
    registerWritableProperty(PropertyIdentifier.SUBSCRIBED_RECIPIENTS,
        this::writeSubscribedRecipients);
  }

  /**
   * Forwards an event notification to every configured recipient. Nothing is forwarded while the
   * object is out of service, event detection is disabled, or a filter rejects the notification.
   *
   * @param localDevice transport used to issue forwarded notifications
   * @param source source address of the notification
   * @param portId port on which the notification arrived
   * @param isLocal {@code true} if the source is local to this forwarder
   * @param notification decoded event notification service
   */
  public void forward(
      LocalDevice localDevice,
      Address source,
      int portId,
      boolean isLocal,
      EventNotification notification) {
    // This gate returns without logging, unlike the gates below.
    if (outOfService || !eventDetectionEnable) {
      return;
    }
    // Whether the source is local is decided by the caller and passed in as isLocal.
    if (localForwardingOnly && !isLocal) {
      log.debug("Skipping forwarding from {} because local-forwarding-only is enabled", source);
      return;
    }
    if (!processIdentifierMatches(notification.processIdentifier())) {
      log.debug(
          "Skipping forwarding from {} because process identifier {} does not match",
          source,
          notification.processIdentifier());
      return;
    }
    // The port check comes last among the gates, so a notification rejected earlier never reaches
    // the port filter.
    if (!portEnabled(portId)) {
      log.debug("Skipping forwarding from {} because port {} is not enabled", source, portId);
      return;
    }
    // Encoding happens once, outside the loop, so every recipient gets identical bytes; with an
    // empty recipient list nothing is sent.
    byte[] encoded = encode(notification);
    for (Destination destination : recipientList) {
      sendToDestination(localDevice, encoded, destination);
    }
  }

  private boolean processIdentifierMatches(UnsignedInteger processIdentifier) {
    // The pattern switch has no default, so it must cover every selection kind; a new kind needs a
    // new case here.
    return switch (processIdentifierFilter) {
      case ProcessIdSelection.All all -> true;
      // Matches only when the notification's identifier equals the configured one by value.
      case ProcessIdSelection.ProcessId processIdSelection ->
          processIdentifier.equals(processIdSelection.processIdentifier());
    };
  }

  /**
   * The first entry for the port decides the result. For example, a filter of [(port 1, disabled),
   * (port 1, enabled)] reports port 1 as disabled. An empty filter enables every port.
   */
  private boolean portEnabled(int portId) {
    for (PortPermission portPermission : portFilter) {
      if (portPermission.portId().value() == portId) {
        return portPermission.enabled().value();
      }
    }
    return true;
  }

  private void sendToDestination(
      LocalDevice localDevice, byte[] encoded, Destination destination) {
    Address target = resolveAddress(destination);
    // A destination whose address cannot be resolved is skipped, and the loop in forward() carries
    // on with the next one.
    if (target == null) {
      return;
    }
    // The confirmed path does not wait: the loop continues at once, and the acknowledgement or
    // failure is only logged when the future completes.
    if (destination.issueConfirmedNotifications()) {
      var future =
          localDevice.sendConfirmedRequest(
              target, ConfirmedServiceChoice.CONFIRMED_EVENT_NOTIFICATION.number(), encoded);
      future.whenComplete(
          (response, error) -> {
            if (error != null) {
              log.warn("Confirmed forwarded event notification to {} failed", target, error);
            } else {
              log.debug("Confirmed forwarded event notification to {} acked: {}", target, response);
            }
          });
    } else {
      // The unconfirmed path expects no reply, so it is logged as forwarded as soon as the send
      // call returns.
      localDevice.sendUnconfirmedRequest(
          target, UnconfirmedServiceChoice.UNCONFIRMED_EVENT_NOTIFICATION.number(), encoded);
      log.debug("Forwarded unconfirmed event notification to {}", target);
    }
  }

  private Address resolveAddress(Destination destination) {
    Recipient recipient = destination.recipient();
    if (recipient instanceof Recipient.AddressRecipient addressRecipient) {
      return addressRecipient.address();
    }
    // Device recipients are logged and then fall through to null, like any other recipient kind.
    if (recipient instanceof Recipient.DeviceRecipient deviceRecipient) {
      log.debug(
          "Device recipients are not yet resolvable for forwarding: {}",
          deviceRecipient.deviceIdentifier());
    }
    return null;
  }

  /**
   * Only the service payload is encoded here; the service choice number is passed separately when
   * sending.
   */
  private static byte[] encode(EventNotification eventNotification) {
    EncodeBuffer buffer = new EncodeBuffer();
    eventNotification.encode(buffer);
    return buffer.toByteArray();
  }

  private void writeProcessIdentifierFilter(byte[] valueBytes) throws ServiceException {
    try {
      // The field is assigned only after decoding succeeds, so a malformed value leaves the
      // previous filter in place. Any RuntimeException becomes a PROPERTY/OTHER ServiceException.
      processIdentifierFilter = ProcessIdSelection.decode(DecodeBuffer.wrap(valueBytes));
    } catch (RuntimeException e) {
      throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
    }
  }

  private void writeRecipientList(byte[] valueBytes) throws ServiceException {
    try {
      // The whole payload is decoded into a temporary list first, and the stored list is cleared
      // only after every entry decodes. A malformed payload therefore leaves the old list intact,
      // while an empty payload empties it.
      List<Destination> destinations = new ArrayList<>();
      DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
      while (buffer.hasRemaining()) {
        destinations.add(Destination.decode(buffer));
      }
      recipientList.clear();
      recipientList.addAll(destinations);
    } catch (RuntimeException e) {
      throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
    }
  }

  private void writePortFilter(byte[] valueBytes) throws ServiceException {
    try {
      // Uses the same decode-then-swap pattern as writeRecipientList, so a failed write leaves the
      // port filter unchanged.
      List<PortPermission> permissions = new ArrayList<>();
      DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
      while (buffer.hasRemaining()) {
        permissions.add(PortPermission.decode(buffer));
      }
      portFilter.clear();
      portFilter.addAll(permissions);
    } catch (RuntimeException e) {
      throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
    }
  }

  private void writeSubscribedRecipients(byte[] valueBytes) throws ServiceException {
    try {
      // Uses the same decode-then-swap pattern, so a failed write leaves the subscriptions
      // unchanged.
      List<EventNotificationSubscription> subscriptions = new ArrayList<>();
      DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
      while (buffer.hasRemaining()) {
        subscriptions.add(EventNotificationSubscription.decode(buffer));
      }
      subscribedRecipients.clear();
      subscribedRecipients.addAll(subscriptions);
    } catch (RuntimeException e) {
      throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
    }
  }

  @Override
  protected void writeArrayElement(
      PropertyIdentifier propertyIdentifier, int arrayIndex, byte[] valueBytes)
      throws ServiceException {
    // Array indexes are 1-based, so index 1 replaces list element 0. Only existing elements can be
    // replaced; the lists cannot grow this way. The value is decoded before set(), so a decode
    // failure leaves the element unchanged.
    try {
      if (propertyIdentifier == PropertyIdentifier.RECIPIENT_LIST) {
        requireIndex(recipientList.size(), arrayIndex);
        recipientList.set(arrayIndex - 1, Destination.decode(DecodeBuffer.wrap(valueBytes)));
      } else if (propertyIdentifier == PropertyIdentifier.PORT_FILTER) {
        requireIndex(portFilter.size(), arrayIndex);
        portFilter.set(arrayIndex - 1, PortPermission.decode(DecodeBuffer.wrap(valueBytes)));
      } else if (propertyIdentifier == PropertyIdentifier.SUBSCRIBED_RECIPIENTS) {
        requireIndex(subscribedRecipients.size(), arrayIndex);
        subscribedRecipients.set(
            arrayIndex - 1,
            EventNotificationSubscription.decode(DecodeBuffer.wrap(valueBytes)));
      } else {
        // Other properties go to the base class, and its RuntimeExceptions are wrapped the same
        // way.
        super.writeArrayElement(propertyIdentifier, arrayIndex, valueBytes);
      }
    } catch (RuntimeException e) {
      throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
    }
  }

  private void requireIndex(int size, int arrayIndex) throws ServiceException {
    // For a list of size 3, indexes 0 and 4 are rejected. An empty list rejects every index, and
    // the message reads "out of range 1..0".
    if (arrayIndex < 1 || arrayIndex > size) {
      throw new ServiceException(
          ErrorClass.PROPERTY,
          ErrorCode.INVALID_ARRAY_INDEX,
          "Array index " + arrayIndex + " is out of range 1.." + size);
    }
  }

  private BitString statusFlags() {
    // Only the fourth flag can be set, and it mirrors outOfService; the first three are always
    // false.
    return new BitString(new boolean[] {false, false, false, outOfService});
  }
}
