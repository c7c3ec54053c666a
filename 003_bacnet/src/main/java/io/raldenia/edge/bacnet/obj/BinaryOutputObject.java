/*
 * Models a commandable binary output. Its present value comes from a 16-slot priority array,
 * falling back to a relinquish default. A commanded write stores a value or a Null in slot
 * priority−1, rescans the slots from priority 1, and caches the first commanded value, or the
 * relinquish default if every slot is empty. Changes to slots or to the relinquish default are
 * reported to a persistence helper, which can be bound to a backend with `setPersistence`.
 * Intrinsic change-of-state and fault reporting watch the cached present value, and the other
 * properties are plain fields with decode-and-assign write handlers.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo.ChangeOfStateAlgo;
import io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo.FaultStateAlgo;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.PriorityArray;
import io.raldenia.edge.bacnet.type.constructed.PriorityValue;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.Polarity;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class BinaryOutputObject extends BacnetObject {

    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;
    /**
     * One slot per command priority from 1 to 16; priority p is stored at index p−1.
     */
    private static final int PRIORITY_COUNT = 16;

    private final List<PriorityValue> priorityValues;
    private final CommandablePersistence commandablePersistence;
    private final IntrinsicEventPropsMixin eventProps;
    private final FaultEventPropsMixin faultProps;
    /**
     * Holds the result of the last recompute. Until the next recompute overwrites it, it may
     * instead hold the constructor's `initialValue` or a value from `setPresentValue`.
     */
    private volatile BinaryPv presentValue;
    private volatile BinaryPv relinquishDefault;
    private volatile boolean outOfService;
    private volatile BinaryPv feedbackValue = BinaryPv.INACTIVE;
    private volatile Polarity polarity = Polarity.NORMAL;
    private volatile CharacterString activeText = new CharacterString("");
    private volatile CharacterString inactiveText = new CharacterString("");
    private volatile BinaryPv interfaceValue = BinaryPv.INACTIVE;

    public BinaryOutputObject(
            final int instanceNumber,
            final String objectName,
            final BinaryPv initialValue,
            final BinaryPv relinquishDefault) {
        super(new ObjectIdentifier(ObjectType.BINARY_OUTPUT.number(), instanceNumber), objectName);
        // Not derived from the priority array. It stays `initialValue`, even when that differs
        // from `relinquishDefault`, until the first recompute.
        this.presentValue = initialValue;
        this.relinquishDefault = relinquishDefault;
        // Every slot starts as `NullPriority`. `nCopies` shares one instance across all slots,
        // which is harmless because slots are replaced with `set` and never changed in place.
        // Multi-step work locks on the list itself, because a synchronized list guards only single
        // calls.
        this.priorityValues = Collections.synchronizedList(new ArrayList<>(
                Collections.nCopies(PRIORITY_COUNT, new PriorityValue.NullPriority())));
        // Passes persistence the slot list, a getter for `relinquishDefault`, a decoder that
        // assigns a stored relinquish default from bytes, and the recompute step so the cached
        // value can be rebuilt from that state.
        this.commandablePersistence = newCommandablePersistence(
                priorityValues,
                () -> this.relinquishDefault,
                bytes -> this.relinquishDefault = BinaryPv.decode(DecodeBuffer.wrap(bytes)),
                this::recomputePresentValue);
        // Change-of-state parameters with a time delay of zero and an empty list of values.
        this.eventProps = new IntrinsicEventPropsMixin(this,
                new EventParameter.ChangeOfState(new UnsignedInteger(0L), List.of()));
        this.faultProps = new FaultEventPropsMixin(this, new FaultParameter.FaultState(List.of()));
        // Reporting reads the cached `presentValue` field, so it sees a commanded result only
        // after recompute has run.
        final var reporting = newIntrinsicReporting(
                new ChangeOfStateAlgo(),
                () -> presentValue,
                eventProps::eventParameters,
                () -> outOfService,
                Optional::empty,
                NotifyType.EVENT);
        reporting.setFaultReporting(
                new FaultStateAlgo(),
                faultProps::faultParameters,
                faultProps::reliabilityEvaluationInhibit);

        registerProperty(PropertyIdentifier.PRESENT_VALUE, () -> presentValue);
        registerProperty(PropertyIdentifier.RELINQUISH_DEFAULT, () -> relinquishDefault);
        registerProperty(PropertyIdentifier.PRIORITY_ARRAY, () -> {
            // Iterating a synchronized list requires holding its lock. The copy gives the reader a
            // snapshot that later writes can't change.
            synchronized (priorityValues) {
                return new PriorityArray(List.copyOf(priorityValues));
            }
        });
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.FEEDBACK_VALUE, () -> feedbackValue);
        registerProperty(PropertyIdentifier.INTERFACE_VALUE, () -> interfaceValue);
        registerProperty(PropertyIdentifier.POLARITY, () -> polarity);
        registerProperty(PropertyIdentifier.ACTIVE_TEXT, () -> activeText);
        registerProperty(PropertyIdentifier.INACTIVE_TEXT, () -> inactiveText);
        registerEventReporting(reporting);
        // Commanded writes go to `writePresentValue`. The plain write handler on the next line
        // calls `setPresentValue`, which leaves the priority array untouched.
        registerCommandableProperty(PropertyIdentifier.PRESENT_VALUE, this::writePresentValue);
        registerWritableProperty(PropertyIdentifier.PRESENT_VALUE, bytes -> setPresentValue(BinaryPv.decode(DecodeBuffer.wrap(bytes))));
        registerWritableProperty(PropertyIdentifier.RELINQUISH_DEFAULT, bytes -> setRelinquishDefault(BinaryPv.decode(DecodeBuffer.wrap(bytes))));
        registerWritableProperty(PropertyIdentifier.INTERFACE_VALUE, bytes -> interfaceValue = decodeSingleValue(bytes, BinaryPv::decode));
        registerWritableProperty(PropertyIdentifier.FEEDBACK_VALUE, bytes -> feedbackValue = decodeSingleValue(bytes, BinaryPv::decode));
        registerWritableProperty(PropertyIdentifier.POLARITY, bytes -> polarity = decodeSingleValue(bytes, Polarity::decode));
        registerWritableProperty(PropertyIdentifier.ACTIVE_TEXT, bytes -> activeText = decodeSingleValue(bytes, CharacterString::decode));
        registerWritableProperty(PropertyIdentifier.INACTIVE_TEXT, bytes -> inactiveText = decodeSingleValue(bytes, CharacterString::decode));
        registerWritableProperty(PropertyIdentifier.OUT_OF_SERVICE, bytes -> outOfService = decodeSingleValue(bytes, BacnetBoolean::decode).value());
    }

    @Override
    public EventType eventType() {
        return eventProps.eventType();
    }

    /**
     * Example: `ACTIVE` at priority 8, then `INACTIVE` at priority 5, sets index 4; the scan
     * reaches index 4 first, giving `INACTIVE`. A Null at priority 5 clears that slot, and the
     * value returns to `ACTIVE`. A priority outside 1 to 16 makes `List.set` throw
     * `IndexOutOfBoundsException` before anything changes.
     */
    private void writePresentValue(final byte[] valueBytes, final int priority) {
        synchronized (priorityValues) {
            final PriorityValue newValue;
            if (isBacnetNull(valueBytes)) {
                newValue = new PriorityValue.NullPriority();
            } else {
                final var value = BinaryPv.decode(DecodeBuffer.wrap(valueBytes));
                // Stored as an `Enumerated` holding the value's number. `recomputePresentValue`
                // turns it back into a `BinaryPv`.
                newValue = new PriorityValue.EnumeratedPriority(new Enumerated(value.number()));
            }
            priorityValues.set(priority - 1, newValue);
            recomputePresentValue();
        }
        // Runs after the lock is released, so the persistence notification does not hold the
        // priority-array lock.
        commandablePersistence.onStateChanged();
    }

    /**
     * Binds a persistence backend under the given key for the
     * priority-array / relinquish-default state.
     *
     * @param persistence the persistence backend
     * @param key the storage key for this object
     */
    public void setPersistence(final Persistence persistence, final String key) {
        commandablePersistence.setPersistence(persistence, key);
    }

    public BinaryPv presentValue() {
        return presentValue;
    }

    public BinaryPv relinquishDefault() {
        return relinquishDefault;
    }

    /**
     * Assigns only the cached value; the slots and `relinquishDefault` are unchanged. The next
     * priority write or relinquish-default change replaces this value.
     */
    public void setPresentValue(final BinaryPv value) {
        this.presentValue = value;
    }

    /**
     * Recomputes so that a new default shows at once when no slot is commanded, then notifies
     * persistence.
     */
    public void setRelinquishDefault(final BinaryPv value) {
        this.relinquishDefault = value;
        recomputePresentValue();
        commandablePersistence.onStateChanged();
    }

    /**
     * Scans from index 0, which is priority 1, and stops at the first `EnumeratedPriority`, so the
     * lowest priority number wins. Any other entry counts as empty. The lock is reentrant, so a
     * call from `writePresentValue`, which already holds it, does not deadlock.
     */
    private void recomputePresentValue() {
        synchronized (priorityValues) {
            for (final var priorityValue : priorityValues) {
                if (priorityValue instanceof PriorityValue.EnumeratedPriority enumeratedValue) {
                    // Reverses the encoding in `writePresentValue`: the stored long is narrowed to
                    // int and mapped back through `BinaryPv.valueOf`.
                    presentValue = BinaryPv.valueOf((int) enumeratedValue.value().value());
                    return;
                }
            }
            presentValue = relinquishDefault;
        }
    }

    /**
     * Same layout as the input object: only index 3, out of service, can be true.
     */
    private BitString statusFlags() {
        final var flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[OUT_OF_SERVICE_FLAG_INDEX] = outOfService;
        return new BitString(flags);
    }
}
