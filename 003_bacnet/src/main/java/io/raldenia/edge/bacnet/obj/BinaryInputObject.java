/*
 * Presents a binary input whose present value is pulled from a caller-supplied source on every
 * read, so the object stores no present value itself. The constructor wires intrinsic
 * change-of-state reporting and fault-state reporting. It then registers read suppliers for the
 * locally held properties and write handlers that decode one value from the request bytes into the
 * matching field. `setPresentValue` can push a value only when the source implements
 * `WritableBinarySupplier`.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.ChangeOfStateAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultStateAlgo;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.PropertyState;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.Polarity;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public final class BinaryInputObject extends BacnetObject {

    /**
     * A value source that can also be written to. `setPresentValue` forwards only to suppliers
     * that implement this interface.
     */
    public interface WritableBinarySupplier extends Supplier<BinaryPv> {
        void setValue(BinaryPv value);
    }

    /**
     * Four status flags. This class sets only index 3, out of service; the other three always read
     * false.
     */
    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;

    /**
     * Read on every `PRESENT_VALUE` request and by event reporting, so both always see the
     * source's current value.
     */
    private final Supplier<BinaryPv> valueSupplier;
    /**
     * The write handlers assign these volatile fields and the read or reporting lambdas read them,
     * possibly on other threads. `volatile` makes each new value visible to those readers.
     */
    private volatile boolean outOfService;
    private volatile BinaryPv alarmValue = BinaryPv.ACTIVE;
    private volatile Polarity polarity = Polarity.NORMAL;
    private volatile CharacterString activeText = new CharacterString("");
    private volatile CharacterString inactiveText = new CharacterString("");
    private volatile BinaryPv interfaceValue = BinaryPv.INACTIVE;

    private final IntrinsicEventPropsMixin eventProps;
    private final FaultEventPropsMixin faultProps;

    public BinaryInputObject(
            final int instanceNumber,
            final String objectName,
            final Supplier<BinaryPv> valueSupplier) {
        super(new ObjectIdentifier(ObjectType.BINARY_INPUT.number(), instanceNumber), objectName);
        this.valueSupplier = valueSupplier;
        // Default change-of-state parameters: a time delay of zero and `ACTIVE` as the single
        // listed state.
        this.eventProps = new IntrinsicEventPropsMixin(this,
                new EventParameter.ChangeOfState(
                        new UnsignedInteger(0L),
                        List.of(new PropertyState.BinaryPvState(BinaryPv.ACTIVE))));
        // Fault-state parameters with an empty list of values.
        this.faultProps = new FaultEventPropsMixin(this, new FaultParameter.FaultState(List.of()));
        // Reporting watches the same supplier as `PRESENT_VALUE`. It gets the out-of-service flag
        // as a lambda, so later writes to the flag are seen. The fifth argument always yields
        // `Optional.empty()`.
        final var reporting = newIntrinsicReporting(
                new ChangeOfStateAlgo(),
                () -> valueSupplier.get(),
                eventProps::eventParameters,
                () -> outOfService,
                Optional::empty,
                NotifyType.EVENT);
        reporting.setFaultReporting(
                new FaultStateAlgo(),
                faultProps::faultParameters,
                faultProps::reliabilityEvaluationInhibit);

        // No write handler is registered here for `PRESENT_VALUE`. Setting `OUT_OF_SERVICE` does
        // not stop reads from coming from the supplier.
        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> valueSupplier.get());
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.ALARM_VALUE, () -> alarmValue);
        registerProperty(PropertyIdentifier.POLARITY, () -> polarity);
        registerProperty(PropertyIdentifier.ACTIVE_TEXT, () -> activeText);
        registerProperty(PropertyIdentifier.INACTIVE_TEXT, () -> inactiveText);
        registerEventReporting(reporting);
        registerProperty(PropertyIdentifier.INTERFACE_VALUE, () -> interfaceValue);
        // Each write decodes one value of the property's type and replaces the field, and the next
        // read returns it at once.
        registerWritableProperty(PropertyIdentifier.INTERFACE_VALUE,
                bytes -> interfaceValue = decodeSingleValue(bytes, BinaryPv::decode));
        registerWritableProperty(PropertyIdentifier.OUT_OF_SERVICE,
                bytes -> outOfService = decodeSingleValue(bytes, BacnetBoolean::decode).value());
        registerWritableProperty(PropertyIdentifier.ALARM_VALUE,
                bytes -> alarmValue = decodeSingleValue(bytes, BinaryPv::decode));
        registerWritableProperty(PropertyIdentifier.POLARITY,
                bytes -> polarity = decodeSingleValue(bytes, Polarity::decode));
        registerWritableProperty(PropertyIdentifier.ACTIVE_TEXT,
                bytes -> activeText = decodeSingleValue(bytes, CharacterString::decode));
        registerWritableProperty(PropertyIdentifier.INACTIVE_TEXT,
                bytes -> inactiveText = decodeSingleValue(bytes, CharacterString::decode));
    }

    /**
     * When the supplier is not a `WritableBinarySupplier` the call does nothing and reports no
     * error.
     */
    public void setPresentValue(final BinaryPv value) {
        if (valueSupplier instanceof WritableBinarySupplier writable) {
            writable.setValue(value);
        }
    }

    @Override
    public EventType eventType() {
        return eventProps.eventType();
    }

    /**
     * Example: `outOfService` true gives false, false, false, true; `outOfService` false gives all
     * four false.
     */
    private BitString statusFlags() {
        final var flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[OUT_OF_SERVICE_FLAG_INDEX] = outOfService;
        return new BitString(flags);
    }
}
