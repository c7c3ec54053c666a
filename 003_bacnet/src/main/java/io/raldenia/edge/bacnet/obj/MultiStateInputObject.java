package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.ChangeOfStateAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultStateAlgo;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * BACnet Multi-state Input object. Extends {@link BacnetObject}
 * and adds onto it:
 * <ul>
 *   <li>{@code Present_Value}: the externally-supplied state</li>
 *   <li>{@code Number_of_States} (read-only)</li>
 *   <li>{@code Out_Of_Service} (writable flag)</li>
 *   <li>{@code Status_Flags} (bit string with only OUT_OF_SERVICE populated)</li>
 *   <li>{@code Alarm_Values}, {@code Fault_Values}, {@code State_Text} (empty lists)</li>
 * </ul>
 *
 * <p>Intrinsic reporting uses the CHANGE_OF_STATE event algorithm and the
 * FAULT_STATE fault algorithm.</p>
 */
public final class MultiStateInputObject extends BacnetObject {

    /** {@code Status_Flags} bit string has four bits. */
    private static final int STATUS_FLAGS_LENGTH = 4;

    /** Bit index of the {@code Out_Of_Service} flag within {@code Status_Flags}. */
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    private final Supplier<Long> valueSupplier;

    private final long numberOfStates;

    private volatile boolean outOfService;

    private final IntrinsicEventPropsMixin eventProps;

    private final FaultEventPropsMixin faultProps;

    // alarm_values, fault_values and state_text are registered but never written here.
    private volatile List<UnsignedInteger> alarmValues = List.of();

    private volatile List<UnsignedInteger> faultValues = List.of();

    private volatile List<CharacterString> stateText = List.of();

    public MultiStateInputObject(final int instanceNumber,
                                 final String objectName,
                                 final Supplier<Long> valueSupplier,
                                 final long numberOfStates) {
        super(new ObjectIdentifier(ObjectType.MULTI_STATE_INPUT.number(), instanceNumber), objectName);
        this.valueSupplier = valueSupplier;
        // Values from the supplier are not checked against Number_of_States.
        this.numberOfStates = numberOfStates;
        // Event machinery seeded with the default CHANGE_OF_STATE configuration.
        this.eventProps = new IntrinsicEventPropsMixin(this,
                new EventParameter.ChangeOfState(new UnsignedInteger(0L), List.of()));
        this.faultProps = new FaultEventPropsMixin(this, new FaultParameter.FaultState(List.of()));
        final IntrinsicReportingMixin reporting = newIntrinsicReporting(
                new ChangeOfStateAlgo(),
                () -> new UnsignedInteger(valueSupplier.get()),
                eventProps::eventParameters,
                () -> this.outOfService,
                Optional::empty,
                NotifyType.EVENT);
        // Fault reporting is attached to the same reporting instance before it is registered
        // below.
        reporting.setFaultReporting(new FaultStateAlgo(),
                faultProps::faultParameters,
                faultProps::reliabilityEvaluationInhibit);
        // Present_Value is not stored. Each read calls the supplier, so this read, presentValue()
        // and event evaluation may each see a different value. A null from the supplier fails with
        // NullPointerException when it is unboxed.
        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> new UnsignedInteger(valueSupplier.get()));
        registerProperty(PropertyIdentifier.NUMBER_OF_STATES, () -> new UnsignedInteger(numberOfStates));
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(this.outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerMultistateLists(() -> this.alarmValues, () -> this.faultValues, () -> this.stateText);
        registerEventReporting(reporting);
        // Setting Out_Of_Service does not freeze Present_Value, because the supplier is still
        // read. The flag only feeds Status_Flags and the reporting's out-of-service input.
        registerWritableProperty(PropertyIdentifier.OUT_OF_SERVICE,
                valueBytes -> this.outOfService = decodeSingleValue(valueBytes,
                        BacnetBoolean::decode).value());
    }

    public long presentValue() {
        return valueSupplier.get();
    }

    @Override
    public EventType eventType() {
        return eventProps.eventType();
    }

    private BitString statusFlags() {
        final boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        // Bits 0 to 2 always stay false.
        flags[OUT_OF_SERVICE_FLAG_INDEX] = this.outOfService;
        return new BitString(flags);
    }

}
