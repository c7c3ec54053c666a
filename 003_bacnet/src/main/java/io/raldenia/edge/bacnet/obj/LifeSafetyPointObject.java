/*
 * Represents a life-safety point as a BacnetObject whose present and tracking state, mode,
 * silencing, reliability and status are served through registered read suppliers. The constructor
 * stores the initial values and starts reliability at NO_FAULT_DETECTED and the event state at
 * NORMAL. It then registers the readers, attaches the event properties through
 * LifeSafetyEventPropsMixin, and finally registers writers for mode, tracking value and
 * reliability. Tracking-value and reliability writes are accepted only while the point is out of
 * service, and mode writes are checked against the accepted modes. Public methods let other code
 * set the present value, apply silence operations and replace the member-of list.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.mixin.LifeSafetyMixin;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectReference;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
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
import io.raldenia.edge.bacnet.type.primitive.Real;

import java.util.List;

public final class LifeSafetyPointObject extends BacnetObject {
    /**
     * Status flags have four bits. Only bit 0 (set when the event state is not NORMAL) and bit 3
     * (out of service) are computed; bits 1 and 2 stay false.
     */
    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    private volatile LifeSafetyState presentValue;
    private volatile LifeSafetyState trackingValue;
    private volatile LifeSafetyMode mode;
    /**
     * Final and copied once in the constructor; every mode write is validated against this list.
     */
    private final List<LifeSafetyMode> acceptedModes;
    private volatile LifeSafetyOperation operationExpected;
    private volatile SilencedState silenced;
    private volatile boolean outOfService;
    private volatile Reliability reliability;
    private volatile EventState eventState;
    private volatile float directReading;
    /**
     * Units default to NO_UNITS and the direct reading to 0.0; memberOf starts empty.
     */
    private volatile EngineeringUnits units = EngineeringUnits.NO_UNITS;
    private volatile List<DeviceObjectReference> memberOf = List.of();

    public LifeSafetyPointObject(
            final int instanceNumber,
            final String objectName,
            final LifeSafetyState presentValue,
            final LifeSafetyMode mode,
            final boolean outOfService,
            final List<LifeSafetyMode> acceptedModes,
            final LifeSafetyOperation operationExpected,
            final SilencedState silenced) {
        super(new ObjectIdentifier(ObjectType.LIFE_SAFETY_POINT.number(), instanceNumber), objectName);
        this.presentValue = presentValue;
        // The tracking value starts equal to the present value.
        this.trackingValue = presentValue;
        this.mode = mode;
        this.outOfService = outOfService;
        // List.copyOf throws NullPointerException for a null list or a null element, so such input
        // makes construction fail.
        this.acceptedModes = List.copyOf(acceptedModes);
        this.operationExpected = operationExpected;
        this.silenced = silenced;
        this.reliability = Reliability.NO_FAULT_DETECTED;
        this.eventState = EventState.NORMAL;
        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> this.presentValue);
        registerProperty(PropertyIdentifier.TRACKING_VALUE, () -> trackingValue);
        registerProperty(PropertyIdentifier.MODE, () -> this.mode);
        registerListProperty(PropertyIdentifier.ACCEPTED_MODES, () -> List.copyOf(this.acceptedModes));
        registerListProperty(PropertyIdentifier.MEMBER_OF,
                () -> memberOf.stream().map(Encodable.class::cast).toList());
        registerProperty(PropertyIdentifier.OPERATION_EXPECTED, () -> this.operationExpected);
        registerProperty(PropertyIdentifier.SILENCED, () -> this.silenced);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(this.outOfService));
        // Status flags and event state are read through methods, so each read reflects the current
        // fields.
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.RELIABILITY, () -> reliability);
        registerProperty(PropertyIdentifier.EVENT_STATE, this::eventState);
        registerProperty(PropertyIdentifier.DIRECT_READING, () -> new Real(directReading));
        registerProperty(PropertyIdentifier.UNITS, () -> units);
        // Registers the event properties on this object. The returned mixin is not kept; its state
        // lives on in the lambdas it registered.
        new LifeSafetyEventPropsMixin(this);
        // A MODE write decodes the value and then goes through setMode, which validates it before
        // storing.
        registerWritableProperty(PropertyIdentifier.MODE, valueBytes ->
                setMode(BacnetObject.decodeSingleValue(valueBytes, LifeSafetyMode::decode)));
        registerWritableProperty(PropertyIdentifier.TRACKING_VALUE, valueBytes ->
                writeTrackingValue(BacnetObject.decodeSingleValue(valueBytes, LifeSafetyState::decode)));
        registerWritableProperty(PropertyIdentifier.RELIABILITY, valueBytes ->
                writeReliability(BacnetObject.decodeSingleValue(valueBytes, Reliability::decode)));
    }

    public LifeSafetyState presentValue() {
        return presentValue;
    }

    /**
     * Sets both values together so that tracking stays equal to present. Unlike the tracking-value
     * write, this path has no out-of-service check.
     */
    public void setPresentValue(final LifeSafetyState value) {
        this.presentValue = value;
        this.trackingValue = value;
    }

    /**
     * Maps each silence operation to its silenced state and all three unsilence operations to
     * UNSILENCED; only the silenced field changes. Any other operation, including null, throws
     * VALUE_OUT_OF_RANGE and leaves silenced as it was. For example, SILENCE_AUDIBLE gives
     * AUDIBLE_SILENCED, and a later UNSILENCE_VISUAL gives UNSILENCED rather than clearing only
     * the visual part.
     */
    public void handleLifeSafetyOperation(final LifeSafetyOperation operation) throws ServiceException {
        if (operation == LifeSafetyOperation.SILENCE) {
            silenced = SilencedState.ALL_SILENCED;
        } else if (operation == LifeSafetyOperation.SILENCE_AUDIBLE) {
            silenced = SilencedState.AUDIBLE_SILENCED;
        } else if (operation == LifeSafetyOperation.SILENCE_VISUAL) {
            silenced = SilencedState.VISIBLE_SILENCED;
        } else if (operation == LifeSafetyOperation.UNSILENCE
                || operation == LifeSafetyOperation.UNSILENCE_AUDIBLE
                || operation == LifeSafetyOperation.UNSILENCE_VISUAL) {
            silenced = SilencedState.UNSILENCED;
        } else {
            throw new ServiceException(ErrorClass.OBJECT, ErrorCode.VALUE_OUT_OF_RANGE,
                    "Unsupported life-safety operation " + operation);
        }
    }

    @Override
    public EventState eventState() {
        return eventState;
    }

    /**
     * validateMode runs first, so a rejected mode throws before the assignment and the previous
     * mode stays.
     */
    private void setMode(final LifeSafetyMode value) throws ServiceException {
        LifeSafetyMixin.validateMode(value, acceptedModes);
        mode = value;
    }

    /**
     * Validation comes before the copy, so a failed check keeps the old list; the stored copy is
     * unmodifiable.
     */
    public void setMemberOf(final List<DeviceObjectReference> memberOf) throws ServiceException {
        LifeSafetyMixin.validateMemberOf(memberOf);
        this.memberOf = List.copyOf(memberOf);
    }

    /**
     * Reads outOfService at write time. While it is false, the write is refused with
     * WRITE_ACCESS_DENIED and the tracking value stays unchanged.
     */
    private void writeTrackingValue(final LifeSafetyState value) throws ServiceException {
        if (!outOfService) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.WRITE_ACCESS_DENIED,
                    "Tracking_Value is not writable while Out_Of_Service is false");
        }
        trackingValue = value;
    }

    /**
     * Reliability follows the same rule as the tracking value: it is writable only while the point
     * is out of service.
     */
    private void writeReliability(final Reliability value) throws ServiceException {
        if (!outOfService) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.WRITE_ACCESS_DENIED,
                    "Reliability is not writable while Out_Of_Service is false");
        }
        reliability = value;
    }

    /**
     * For example, event state NORMAL with outOfService true gives the flags false, false, false,
     * true.
     */
    private BitString statusFlags() {
        boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[0] = eventState != EventState.NORMAL;
        flags[OUT_OF_SERVICE_FLAG_INDEX] = outOfService;
        return new BitString(flags);
    }
}
