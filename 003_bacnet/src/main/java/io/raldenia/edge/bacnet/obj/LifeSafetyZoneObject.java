package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.mixin.LifeSafetyMixin;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectReference;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyMode;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyOperation;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyState;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.enumerated.SilencedState;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.List;

/**
 * BACnet Life Safety Zone object.
 *
 * <p>Exposes {@code Present_Value}, {@code Tracking_Value}, {@code Mode},
 * {@code Accepted_Modes}, {@code Operation_Expected}, {@code Silenced},
 * {@code Zone_Members}, {@code Out_Of_Service}, {@code Status_Flags},
 * {@code Reliability} and {@code Event_State}.</p>
 *
 * <p>{@code Mode} is writable within {@code Accepted_Modes};
 * {@code Tracking_Value} and {@code Reliability} are writable only while
 * {@code Out_Of_Service} is true. {@code Present_Value}, {@code Silenced} and
 * {@code Zone_Members} are changed programmatically through the setters.</p>
 */
public final class LifeSafetyZoneObject extends BacnetObject {

    /** {@code Status_Flags} bit string has four bits. */
    private static final int STATUS_FLAGS_LENGTH = 4;
    /** Bit index of the {@code Out_Of_Service} flag within {@code Status_Flags}. */
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    private volatile LifeSafetyState presentValue;
    private volatile LifeSafetyState trackingValue;
    private volatile LifeSafetyMode mode;
    private final List<LifeSafetyMode> acceptedModes;
    private volatile LifeSafetyOperation operationExpected;
    private volatile SilencedState silenced;
    private volatile List<DeviceObjectReference> zoneMembers;
    private volatile boolean outOfService;
    private volatile Reliability reliability;
    private volatile EventState eventState;

    public LifeSafetyZoneObject(final int instanceNumber,
                                final String objectName,
                                final LifeSafetyState presentValue,
                                final LifeSafetyMode mode,
                                final boolean outOfService,
                                final List<LifeSafetyMode> acceptedModes,
                                final LifeSafetyOperation operationExpected,
                                final SilencedState silenced,
                                final List<DeviceObjectReference> zoneMembers) {
        super(new ObjectIdentifier(ObjectType.LIFE_SAFETY_ZONE.number(), instanceNumber), objectName);
        this.presentValue = presentValue;
        // Tracking_Value starts equal to Present_Value and only diverges through an out-of-service
        // write.
        this.trackingValue = presentValue;
        this.mode = mode;
        this.outOfService = outOfService;
        this.acceptedModes = List.copyOf(acceptedModes);
        this.operationExpected = operationExpected;
        this.silenced = silenced;
        this.zoneMembers = List.copyOf(zoneMembers);
        // Validation runs on the copy, so the list that was checked is exactly the one stored, and
        // later changes to the caller's list cannot reach it.
        LifeSafetyMixin.validateZoneMembers(this.zoneMembers);
        this.reliability = Reliability.NO_FAULT_DETECTED;
        this.eventState = EventState.NORMAL;
        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> this.presentValue);
        registerProperty(PropertyIdentifier.TRACKING_VALUE, () -> this.trackingValue);
        registerProperty(PropertyIdentifier.MODE, () -> this.mode);
        // Readers get an unmodifiable list and cannot alter the stored modes.
        registerListProperty(PropertyIdentifier.ACCEPTED_MODES, () -> List.copyOf(this.acceptedModes));
        registerProperty(PropertyIdentifier.OPERATION_EXPECTED, () -> this.operationExpected);
        registerProperty(PropertyIdentifier.SILENCED, () -> this.silenced);
        registerListProperty(PropertyIdentifier.ZONE_MEMBERS, () -> List.copyOf(this.zoneMembers));
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(this.outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.RELIABILITY, () -> this.reliability);
        registerProperty(PropertyIdentifier.EVENT_STATE, this::eventState);
        new LifeSafetyEventPropsMixin(this);
        // Remote Mode writes go through setMode, so the Accepted_Modes check applies to them as
        // well.
        registerWritableProperty(PropertyIdentifier.MODE,
                valueBytes -> setMode(decodeSingleValue(valueBytes, LifeSafetyMode::decode)));
        registerWritableProperty(PropertyIdentifier.TRACKING_VALUE,
                valueBytes -> writeTrackingValue(decodeSingleValue(valueBytes, LifeSafetyState::decode)));
        registerWritableProperty(PropertyIdentifier.RELIABILITY,
                valueBytes -> writeReliability(decodeSingleValue(valueBytes, Reliability::decode)));
    }

    /** Returns the current life-safety state. */
    public LifeSafetyState presentValue() {
        return presentValue;
    }

    /**
     * Updates both {@code Present_Value} and {@code Tracking_Value}. No
     * validation is performed.
     */
    public void setPresentValue(final LifeSafetyState value) {
        // The two volatile writes are not atomic together, so a concurrent reader may briefly see
        // the new Present_Value with the old Tracking_Value. A Tracking_Value written while out of
        // service is overwritten here.
        this.presentValue = value;
        this.trackingValue = value;
    }

    /**
     * Maps a received {@link LifeSafetyOperation} to the corresponding
     * {@link SilencedState} on the Silenced property.
     *
     * @throws ServiceException if {@code operation} is unsupported
     */
    public void handleLifeSafetyOperation(final LifeSafetyOperation operation) throws ServiceException {
        if (operation == LifeSafetyOperation.SILENCE) {
            this.silenced = SilencedState.ALL_SILENCED;
        } else if (operation == LifeSafetyOperation.SILENCE_AUDIBLE) {
            this.silenced = SilencedState.AUDIBLE_SILENCED;
        } else if (operation == LifeSafetyOperation.SILENCE_VISUAL) {
            this.silenced = SilencedState.VISIBLE_SILENCED;
        } else if (operation == LifeSafetyOperation.UNSILENCE
                || operation == LifeSafetyOperation.UNSILENCE_AUDIBLE
                || operation == LifeSafetyOperation.UNSILENCE_VISUAL) {
            // All three unsilence operations map to UNSILENCED, so unsilencing only the audible or
            // only the visual side also clears the other kind of silencing.
            this.silenced = SilencedState.UNSILENCED;
        } else {
            // A null operation matches no branch and is rejected like any other unsupported one,
            // with VALUE_OUT_OF_RANGE. Silenced is left unchanged whenever this throws.
            throw new ServiceException(ErrorClass.OBJECT, ErrorCode.VALUE_OUT_OF_RANGE,
                    "Unsupported life-safety operation " + operation);
        }
    }

    /** The zone's {@code Event_State}; it stays {@link EventState#NORMAL}. */
    @Override
    public EventState eventState() {
        return eventState;
    }

    private void setMode(final LifeSafetyMode value) throws ServiceException {
        // Validation precedes the assignment, so a mode outside Accepted_Modes is never visible to
        // readers.
        LifeSafetyMixin.validateMode(value, this.acceptedModes);
        this.mode = value;
    }

    /**
     * Replaces the {@code Zone_Members} list after validating the new members.
     */
    public void setZoneMembers(final List<DeviceObjectReference> zoneMembers) throws ServiceException {
        // Validation comes first, so a rejected list leaves the previous members in place.
        LifeSafetyMixin.validateZoneMembers(zoneMembers);
        this.zoneMembers = List.copyOf(zoneMembers);
    }

    private void writeTrackingValue(final LifeSafetyState value) throws ServiceException {
        // Only writable while the object is out of service.
        if (!this.outOfService) {
            // A rejected write reports PROPERTY / WRITE_ACCESS_DENIED and leaves the stored value
            // unchanged; Reliability follows the same rule.
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.WRITE_ACCESS_DENIED,
                    "Tracking_Value is not writable while Out_Of_Service is false");
        }
        this.trackingValue = value;
    }

    private void writeReliability(final Reliability value) throws ServiceException {
        // Only writable while the object is out of service.
        if (!this.outOfService) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.WRITE_ACCESS_DENIED,
                    "Reliability is not writable while Out_Of_Service is false");
        }
        this.reliability = value;
    }

    private BitString statusFlags() {
        // Bits 1 and 2 are never set here; only bits 0 and 3 reflect object state.
        final boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        // Bit 0 (IN_ALARM) is set when Event_State is not NORMAL.
        flags[0] = this.eventState != EventState.NORMAL;
        flags[OUT_OF_SERVICE_FLAG_INDEX] = this.outOfService;
        return new BitString(flags);
    }
}
