/*
 * Forwards each registered confirmed or unconfirmed service handler to the local device under the
 * service's numeric choice, and records which services are advertised. For each registration the
 * registry also looks the choice up in one of two static tables. A hit reassigns the shared
 * `supported` value with that service's bit set through `withSupported`. A miss still registers
 * the handler but sets no bit. `servicesSupported` returns whatever has been built up to the
 * moment it is called, so it should be read after all registrations are done.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.transport.ConfirmedServiceHandler;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.transport.UnconfirmedServiceHandler;
import io.raldenia.edge.bacnet.type.constructed.ServicesSupported;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;

import java.util.Map;

/**
 * Registers BACnet application-service handlers with the local device and
 * maintains the BACnet Services-Supported bit string.
 */
final class BacnetApplicationServiceRegistry {

    /**
     * Receives every handler; the registry keeps no handlers of its own and only passes them on.
     */
    private final LocalDevice localDevice;
    /**
     * Not final because each mapped registration reassigns it with the result of `withSupported`.
     */
    private ServicesSupported supported = new ServicesSupported();

    BacnetApplicationServiceRegistry(final LocalDevice localDevice) {
        this.localDevice = localDevice;
    }

    /**
     * The handler is registered before the bit is set. Registering the same choice twice sets the
     * same bit again, so duplicates leave the bit string as it was.
     */
    void registerConfirmed(final ConfirmedServiceChoice choice, final ConfirmedServiceHandler handler) {
        localDevice.registerConfirmedServiceHandler(choice.number(), handler);
        // `Map.get` gives null for a choice with no table entry. A null choice would already have
        // failed at `choice.number()`.
        final var bit = CONFIRMED_SERVICE_BITS.get(choice);
        // Unmapped choices are dispatched to their handler but are not advertised in
        // Services-Supported.
        if (bit != null) {
            supported = supported.withSupported(bit, true);
        }
    }

    /**
     * Same steps as `registerConfirmed`, using the unconfirmed handler table and
     * `UNCONFIRMED_SERVICE_BITS`.
     */
    void registerUnconfirmed(final UnconfirmedServiceChoice choice, final UnconfirmedServiceHandler handler) {
        localDevice.registerUnconfirmedServiceHandler(choice.number(), handler);
        final var bit = UNCONFIRMED_SERVICE_BITS.get(choice);
        if (bit != null) {
            supported = supported.withSupported(bit, true);
        }
    }

    /**
     * Reflects only the registrations made before this call. Anything read earlier shows a partial
     * set of services.
     */
    ServicesSupported servicesSupported() {
        return supported;
    }

    /**
     * Maps each confirmed service choice to its Services-Supported bit. `Map.ofEntries` yields an
     * unmodifiable map and rejects duplicate keys when the class is initialised, so adding a
     * service means adding one entry with a distinct key.
     */
    private static final Map<ConfirmedServiceChoice, ServicesSupported.Service> CONFIRMED_SERVICE_BITS = Map.ofEntries(
            Map.entry(ConfirmedServiceChoice.ACKNOWLEDGE_ALARM, ServicesSupported.Service.ACKNOWLEDGE_ALARM),
            Map.entry(ConfirmedServiceChoice.CONFIRMED_EVENT_NOTIFICATION,
                    ServicesSupported.Service.CONFIRMED_EVENT_NOTIFICATION),
            Map.entry(ConfirmedServiceChoice.GET_ALARM_SUMMARY, ServicesSupported.Service.GET_ALARM_SUMMARY),
            Map.entry(ConfirmedServiceChoice.GET_ENROLLMENT_SUMMARY, ServicesSupported.Service.GET_ENROLLMENT_SUMMARY),
            Map.entry(ConfirmedServiceChoice.SUBSCRIBE_COV, ServicesSupported.Service.SUBSCRIBE_COV),
            Map.entry(ConfirmedServiceChoice.ATOMIC_READ_FILE, ServicesSupported.Service.ATOMIC_READ_FILE),
            Map.entry(ConfirmedServiceChoice.ATOMIC_WRITE_FILE, ServicesSupported.Service.ATOMIC_WRITE_FILE),
            Map.entry(ConfirmedServiceChoice.ADD_LIST_ELEMENT, ServicesSupported.Service.ADD_LIST_ELEMENT),
            Map.entry(ConfirmedServiceChoice.REMOVE_LIST_ELEMENT, ServicesSupported.Service.REMOVE_LIST_ELEMENT),
            Map.entry(ConfirmedServiceChoice.CREATE_OBJECT, ServicesSupported.Service.CREATE_OBJECT),
            Map.entry(ConfirmedServiceChoice.DELETE_OBJECT, ServicesSupported.Service.DELETE_OBJECT),
            Map.entry(ConfirmedServiceChoice.READ_PROPERTY, ServicesSupported.Service.READ_PROPERTY),
            Map.entry(ConfirmedServiceChoice.READ_PROPERTY_MULTIPLE, ServicesSupported.Service.READ_PROPERTY_MULTIPLE),
            Map.entry(ConfirmedServiceChoice.WRITE_PROPERTY, ServicesSupported.Service.WRITE_PROPERTY),
            Map.entry(ConfirmedServiceChoice.WRITE_PROPERTY_MULTIPLE, ServicesSupported.Service.WRITE_PROPERTY_MULTIPLE),
            Map.entry(ConfirmedServiceChoice.DEVICE_COMMUNICATION_CONTROL,
                    ServicesSupported.Service.DEVICE_COMMUNICATION_CONTROL),
            Map.entry(ConfirmedServiceChoice.CONFIRMED_PRIVATE_TRANSFER,
                    ServicesSupported.Service.CONFIRMED_PRIVATE_TRANSFER),
            Map.entry(ConfirmedServiceChoice.CONFIRMED_TEXT_MESSAGE, ServicesSupported.Service.CONFIRMED_TEXT_MESSAGE),
            Map.entry(ConfirmedServiceChoice.REINITIALIZE_DEVICE, ServicesSupported.Service.REINITIALIZE_DEVICE),
            Map.entry(ConfirmedServiceChoice.VT_OPEN, ServicesSupported.Service.VT_OPEN),
            Map.entry(ConfirmedServiceChoice.VT_CLOSE, ServicesSupported.Service.VT_CLOSE),
            Map.entry(ConfirmedServiceChoice.VT_DATA, ServicesSupported.Service.VT_DATA),
            Map.entry(ConfirmedServiceChoice.READ_RANGE, ServicesSupported.Service.READ_RANGE),
            Map.entry(ConfirmedServiceChoice.LIFE_SAFETY_OPERATION, ServicesSupported.Service.LIFE_SAFETY_OPERATION),
            Map.entry(ConfirmedServiceChoice.SUBSCRIBE_COV_PROPERTY, ServicesSupported.Service.SUBSCRIBE_COV_PROPERTY),
            Map.entry(ConfirmedServiceChoice.GET_EVENT_INFORMATION, ServicesSupported.Service.GET_EVENT_INFORMATION),
            Map.entry(ConfirmedServiceChoice.SUBSCRIBE_COV_PROPERTY_MULTIPLE,
                    ServicesSupported.Service.SUBSCRIBE_COV_PROPERTY_MULTIPLE),
            Map.entry(ConfirmedServiceChoice.CONFIRMED_COV_NOTIFICATION_MULTIPLE,
                    ServicesSupported.Service.CONFIRMED_COV_NOTIFICATION_MULTIPLE),
            Map.entry(ConfirmedServiceChoice.AUTH_REQUEST, ServicesSupported.Service.AUTH_REQUEST));

    /**
     * Does the same job for unconfirmed services. Bits from both tables go into the one shared
     * `supported` value.
     */
    private static final Map<UnconfirmedServiceChoice, ServicesSupported.Service> UNCONFIRMED_SERVICE_BITS = Map.ofEntries(
            Map.entry(UnconfirmedServiceChoice.I_AM, ServicesSupported.Service.I_AM),
            Map.entry(UnconfirmedServiceChoice.I_HAVE, ServicesSupported.Service.I_HAVE),
            Map.entry(UnconfirmedServiceChoice.UNCONFIRMED_COV_NOTIFICATION,
                    ServicesSupported.Service.UNCONFIRMED_COV_NOTIFICATION),
            Map.entry(UnconfirmedServiceChoice.UNCONFIRMED_EVENT_NOTIFICATION,
                    ServicesSupported.Service.UNCONFIRMED_EVENT_NOTIFICATION),
            Map.entry(UnconfirmedServiceChoice.UNCONFIRMED_PRIVATE_TRANSFER,
                    ServicesSupported.Service.UNCONFIRMED_PRIVATE_TRANSFER),
            Map.entry(UnconfirmedServiceChoice.UNCONFIRMED_TEXT_MESSAGE,
                    ServicesSupported.Service.UNCONFIRMED_TEXT_MESSAGE),
            Map.entry(UnconfirmedServiceChoice.TIME_SYNCHRONIZATION, ServicesSupported.Service.TIME_SYNCHRONIZATION),
            Map.entry(UnconfirmedServiceChoice.WHO_HAS, ServicesSupported.Service.WHO_HAS),
            Map.entry(UnconfirmedServiceChoice.WHO_IS, ServicesSupported.Service.WHO_IS),
            Map.entry(UnconfirmedServiceChoice.UTC_TIME_SYNCHRONIZATION,
                    ServicesSupported.Service.UTC_TIME_SYNCHRONIZATION),
            Map.entry(UnconfirmedServiceChoice.WRITE_GROUP, ServicesSupported.Service.WRITE_GROUP),
            Map.entry(UnconfirmedServiceChoice.UNCONFIRMED_COV_NOTIFICATION_MULTIPLE,
                    ServicesSupported.Service.UNCONFIRMED_COV_NOTIFICATION_MULTIPLE),
            Map.entry(UnconfirmedServiceChoice.UNCONFIRMED_AUDIT_NOTIFICATION,
                    ServicesSupported.Service.UNCONFIRMED_AUDIT_NOTIFICATION));
}
