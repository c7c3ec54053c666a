package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.ChangeOfCharacterStringAlgo;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.Optional;

/**
 * BACnet CharacterString Value object ({@code CHARACTERSTRING_VALUE}).
 *
 * <p>The {@code OUT_OF_SERVICE} property controls whether the {@code presentValue} and
 * {@code reliability} properties can be written over the network. When out of service, these
 * properties are writable; when in normal service, a write is rejected.
 *
 * <h3>Intrinsic event reporting</h3>
 *
 * <p>This object opts into {@code CHANGE_OF_CHARACTERSTRING} event reporting
 * ({@link ChangeOfCharacterStringAlgo}) on its {@code presentValue}; the default event parameters
 * carry an empty list of alarm values.
 */
public final class CharacterStringValueObject extends BacnetObject {

    private static final int STATUS_FLAGS_LENGTH = 4;
    /**
     * Bit 3 of STATUS_FLAGS is OUT_OF_SERVICE.
     */
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    /**
     * Volatile because the event-reporting lambda and the property suppliers read it.
     */
    private volatile CharacterString presentValue;
    /** Reliability — when out of service, can be written by external systems. */
    private volatile Reliability reliability;
    /** Out_Of_Service — reflected in STATUS_FLAGS bit 3. */
    private volatile boolean outOfService;

    private final IntrinsicEventPropsMixin eventProps;

    /**
     * Creates a new {@code CHARACTERSTRING_VALUE} object.
     *
     * @param instanceNumber the object instance number
     * @param objectName     the object name
     * @param initialValue   the initial present value
     * @param outOfService   whether the object is out of service initially
     */
    public CharacterStringValueObject(
            final int instanceNumber,
            final String objectName,
            final String initialValue,
            final boolean outOfService) {
        super(new ObjectIdentifier(ObjectType.CHARACTERSTRING_VALUE.number(), instanceNumber), objectName);
        this.presentValue = new CharacterString(initialValue);
        this.reliability = Reliability.NO_FAULT_DETECTED;
        this.outOfService = outOfService;

        // Default CHANGE_OF_CHARACTERSTRING parameters: no time delay and an empty alarm value list.
        this.eventProps = new IntrinsicEventPropsMixin(
                this, new EventParameter.ChangeOfCharacterString(new UnsignedInteger(0L), List.of()));

        // The algorithm reads presentValue and outOfService through lambdas, so it always sees
        // their current values.
        IntrinsicReportingMixin reporting = newIntrinsicReporting(
                new ChangeOfCharacterStringAlgo(),
                () -> presentValue,
                eventProps::eventParameters,
                () -> this.outOfService,
                Optional::empty,
                NotifyType.EVENT);

        // Bits 0 to 2 of STATUS_FLAGS are always false for this object; only OUT_OF_SERVICE is
        // reflected.
        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> this.presentValue);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(this.outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.RELIABILITY, () -> this.reliability);

        // The shared event-reporting property wiring.
        registerEventReporting(reporting);

        // PRESENT_VALUE/RELIABILITY writes are decoded and handed to setters that reject them
        // while in service. OUT_OF_SERVICE stays read-only.
        registerWritableProperty(
                PropertyIdentifier.PRESENT_VALUE,
                v -> writePresentValue(decodeSingleValue(v, CharacterString::decode)));
        registerWritableProperty(
                PropertyIdentifier.RELIABILITY,
                v -> writeReliability(decodeSingleValue(v, Reliability::decode)));
    }

    /**
     * Returns the current present value.
     *
     * @return the present value
     */
    public CharacterString presentValue() {
        return presentValue;
    }

    @Override
    public EventType eventType() {
        return eventProps.eventType();
    }

    /**
     * Sets the present value.
     *
     * @param value the new present value
     */
    public void setPresentValue(final String value) {
        // This local setter skips the out-of-service check; only network writes are gated.
        this.presentValue = new CharacterString(value);
    }

    private void writePresentValue(final CharacterString value) throws ServiceException {
        // In normal service the write fails with WRITE_ACCESS_DENIED and the stored value is left
        // unchanged.
        if (!outOfService) {
            throw new ServiceException(
                    ErrorClass.PROPERTY,
                    ErrorCode.WRITE_ACCESS_DENIED,
                    "Present_Value is not writable while Out_Of_Service is false");
        }
        this.presentValue = value;
    }

    private void writeReliability(final Reliability value) throws ServiceException {
        // Same gate as Present_Value: a write is accepted only while out of service.
        if (!outOfService) {
            throw new ServiceException(
                    ErrorClass.PROPERTY,
                    ErrorCode.WRITE_ACCESS_DENIED,
                    "Reliability is not writable while Out_Of_Service is false");
        }
        this.reliability = value;
    }

    private BitString statusFlags() {
        final boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[OUT_OF_SERVICE_FLAG_INDEX] = outOfService;
        return new BitString(flags);
    }
}
