package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.ChangeOfStateAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultStateAlgo;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.PriorityArray;
import io.raldenia.edge.bacnet.type.constructed.PriorityValue;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * BACnet Multi-state Output object. Extends {@link BacnetObject}
 * and adds onto it:
 * <ul>
 *   <li>{@code Present_Value}: the commanded state (1..NUMBER_OF_STATES)</li>
 *   <li>{@code Number_of_States} (read-only)</li>
 *   <li>{@code Out_Of_Service} (read-only flag)</li>
 *   <li>{@code Priority_Array} (16 slots)</li>
 *   <li>{@code Relinquish_Default}: used when the priority array is empty</li>
 *   <li>{@code Status_Flags} (bit string with only OUT_OF_SERVICE populated)</li>
 *   <li>{@code Alarm_Values}, {@code Fault_Values} (writable) and {@code State_Text}</li>
 * </ul>
 *
 * <p>Intrinsic reporting uses the CHANGE_OF_STATE event algorithm and the
 * FAULT_STATE fault algorithm. The priority array and
 * {@code Relinquish_Default} can be persisted through
 * {@link #setPersistence(Persistence, String)}.</p>
 */
public final class MultiStateOutputObject extends BacnetObject {

    /** {@code Status_Flags} bit string has four bits. */
    private static final int STATUS_FLAGS_LENGTH = 4;

    /** Bit index of the {@code Out_Of_Service} flag within {@code Status_Flags}. */
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    /** States start at 1, mirroring {@code Present_Value} range 1..NUMBER_OF_STATES. */
    private static final int MIN_STATE_NUMBER = 1;

    /** The Priority_Array has 16 slots. */
    private static final int PRIORITY_COUNT = 16;

    private volatile long presentValue;

    private final long numberOfStates;

    private volatile long relinquishDefault;

    private volatile boolean outOfService;

    // The 16-slot priority array is stored as PriorityValues where
    // UnsignedPriority means the slot is taken and NullPriority means it is free.
    private final List<PriorityValue> priorityValues;

    // Persists the priority array and Relinquish_Default.
    private final CommandablePersistence commandablePersistence;

    private final IntrinsicEventPropsMixin eventProps;

    private final FaultEventPropsMixin faultProps;

    // alarm_values, fault_values and state_text keep the state numbering used by
    // Present_Value and the event algorithms, but are not persisted.
    private volatile List<UnsignedInteger> alarmValues = List.of();

    private volatile List<UnsignedInteger> faultValues = List.of();

    private volatile List<CharacterString> stateText = List.of();

    public MultiStateOutputObject(final int instanceNumber,
                                  final String objectName,
                                  final long initialValue,
                                  final long numberOfStates) {
        // Relinquish_Default starts equal to the initial value.
        this(instanceNumber, objectName, initialValue, initialValue, numberOfStates);
    }

    public MultiStateOutputObject(final int instanceNumber,
                                  final String objectName,
                                  final long initialValue,
                                  final long relinquishDefault,
                                  final long numberOfStates) {
        super(new ObjectIdentifier(ObjectType.MULTI_STATE_OUTPUT.number(), instanceNumber), objectName);
        // The constructor does not check initialValue or relinquishDefault against
        // Number_of_States. With the array empty, Present_Value starts at initialValue even when
        // it differs from Relinquish_Default, until the first recompute.
        this.presentValue = initialValue;
        this.relinquishDefault = relinquishDefault;
        this.numberOfStates = numberOfStates;
        this.priorityValues = Collections.synchronizedList(new ArrayList<>(
                Collections.nCopies(PRIORITY_COUNT, new PriorityValue.NullPriority())));
        this.commandablePersistence = newCommandablePersistence(
                this.priorityValues,
                () -> new UnsignedInteger(this.relinquishDefault),
                bytes -> this.relinquishDefault = UnsignedInteger.decode(
                        io.raldenia.edge.bacnet.type.DecodeBuffer.wrap(bytes)).value(),
                this::recomputePresentValue);
        // Event machinery seeded with the default CHANGE_OF_STATE configuration.
        this.eventProps = new IntrinsicEventPropsMixin(this,
                new EventParameter.ChangeOfState(new UnsignedInteger(0L), List.of()));
        this.faultProps = new FaultEventPropsMixin(this, new FaultParameter.FaultState(List.of()));
        // Event evaluation reads the stored Present_Value, so it sees the result of the last
        // recompute or direct write.
        final IntrinsicReportingMixin reporting = newIntrinsicReporting(
                new ChangeOfStateAlgo(),
                () -> new UnsignedInteger(this.presentValue),
                eventProps::eventParameters,
                () -> this.outOfService,
                Optional::empty,
                NotifyType.EVENT);
        reporting.setFaultReporting(new FaultStateAlgo(),
                faultProps::faultParameters,
                faultProps::reliabilityEvaluationInhibit);
        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> new UnsignedInteger(this.presentValue));
        registerProperty(PropertyIdentifier.RELINQUISH_DEFAULT, () -> new UnsignedInteger(this.relinquishDefault));
        registerProperty(PropertyIdentifier.NUMBER_OF_STATES, () -> new UnsignedInteger(this.numberOfStates));
        registerProperty(PropertyIdentifier.PRIORITY_ARRAY, () -> {
            // Snapshot under the list's monitor so the copy is consistent.
            synchronized (this.priorityValues) {
                return new PriorityArray(List.copyOf(this.priorityValues));
            }
        });
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(this.outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerMultistateLists(() -> this.alarmValues, () -> this.faultValues, () -> this.stateText);
        registerEventReporting(reporting);
        registerCommandableProperty(PropertyIdentifier.PRESENT_VALUE, this::write);
        // This direct write stores Present_Value without touching the priority array, so the next
        // command or Relinquish_Default change recomputes and replaces it.
        registerWritableProperty(PropertyIdentifier.PRESENT_VALUE, this::setPresentValue);
        registerWritableProperty(PropertyIdentifier.RELINQUISH_DEFAULT, valueBytes -> setRelinquishDefault(
                UnsignedInteger.decode(io.raldenia.edge.bacnet.type.DecodeBuffer.wrap(valueBytes)).value()));
        // ALARM_VALUES and FAULT_VALUES are writable but not persisted.
        registerWritableProperty(PropertyIdentifier.ALARM_VALUES,
                valueBytes -> this.alarmValues = decodeListOf(valueBytes, UnsignedInteger::decode));
        registerWritableProperty(PropertyIdentifier.FAULT_VALUES,
                valueBytes -> this.faultValues = decodeListOf(valueBytes, UnsignedInteger::decode));
    }

    @Override
    public EventType eventType() {
        return eventProps.eventType();
    }

    /**
     * Commandable write: a non-null value is stored in the Priority_Array at
     * the supplied priority level; a BACnet NULL relinquishes that slot.
     * {@code Present_Value} is recomputed and the state change is persisted.
     */
    private void write(final byte[] valueBytes, final int priority) throws ServiceException {
        // The slot update and the recompute share the list's monitor, so a Priority_Array snapshot
        // or another write never sees a changed slot without Present_Value following it.
        synchronized (this.priorityValues) {
            final PriorityValue newValue;
            if (isBacnetNull(valueBytes)) {
                newValue = new PriorityValue.NullPriority();
            } else {
                final long stateNumber = UnsignedInteger.decode(
                        io.raldenia.edge.bacnet.type.DecodeBuffer.wrap(valueBytes)).value();
                // Validation happens before the slot is set, so an out-of-range state leaves both
                // the array and Present_Value unchanged. A NULL relinquish needs no validation.
                validateState(stateNumber);
                newValue = new PriorityValue.UnsignedPriority(new UnsignedInteger(stateNumber));
            }
            // Priorities 1..16 map to slots 0..15; for example, priority 8 writes index 7. A
            // priority outside 1..16 makes List.set throw IndexOutOfBoundsException before
            // anything changes.
            this.priorityValues.set(priority - 1, newValue);
            recomputePresentValue();
        }
        // Persistence runs after the lock is released and only after a successful write. A thrown
        // validation error skips it.
        this.commandablePersistence.onStateChanged();
    }

    public void setPersistence(final Persistence persistence, final String persistenceKey) {
        this.commandablePersistence.setPersistence(persistence, persistenceKey);
    }

    public long presentValue() {
        return this.presentValue;
    }

    public long relinquishDefault() {
        return this.relinquishDefault;
    }

    /** Direct (non-commandable) write of {@code Present_Value}; validated against NUMBER_OF_STATES. */
    private void setPresentValue(final byte[] valueBytes) throws ServiceException {
        final long stateNumber = UnsignedInteger.decode(
                io.raldenia.edge.bacnet.type.DecodeBuffer.wrap(valueBytes)).value();
        validateState(stateNumber);
        this.presentValue = stateNumber;
    }

    /** Sets the {@code Relinquish_Default} the object falls back to. */
    public void setRelinquishDefault(final long relinquishDefault) throws ServiceException {
        // Order matters: validate, store, recompute in case no slot is occupied, then persist. A
        // rejected value is therefore neither applied nor saved.
        validateState(relinquishDefault);
        this.relinquishDefault = relinquishDefault;
        recomputePresentValue();
        this.commandablePersistence.onStateChanged();
    }

    /** Highest-priority occupied slot, else the relinquish default. */
    private void recomputePresentValue() {
        synchronized (this.priorityValues) {
            // Slot order is priority order, so the first occupied slot wins. With priorities 8 and
            // 16 both set, Present_Value takes the value at priority 8.
            for (final PriorityValue priorityValue : this.priorityValues) {
                if (priorityValue instanceof PriorityValue.UnsignedPriority unsignedPriority) {
                    this.presentValue = unsignedPriority.value().value();
                    return;
                }
            }
            // All 16 slots are free, so Present_Value falls back to Relinquish_Default.
            this.presentValue = this.relinquishDefault;
        }
    }

    private void validateState(final long stateNumber) throws ServiceException {
        // With Number_of_States 3, states 1, 2 and 3 pass, while 0 or 4 are rejected with PROPERTY
        // / OTHER. With Number_of_States 0, every value is rejected. The message names
        // Present_Value even when Relinquish_Default is being checked.
        if (stateNumber < MIN_STATE_NUMBER || stateNumber > this.numberOfStates) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER,
                    "Present_Value must be between " + MIN_STATE_NUMBER + " and "
                            + this.numberOfStates + ", got " + stateNumber);
        }
    }

    private BitString statusFlags() {
        final boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[OUT_OF_SERVICE_FLAG_INDEX] = this.outOfService;
        return new BitString(flags);
    }

}
