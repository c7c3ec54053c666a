/*
 * Serves a multistate value object through suppliers registered with the BacnetObject base, so
 * every property read sees the current volatile fields. Writes decode the incoming bytes and go
 * through setters that validate against numberOfStates and then recompute reliability. The state
 * text list is resized in place whenever the state count changes, and after construction every
 * access to it synchronizes on the list itself. Change-of-state and fault-state reporting are
 * wired to the same present value and out-of-service suppliers that the property reads use.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.mixin.MultistateMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.ChangeOfStateAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultStateAlgo;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Default server representation of a {@code MULTI_STATE_VALUE} object with dense state text. */
public final class MultistateValueObject extends BacnetObject {

    /**
     * Status_Flags is a four-bit string, and statusFlags sets only the out-of-service bit at index
     * 3, leaving the other three bits false.
     */
    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    /**
     * These fields are volatile so that property suppliers and reporting callbacks running on
     * other threads see the latest write without taking a lock.
     */
    private volatile long presentValue;
    private volatile long numberOfStates;
    private volatile boolean outOfService;
    private volatile Reliability reliability;
    /**
     * The alarm and fault lists start empty and are replaced as whole lists on each write rather
     * than edited.
     */
    private volatile List<UnsignedInteger> alarmValues = List.of();
    private volatile List<UnsignedInteger> faultValues = List.of();

    /**
     * The list instance is final and doubles as its lock; its contents change in place, so the
     * supplier captured in the constructor always reads the current text.
     */
    private final List<CharacterString> stateText;
    private final IntrinsicEventPropsMixin eventProps;
    private final FaultEventPropsMixin faultProps;

    /** Creates a multistate-value object with the selected number of states and initial value. */
    public MultistateValueObject(final int instanceNumber, final String objectName, final long initialValue, final long numberOfStates) {
        super(new ObjectIdentifier(ObjectType.MULTI_STATE_VALUE.number(), instanceNumber), objectName);
        // Both checks run before any field is set, and the present value is checked against the
        // numberOfStates argument, not the field.
        MultistateMixin.validateNumberOfStates(numberOfStates);
        MultistateMixin.validatePresentValue(initialValue, numberOfStates);
        this.presentValue = initialValue;
        this.numberOfStates = numberOfStates;
        this.outOfService = false;
        this.reliability = Reliability.NO_FAULT_DETECTED;
        // An empty list is resized to the state count and then copied into an ArrayList, so that
        // later in-place edits are possible.
        this.stateText = new ArrayList<>(MultistateMixin.resizeStateText(List.of(), numberOfStates));
        // Event and fault parameters start from a zero value and empty lists; the mixins own them,
        // and reporting reads them through method references.
        this.eventProps = new IntrinsicEventPropsMixin(this, new EventParameter.ChangeOfState(new UnsignedInteger(0L), List.of()));
        this.faultProps = new FaultEventPropsMixin(this, new FaultParameter.FaultState(List.of()));

        // The monitored value supplier boxes presentValue anew on each call, so the algorithm
        // always compares the latest state.
        final IntrinsicReportingMixin reporting = newIntrinsicReporting(
                new ChangeOfStateAlgo(), () -> new UnsignedInteger(presentValue),
                eventProps::eventParameters, () -> outOfService, Optional::empty, NotifyType.EVENT);
        // Fault reporting is attached to the same reporting instance before that instance is
        // registered below.
        reporting.setFaultReporting(new FaultStateAlgo(), faultProps::faultParameters, faultProps::reliabilityEvaluationInhibit);

        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> new UnsignedInteger(presentValue));
        registerProperty(PropertyIdentifier.NUMBER_OF_STATES, () -> new UnsignedInteger(numberOfStates));
        // A snapshot is taken under the lock, so the encoder iterates an unmodifiable copy instead
        // of the live list.
        registerListProperty(PropertyIdentifier.STATE_TEXT, () -> {
            synchronized (stateText) {
                return stateText.stream().map(Encodable.class::cast).toList();
            }
        });
        registerProperty(PropertyIdentifier.RELIABILITY, () -> reliability);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerMultistateLists(() -> alarmValues, () -> faultValues, null);
        registerEventReporting(reporting);

        registerWritableProperty(PropertyIdentifier.PRESENT_VALUE, bytes -> setPresentValue(UnsignedInteger.decode(DecodeBuffer.wrap(bytes)).value()));
        registerWritableProperty(PropertyIdentifier.NUMBER_OF_STATES, bytes -> setNumberOfStates(UnsignedInteger.decode(DecodeBuffer.wrap(bytes)).value()));
        registerWritableProperty(PropertyIdentifier.OUT_OF_SERVICE, bytes -> setOutOfService(BacnetBoolean.decode(DecodeBuffer.wrap(bytes)).value()));
        // Whole-array writes are refused; State_Text changes only element by element through
        // writeArrayElement.
        registerWritableProperty(PropertyIdentifier.STATE_TEXT, bytes -> {
            throw new ServiceException(ErrorClass.SERVICES, ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                    "State_Text must be written by array index");
        });
        // Alarm and fault values are stored as decoded, without checking them against
        // numberOfStates and without recomputing reliability.
        registerWritableProperty(PropertyIdentifier.ALARM_VALUES, bytes -> alarmValues = decodeListOf(bytes, UnsignedInteger::decode));
        registerWritableProperty(PropertyIdentifier.FAULT_VALUES, bytes -> faultValues = decodeListOf(bytes, UnsignedInteger::decode));
    }

    @Override
    public EventType eventType() {
        // The event type comes from the event property mixin rather than from a field on this
        // class.
        return eventProps.eventType();
    }

    /** Returns the present state value. */
    public long presentValue() {
        return presentValue;
    }

    /** Returns the number of valid states, which equals the dense array length. */
    public long numberOfStates() {
        return numberOfStates;
    }

    /** Returns the current reliability. */
    public Reliability reliability() {
        return reliability;
    }

    /** Returns whether the object is out of service. */
    public boolean outOfService() {
        return outOfService;
    }

    /** Returns a copy of the state text array. */
    public List<CharacterString> stateText() {
        synchronized (stateText) {
            // The copy is made under the lock so that it never reflects a half-finished resize or
            // replacement.
            return List.copyOf(stateText);
        }
    }

    /** Replaces the state text array, padding missing trailing states with empty strings. */
    public void setStateText(final List<String> states) {
        // The size check happens before locking, so an oversized input leaves the text unchanged;
        // for example, five names against four states throws.
        if (states.size() > numberOfStates) {
            throw new IllegalArgumentException("stateText has " + states.size() + " entries but numberOfStates is " + numberOfStates);
        }
        synchronized (stateText) {
            stateText.clear();
            for (final String state : states) {
                stateText.add(new CharacterString(state));
            }
            // Missing trailing entries are padded: with four states, the input ["Off","On"]
            // becomes ["Off","On","",""].
            while (stateText.size() < numberOfStates) {
                stateText.add(new CharacterString(""));
            }
        }
    }

    private void setPresentValue(final long value) throws ServiceException {
        MultistateMixin.validatePresentValue(value, numberOfStates);
        this.presentValue = value;
        updateReliability();
    }

    /**
     * The order is validate, store, resize and recompute, because the present value may now lie
     * outside the new count; for example, a value of 5 stays 5 when the count drops to 3, and only
     * the reliability is re-evaluated.
     */
    private void setNumberOfStates(final long value) throws ServiceException {
        MultistateMixin.validateNumberOfStates(value);
        this.numberOfStates = value;
        resizeStateText();
        updateReliability();
    }

    private void setOutOfService(final boolean value) {
        this.outOfService = value;
        updateReliability();
    }

    /**
     * The previous reliability is passed in together with the inputs, and the result replaces it.
     */
    private void updateReliability() {
        this.reliability = MultistateMixin.computeReliability(presentValue, numberOfStates, outOfService, reliability);
    }

    /**
     * The resized result is copied back into the same list instance, because the registered
     * supplier and every lock depend on that identity.
     */
    private void resizeStateText() {
        synchronized (stateText) {
            final List<CharacterString> resized = MultistateMixin.resizeStateText(stateText, numberOfStates);
            stateText.clear();
            stateText.addAll(resized);
        }
    }

    @Override
    protected void writeArrayElement(final PropertyIdentifier propertyIdentifier, final int arrayIndex, final byte[] valueBytes) throws ServiceException {
        if (propertyIdentifier == PropertyIdentifier.STATE_TEXT) {
            // Index 0 carries the array length, so writing it behaves like a Number_Of_States
            // write; for example, writing 6 to a 4-state object grows the text to 6 entries.
            if (arrayIndex == 0) {
                final long newSize = UnsignedInteger.decode(DecodeBuffer.wrap(valueBytes)).value();
                MultistateMixin.validateNumberOfStates(newSize);
                this.numberOfStates = newSize;
                resizeStateText();
                updateReliability();
                return;
            }
            synchronized (stateText) {
                // Indexes are one-based against the current list size, so index 3 replaces element
                // 2; anything outside 1..size reaches the INVALID_ARRAY_INDEX error below.
                if (arrayIndex >= 1 && arrayIndex <= stateText.size()) {
                    stateText.set(arrayIndex - 1, CharacterString.decode(DecodeBuffer.wrap(valueBytes)));
                    return;
                }
            }
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.INVALID_ARRAY_INDEX, "Invalid array index " + arrayIndex + " for State_Text");
        }
        // Properties other than State_Text fall through to the base class handling.
        super.writeArrayElement(propertyIdentifier, arrayIndex, valueBytes);
    }

    private BitString statusFlags() {
        final boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[OUT_OF_SERVICE_FLAG_INDEX] = outOfService;
        return new BitString(flags);
    }
}
