package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.mixin.AbstractMixin;
import io.raldenia.edge.bacnet.obj.mixin.PropertyListMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventReportingMixin;
import io.raldenia.edge.bacnet.obj.mixin.event.IntrinsicReportingMixin;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.EventSummary;
import io.raldenia.edge.bacnet.type.constructed.EventTimeStamps;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.LimitEnable;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.PriorityValue;
import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.constructed.Range;
import io.raldenia.edge.bacnet.type.constructed.ReadRangeResult;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.EnumeratedValue;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Base class of the BACnet objects.
 *
 * <p>Concept objects hold the field values in their own attributes
 * and register per-property readers/writers here. {@code BacnetObject}
 * provides three capabilities:
 *
 * <ol>
 *   <li>Read a property  → returns a BACnet-encoded {@code byte[]}
 *       (APPLICATION-tagged).</li>
 *   <li>Write a property → accepts those bytes back; non-commandable
 *       properties go through their {@link PropertyWriter}, commandable
 *       ones through their {@link CommandableWriter} with a priority.</li>
 *   <li>Snapshot / restore the whole writable state.</li>
 * </ol>
 *
 * <p>Array-properties are registered as lists and can be read and written
 * element-wise through a 1-indexed array index.
 */
public abstract class BacnetObject {

    /**
     * Receives the whole-property bytes, or a single element's bytes for array-indexed writes,
     * exactly as passed to writeProperty.
     */
    @FunctionalInterface
    public interface PropertyWriter {
        void write(byte[] applicationTaggedValue) throws ServiceException;
    }

    /**
     * The priority is already range-checked to 1..16 before this is called.
     */
    @FunctionalInterface
    public interface CommandableWriter {
        void write(byte[] applicationTaggedValue, int priority) throws ServiceException;
    }

    private final ObjectIdentifier objectIdentifier;
    private final String objectName;

    /** Readable properties, each backed by a supplier of its value list.
     *  Backed by a {@link LinkedHashMap} so iteration follows registration order. */
    private final Map<PropertyIdentifier, Supplier<List<Encodable>>> readableProperties
        = new LinkedHashMap<>();

    /** Writable, non-commandable properties. */
    private final Map<PropertyIdentifier, PropertyWriter> writableProperties = new LinkedHashMap<>();

    /** Writable, commandable properties — write through the priority array. */
    private final Map<PropertyIdentifier, CommandableWriter> commandableProperties = new LinkedHashMap<>();

    /** Properties registered with {@code registerListProperty} —
     *  i.e. BACnet array-properties. Used by the write path to validate the
     *  optional array-index parameter. */
    private final Set<PropertyIdentifier> arrayProperties = new HashSet<>();

    /**
     * Hook order follows registration order, and a hook that throws stops the hooks after it.
     */
    private final List<AbstractMixin> mixins = new ArrayList<>();

    /** Attached event-reporting state machine, if the concept is event-enrolled. */
    private Optional<EventReportingMixin> eventReporting = Optional.empty();

    protected BacnetObject(final ObjectIdentifier objectIdentifier, final String objectName) {
        this.objectIdentifier = objectIdentifier;
        this.objectName = objectName;

        // These register in the constructor, before any subclass registrations, so they lead the
        // LinkedHashMap order.
        registerProperty(PropertyIdentifier.OBJECT_IDENTIFIER, () -> objectIdentifier);
        registerProperty(PropertyIdentifier.OBJECT_NAME,
            () -> new CharacterString(objectName));
        registerProperty(PropertyIdentifier.OBJECT_TYPE,
            () -> ObjectType.valueOf(objectIdentifier.objectType()));
        // Every object reports Event_State; objects without event
        // reporting stay NORMAL.
        registerProperty(PropertyIdentifier.EVENT_STATE, this::eventState);

        // Every object exposes Property_List — the list of
        // PropertyIdentifiers it supports.
        final PropertyListMixin propertyListMixin = new PropertyListMixin(this);
        // Registered first, so its hooks run before any mixin a subclass adds.
        registerMixin(propertyListMixin);
        // The list is computed lazily on read, so it reflects properties registered after this
        // line.
        registerListProperty(PropertyIdentifier.PROPERTY_LIST, propertyListMixin::propertyList);
    }

    public final ObjectIdentifier objectIdentifier() { return objectIdentifier; }
    public final String objectName() { return objectName; }

    // ---- Event state (§13.3 Event_State) ------------------------------

    /** The object's current event state: {@code NORMAL} unless this object is
     *  event-enrolled and {@link EventReportingMixin} has latched something else. */
    public EventState eventState() {
        return eventReporting
            .map(EventReportingMixin::eventState)
            .orElse(EventState.NORMAL);
    }

    /** The object's Notification_Class number — {@code 0} (no enrolment)
     *  unless the concept registered an {@link EventReportingMixin}. */
    public long notificationClass() {
        // 0 means no enrolment. It is only non-zero when a mixin is attached.
        return eventReporting.map(EventReportingMixin::notificationClass).orElse(0L);
    }

    /** Apply an acknowledgement for the event described by
     *  {@code (eventStateAcknowledged, timeStamp)} against this object's
     *  {@link EventReportingMixin}. Returns the mixin's result. No-op (false)
     *  for objects that never registered an {@link EventReportingMixin} — i.e.
     *  there's nothing to ack. */
    public boolean acknowledgeAlarm(final EventState eventStateAcknowledged,
                                    final TimeStamp timeStamp) throws ServiceException {
        // Without a mixin there is nothing to acknowledge, so this returns false rather than
        // throwing.
        if (eventReporting.isEmpty()) return false;
        return eventReporting.get().acknowledge(eventStateAcknowledged, timeStamp);
    }

    /** Wire a priority → "ack-required" resolver on the attached
     *  {@link EventReportingMixin}. Mirrors
     *  {@link EventReportingMixin#setAckRequiredResolver(java.util.function.Function)}.
     *  No-op for objects with no event-reporting. */
    public void setAckRequiredResolver(final Function<Long, Optional<EventTransitionBits>> resolver) {
        // If this is called before registerEventReporting, the resolver is silently dropped. Call
        // it after the mixin is attached.
        eventReporting.ifPresent(r -> r.setAckRequiredResolver(resolver));
    }

    /** This object's event priority, reported in its {@link EventSummary}.
     *  Default {@code 0}; subclasses override to surface a configured priority. */
    public long eventPriority() {
        return 0L;
    }

    /** The {@link EventType} of this object's reporter — stamped onto its
     *  {@link EventSummary}. Default {@link EventType#NONE}; subclasses override
     *  to declare theirs. */
    public EventType eventType() {
        return EventType.NONE;
    }

    /** The {@link EventSummary} this object contributes to the alarm summary —
     *  {@code object-identifier + event-state + notification-class +
     *  priority + event-type}. Present iff the object's event_state is not
     *  NORMAL; empty when NORMAL. */
    public Optional<EventSummary> eventSummary() {
        // This uses eventState(), not effectiveEventState(). A concept-registered non-NORMAL
        // EVENT_STATE therefore shows in STATUS_FLAGS but produces no summary unless the mixin
        // agrees.
        if (eventState() == EventState.NORMAL) return Optional.empty();
        return Optional.of(new EventSummary(objectIdentifier, eventState(),
            notificationClass(), eventPriority(), eventType()));
    }

    // ---- Registration helpers -----------------------------------------

    /** Register a scalar property — the supplier returns one {@link Encodable}
     *  which is wrapped as a single-element list at read time.
     *
     *  <p>STATUS_FLAGS special-case: the IN_ALARM and FAULT bits are composed
     *  with the object's event_state and reliability. Concept suppliers still
     *  supply the other bits by registering STATUS_FLAGS — we read those bits
     *  and OR bits 0/1 with the live state, so the property reports IN_ALARM
     *  (and FAULT) whenever the event_state is off-NORMAL or a fault
     *  reliability is present. */
    protected final void registerProperty(
        final PropertyIdentifier propertyIdentifier,
        final Supplier<Encodable> valueSupplier
    ) {
        if (propertyIdentifier == PropertyIdentifier.STATUS_FLAGS) {
            // Composition runs on every read, not once at registration, so STATUS_FLAGS follows
            // event_state and reliability changes without re-registering.
            readableProperties.put(propertyIdentifier, () -> List.of(composeStatusFlags(valueSupplier.get())));
            return;
        }
        // The supplier is called on every read. The single value is wrapped so scalars and arrays
        // share one list-based read path.
        readableProperties.put(propertyIdentifier, () -> List.of(valueSupplier.get()));
    }

    /** Compose IN_ALARM bit (bit 0) and FAULT bit (bit 1) of a STATUS_FLAGS
     *  value against the live event-reporting state.
     *
     *  <p>Rule: bit 0 (IN_ALARM) = raw.bit0 OR (event_state != NORMAL).
     *  Bit 1 (FAULT) = raw.bit1 OR (event_state == FAULT) OR (reliability != NO_FAULT_DETECTED).
     *  Bits 2 (OVERRIDDEN) and 3 (OUT_OF_SERVICE) pass through from {@code raw}.
     *
     *  <p>Preserves the input Java type: if the supplier returned a {@link StatusFlags}
     *  the result is a {@link StatusFlags}; if a raw {@link BitString} the result is a
     *  {@link BitString}. */
    private Encodable composeStatusFlags(final Encodable raw) {
        final boolean[] bits = statusFlagBits(raw);
        // Unrecognised shapes, including a null supplier result, skip composition entirely, so
        // IN_ALARM and FAULT are not forced on.
        if (bits == null) return raw; // unknown shape — return untouched
        // The EVENT_STATE and RELIABILITY readers are called from here. Neither may read
        // STATUS_FLAGS, or the read recurses.
        final boolean inAlarm = bits[0] || effectiveEventState() != EventState.NORMAL;
        final boolean fault = bits[1] || effectiveFault();
        if (raw instanceof StatusFlags) {
            // Bits beyond index 3 in the raw value are dropped. For example, a 6-bit BitString
            // loses bits 4 and 5. Worked example: raw {false, false, true, false}, off-NORMAL
            // state, NO_FAULT_DETECTED gives {true, false, true, false}.
            return new StatusFlags(inAlarm, fault, bits[2], bits[3]);
        }
        return new BitString(new boolean[] { inAlarm, fault, bits[2], bits[3] });
    }

    /** Compute the STATUS_FLAGS view this object currently reports
     *  (IN_ALARM / FAULT composed against the live event-reporter) as a typed
     *  {@link StatusFlags} — handed to the intrinsic reporting mixin. Falls back
     *  to derived flags when no usable STATUS_FLAGS property is registered. */
    private StatusFlags composedStatusFlags(final BooleanSupplier outOfServiceFallback) {
        // The STATUS_FLAGS reader was wrapped by registerProperty, so these bits already include
        // the composed IN_ALARM and FAULT. The fallback applies only when no STATUS_FLAGS is
        // registered, the list is empty, or the value is neither StatusFlags nor BitString. In
        // that case OVERRIDDEN is always false and OUT_OF_SERVICE comes from the caller's
        // supplier.
        final Supplier<List<Encodable>> p = readableProperties.get(PropertyIdentifier.STATUS_FLAGS);
        if (p != null) {
            final List<Encodable> values = p.get();
            if (!values.isEmpty()) {
                final boolean[] bits = statusFlagBits(values.get(0));
                if (bits != null) {
                    return new StatusFlags(bits[0], bits[1], bits[2], bits[3]);
                }
            }
        }
        return new StatusFlags(effectiveEventState() != EventState.NORMAL,
            effectiveFault(), false, outOfServiceFallback.getAsBoolean());
    }

    /** Extract [inAlarm, fault, overridden, outOfService] bits from a STATUS_FLAGS
     *  property value (typed {@link StatusFlags} or raw {@link BitString}).
     *  Returns {@code null} for an unrecognised shape. */
    private static boolean[] statusFlagBits(final Encodable raw) {
        if (raw instanceof StatusFlags sf) {
            return new boolean[] { sf.inAlarm(), sf.fault(), sf.overridden(), sf.outOfService() };
        }
        if (raw instanceof BitString b) {
            final boolean[] out = new boolean[4];
            // Short BitStrings are padded with false. For example, a 2-bit {true, false} yields
            // [true, false, false, false].
            for (int i = 0; i < 4; i++) {
                out[i] = i < b.size() && b.get(i);
            }
            return out;
        }
        return null;
    }

    /** The object's current event_state — the registered EVENT_STATE property
     *  value when present and non-NORMAL, else {@link #eventState()}. */
    private EventState effectiveEventState() {
        // A concept may register its own EVENT_STATE. A non-NORMAL value there wins over the
        // mixin. A NORMAL value defers to eventState(), which is itself NORMAL without a mixin.
        final Long fromProp = firstEnumNumber(PropertyIdentifier.EVENT_STATE);
        // EventState.valueOf takes an int, so the enum number is narrowed.
        if (fromProp != null && fromProp.longValue() != EventState.NORMAL.number()) {
            return EventState.valueOf(fromProp.intValue());
        }
        return eventState();
    }

    /** Whether the object is in FAULT — a FAULT event_state, or a reliability
     *  other than NO_FAULT_DETECTED in the registered RELIABILITY property or
     *  in the EventReportingMixin. */
    private boolean effectiveFault() {
        if (effectiveEventState() == EventState.FAULT) return true;
        final Long relProp = firstEnumNumber(PropertyIdentifier.RELIABILITY);
        // Any reliability number other than NO_FAULT_DETECTED counts as FAULT, including values
        // that are not in the enum.
        if (relProp != null && relProp.longValue() != Reliability.NO_FAULT_DETECTED.number()) {
            return true;
        }
        // The mixin's reliability is consulted only when no RELIABILITY property is registered or
        // it reports NO_FAULT_DETECTED.
        return eventReporting
            .map(EventReportingMixin::reliability)
            .map(r -> r != Reliability.NO_FAULT_DETECTED)
            .orElse(false);
    }

    /** First registered value of {@code property} as a long enum number, or
     *  {@code null} if the property is missing, empty or not enumerated. */
    private Long firstEnumNumber(final PropertyIdentifier property) {
        final Supplier<List<Encodable>> supplier = readableProperties.get(property);
        if (supplier == null) return null;
        final List<Encodable> values = supplier.get();
        if (values.isEmpty()) return null;
        return enumNumber(values.get(0));
    }

    /** Numeric value of an enumerated {@link Encodable} — accepts the
     *  {@link EnumeratedValue} / {@link Enumerated} / {@link UnsignedInteger}
     *  shapes a property value can take. {@code null} for anything else. */
    private static Long enumNumber(final Encodable value) {
        // The null case maps a null property value to null instead of throwing.
        return switch (value) {
            case EnumeratedValue e -> (long) e.number();
            case Enumerated e -> e.value();
            case UnsignedInteger u -> u.value();
            case null, default -> null;
        };
    }

    /** Register a list-typed property — the supplier returns the ordered,
     *  array-style view (an empty list is legal). BACnet array-elements are
     *  1-indexed on the wire; this class addresses them 1-indexed in
     *  {@link #readProperty(PropertyIdentifier, Optional)}. */
    protected final void registerListProperty(
        final PropertyIdentifier propertyIdentifier,
        final Supplier<List<Encodable>> valuesSupplier
    ) {
        // This overwrites any earlier reader for the same identifier and marks it as an array,
        // which is what the array-indexed write path checks.
        readableProperties.put(propertyIdentifier, valuesSupplier);
        arrayProperties.add(propertyIdentifier);
    }

    /** Register a writable property (no priority array). */
    protected final void registerWritableProperty(
        final PropertyIdentifier propertyIdentifier,
        final PropertyWriter writer
    ) {
        // A later registration for the same identifier replaces the earlier writer.
        writableProperties.put(propertyIdentifier, writer);
    }

    /** Register a commandable property, written with a priority. */
    protected final void registerCommandableProperty(
        final PropertyIdentifier propertyIdentifier,
        final CommandableWriter writer
    ) {
        // A later registration for the same identifier replaces the earlier writer.
        commandableProperties.put(propertyIdentifier, writer);
    }

    /** Attach an {@link EventReportingMixin}: registers the EVENT_STATE, EVENT_TIME_STAMPS,
     *  ACKED_TRANSITIONS, EVENT_ENABLE and NOTIFY_TYPE properties so a ReadProperty / RPM for
     *  any of them generates the right wire encoding, and wires EVENT_ENABLE / NOTIFY_TYPE /
     *  ACKED_TRANSITIONS to accept writes.
     *
     *  <p>Also exposes the configurable {@code Notification_Class / Reliability / Time_Delay /
     *  Time_Delay_Normal / Event_Detection_Enable / Event_Message_Texts} fields —
     *  registered as readable + writable only when the concept hasn't already supplied a
     *  supplier for them. Only one mixin may be attached. */
    protected final void registerEventReporting(final EventReportingMixin reporting) {
        // A second attach would overwrite the first mixin's readers and writers, so it is refused.
        if (eventReporting.isPresent()) {
            throw new IllegalStateException(
                "Event reporting already registered for " + objectIdentifier);
        }
        // The field is set before the registrations below, so eventState() and notificationClass()
        // already see the mixin while they run.
        this.eventReporting = Optional.of(reporting);

        // Read-side — pin presence on the mixin's getters.
        registerProperty(PropertyIdentifier.EVENT_STATE, reporting::eventState);
        registerProperty(PropertyIdentifier.EVENT_TIME_STAMPS, reporting::eventTimeStamps);
        registerProperty(PropertyIdentifier.ACKED_TRANSITIONS, reporting::ackedTransitions);
        registerProperty(PropertyIdentifier.EVENT_ENABLE, reporting::eventEnable);
        registerProperty(PropertyIdentifier.NOTIFY_TYPE, reporting::notifyType);

        // Write-side — decode the written value and hand it to the mixin.
        registerWritableProperty(PropertyIdentifier.EVENT_ENABLE,
            valueBytes -> reporting.setEventEnable(
                decodeSingleValue(valueBytes, EventTransitionBits::decode)));
        registerWritableProperty(PropertyIdentifier.NOTIFY_TYPE,
            valueBytes -> reporting.setNotifyType(
                decodeSingleValue(valueBytes, NotifyType::decode)));
        registerWritableProperty(PropertyIdentifier.ACKED_TRANSITIONS,
            valueBytes -> reporting.setAckedTransitions(
                decodeSingleValue(valueBytes, EventTransitionBits::decode)));

        // Configurable properties. Only register if the concept didn't already
        // supply a supplier, so the concept's own registration wins.
        if (!readableProperties.containsKey(PropertyIdentifier.NOTIFICATION_CLASS)) {
            registerProperty(PropertyIdentifier.NOTIFICATION_CLASS,
                () -> new UnsignedInteger(reporting.notificationClass()));
            registerWritableProperty(PropertyIdentifier.NOTIFICATION_CLASS,
                valueBytes -> reporting.setNotificationClass(
                    decodeSingleValue(valueBytes, UnsignedInteger::decode).value()));
        }
        if (!readableProperties.containsKey(PropertyIdentifier.RELIABILITY)) {
            registerProperty(PropertyIdentifier.RELIABILITY, reporting::reliability);
            registerWritableProperty(PropertyIdentifier.RELIABILITY,
                valueBytes -> reporting.setReliability(
                    decodeSingleValue(valueBytes, Reliability::decode)));
        }
        if (!readableProperties.containsKey(PropertyIdentifier.TIME_DELAY)) {
            registerProperty(PropertyIdentifier.TIME_DELAY,
                () -> new UnsignedInteger(reporting.timeDelay()));
            registerWritableProperty(PropertyIdentifier.TIME_DELAY,
                valueBytes -> reporting.setTimeDelay(
                    decodeSingleValue(valueBytes, UnsignedInteger::decode).value()));
        }
        if (!readableProperties.containsKey(PropertyIdentifier.TIME_DELAY_NORMAL)) {
            registerProperty(PropertyIdentifier.TIME_DELAY_NORMAL,
                () -> new UnsignedInteger(reporting.timeDelayNormal()));
            registerWritableProperty(PropertyIdentifier.TIME_DELAY_NORMAL,
                valueBytes -> reporting.setTimeDelayNormal(
                    decodeSingleValue(valueBytes, UnsignedInteger::decode).value()));
        }
        if (!readableProperties.containsKey(PropertyIdentifier.EVENT_DETECTION_ENABLE)) {
            registerProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE,
                () -> new BacnetBoolean(reporting.eventDetectionEnable()));
            registerWritableProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE,
                valueBytes -> reporting.setEventDetectionEnable(
                    decodeSingleValue(valueBytes, BacnetBoolean::decode).value()));
        }
        // EventMessageTexts is a list-typed property (one text per transition). Register as readable
        // + writable; the writer replaces the whole list in the mixin.
        if (!readableProperties.containsKey(PropertyIdentifier.EVENT_MESSAGE_TEXTS)) {
            // An unmodifiable copy is taken per read so callers cannot change the mixin's list
            // through it.
            registerListProperty(PropertyIdentifier.EVENT_MESSAGE_TEXTS,
                () -> reporting.eventMessageTexts().stream()
                    .map(Encodable.class::cast)
                    .collect(Collectors.toUnmodifiableList()));
            registerWritableProperty(PropertyIdentifier.EVENT_MESSAGE_TEXTS,
                valueBytes -> reporting.setEventMessageTexts(decodeEventMessageTexts(valueBytes)));
        }
    }

    /**
     * Factory for a fully-wired {@link IntrinsicReportingMixin} monitoring this
     * object's Present_Value. Hides the boilerplate (ObjectPropertyReference =
     * (own OID, PRESENT_VALUE), unspecified timestamps, all transitions enabled)
     * behind a one-call surface per concept.
     */
    protected final IntrinsicReportingMixin newIntrinsicReporting(
        final EventAlgorithm eventAlgorithm,
        final Supplier<Encodable> monitoredValue,
        final Supplier<EventParameter> eventParameters,
        final BooleanSupplier outOfService,
        final Supplier<Optional<LimitEnable>> limitEnable,
        final NotifyType notifyType
    ) {
        // All time fields 0xFF mark the timestamps as "unspecified".
        final TimeStamp unspecified = new TimeStamp.TimeStampTime(
            new BacnetTime(0xFF, 0xFF, 0xFF, 0xFF));
        final ObjectPropertyReference moReference = new ObjectPropertyReference(
            objectIdentifier(), PropertyIdentifier.PRESENT_VALUE, Optional.empty());
        // Status-Flags handed to the mixin as a per-call supplier so it
        // always reads the live, composed Status-Flags.
        final Supplier<StatusFlags> statusFlagsSupplier = () -> composedStatusFlags(outOfService);
        // The mixin is only built here. Nothing in this method attaches it, so the caller still
        // has to register it.
        final IntrinsicReportingMixin m = new IntrinsicReportingMixin(
            eventAlgorithm, moReference, monitoredValue, eventParameters,
            statusFlagsSupplier,
            outOfService,
            () -> true,
            Map::of,
            limitEnable,
            Optional::empty,
            notifyType,
            new EventTransitionBits(true, true, true),
            new EventTimeStamps(unspecified, unspecified, unspecified));
        return m;
    }

    /**
     * Build the persistence carrier for a commandable property's priority
     * array and relinquish default.
     */
    protected final CommandablePersistence newCommandablePersistence(
        final List<PriorityValue> priorityValues,
        final Supplier<Encodable> relinquishDefaultGetter,
        final Consumer<byte[]> relinquishDefaultSetter,
        final Runnable afterRestore
    ) {
        return new CommandablePersistence(
            priorityValues, relinquishDefaultGetter, relinquishDefaultSetter, afterRestore);
    }

    /**
     * Whether the value starts with an application tag 0 (NULL).
     */
    protected static boolean isBacnetNull(final byte[] valueBytes) {
        // peekTag does not consume, so the same bytes can still be decoded afterwards. Application
        // tag 0 is the BACnet NULL encoding.
        Tag tag = DecodeBuffer.wrap(valueBytes).peekTag();
        return tag.tagClass() == TagClass.APPLICATION && tag.number() == 0;
    }

    /** Register the Multistate property lists (Alarm-Values / Fault-Values / State-Text).
     *  State-Text is registered only when {@code stateText} is non-null. */
    protected final void registerMultistateLists(
        final Supplier<? extends List<?>> alarmValues,
        final Supplier<? extends List<?>> faultValues,
        final Supplier<? extends List<CharacterString>> stateText
    ) {
        // The lists are fetched and streamed on every read, not copied, so a list written or
        // replaced later shows up in reads. A null alarmValues or faultValues fails at read time,
        // not here.
        registerListProperty(PropertyIdentifier.ALARM_VALUES,
            () -> alarmValues.get().stream().map(Encodable.class::cast).toList());
        registerListProperty(PropertyIdentifier.FAULT_VALUES,
            () -> faultValues.get().stream().map(Encodable.class::cast).toList());
        // Only STATE_TEXT may be absent. The other two are always registered.
        if (stateText != null) {
            registerListProperty(PropertyIdentifier.STATE_TEXT,
                () -> stateText.get().stream().map(Encodable.class::cast).toList());
        }
    }

    /** Decode an inbound Event_Message_Texts value into the list of character
     *  strings the writer replaces the whole list with. The value is a
     *  concatenation of character strings; parse failures are reported as
     *  {@code PROPERTY/OTHER}. */
    private static List<CharacterString> decodeEventMessageTexts(final byte[] valueBytes) throws ServiceException {
        try {
            final List<CharacterString> message = new ArrayList<>();
            final DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
            while (buffer.hasRemaining()) {
                message.add(CharacterString.decode(buffer));
            }
            // Empty input yields an empty list, which clears all message texts in the mixin.
            return List.copyOf(message);
        } catch (final BacnetParseException parse) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, parse.getMessage());
        }
    }

    /** Attach an AbstractMixin so its hooks (beforeReadProperty /
     *  validateWrite / afterWriteProperty) are consulted at the BacnetObject
     *  base layer. Multiple mixins may register. */
    protected final void registerMixin(final AbstractMixin mixin) {
        mixins.add(mixin);
    }

    // ---- Discovery (every Encodable returned is APPLICATION-tagged) ---

    /** The property identifiers this object registered readers for. */
    public final Set<PropertyIdentifier> registeredPropertyIdentifiers() {
        // This is a live read-only view. Properties registered later appear in it.
        return Collections.unmodifiableSet(readableProperties.keySet());
    }

    /** Snapshot of every registered property, eagerly evaluated. */
    public final Map<PropertyIdentifier, byte[]> readAllProperties() {
        // This bypasses the mixins' beforeReadProperty hooks. Array properties are concatenated
        // element by element with no count, and a throwing supplier aborts the whole snapshot.
        final Map<PropertyIdentifier, byte[]> all = new LinkedHashMap<>();
        for (Map.Entry<PropertyIdentifier, Supplier<List<Encodable>>> entry : readableProperties.entrySet()) {
            final EncodeBuffer out = new EncodeBuffer();
            for (Encodable value : entry.getValue().get()) {
                value.encode(out);
            }
            all.put(entry.getKey(), out.toByteArray());
        }
        return all;
    }

    /**
     * Snapshot all registered properties as {@link PropertyValue} instances
     * (raw {@code byte[]} values). Round-tripping it back through
     * {@link #restoreProperties} rewrites the writable properties to the
     * values they had when the snapshot was taken.
     */
    public final List<PropertyValue> snapshotProperties() {
        // The capacity is only a hint. readAllProperties() evaluates every reader once more.
        final List<PropertyValue> snapshot = new ArrayList<>(readableProperties.size());
        for (Map.Entry<PropertyIdentifier, byte[]> entry : readAllProperties().entrySet()) {
            snapshot.add(new PropertyValue(entry.getKey(), entry.getValue()));
        }
        return snapshot;
    }

    /** Restore a previously-snapshotted set of writable properties. Only
     *  properties with a registered writer are restored; other entries in
     *  the snapshot are skipped. */
    public final void restoreProperties(final List<PropertyValue> values) throws ServiceException {
        for (PropertyValue value : values) {
            // Each entry goes through writeProperty, so mixin validateWrite and afterWriteProperty
            // hooks run. A failure stops the loop with earlier entries already written.
            // Commandable-only properties are skipped here because only writableProperties is
            // consulted. Array properties are restored as one whole-property write of the
            // concatenated elements, which is how readAllProperties encoded them.
            if (writableProperties.containsKey(value.propertyIdentifier())) {
                writeProperty(value.propertyIdentifier(), value.value());
            }
        }
    }

    // ---- Read ---------------------------------------------------------

    /** Full-property read without an array index. */
    public final byte[] readProperty(final PropertyIdentifier propertyIdentifier) throws ServiceException {
        return readProperty(propertyIdentifier, Optional.empty());
    }

    /** Array-indexed read per §15.5. {@code empty} = full property; 0 = element
     *  count; 1..n = element n (1-indexed per the spec). Throws
     *  {@link ErrorClass#PROPERTY}/{@link ErrorCode#INVALID_ARRAY_INDEX} when
     *  the index is out of range. */
    public final byte[] readProperty(
        final PropertyIdentifier propertyIdentifier,
        final Optional<Integer> arrayIndex
    ) throws ServiceException {
        final EncodeBuffer out = new EncodeBuffer();
        writePropertyValue(propertyIdentifier, arrayIndex, out);
        return out.toByteArray();
    }

    /** Streaming variant of {@link #readProperty(PropertyIdentifier, Optional)} —
     *  writes the property's APPLICATION-tagged value(s) directly into {@code out}
     *  rather than materialising an intermediate {@code byte[]}.
     *
     *  <p>Enforces the same {@link AbstractMixin#beforeReadProperty} +
     *  array-index semantics as the {@code byte[]} variant — which delegates
     *  here. ServiceExceptions bubble unchanged. */
    public final void writePropertyValue(
        final PropertyIdentifier propertyIdentifier,
        final Optional<Integer> arrayIndex,
        final EncodeBuffer out
    ) throws ServiceException {
        // Hooks run before the property lookup, in registration order with PropertyListMixin
        // first. A hook may therefore reject a read of a property this object does not have.
        for (AbstractMixin mixin : mixins) {
            mixin.beforeReadProperty(propertyIdentifier);
        }
        Supplier<List<Encodable>> supplier = readableProperties.get(propertyIdentifier);
        if (supplier == null) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.UNKNOWN_PROPERTY,
                "Object " + objectIdentifier + " has no property " + propertyIdentifier);
        }
        // The supplier is evaluated once per read, so the count and the indexed element come from
        // the same list. For a 3-element list: index 0 gives UnsignedInteger 3, index 2 gives the
        // second element, and index 4 or -1 gives INVALID_ARRAY_INDEX.
        List<Encodable> values = supplier.get();
        if (arrayIndex.isEmpty()) {
            // Full-property read — non-array properties emit their single
            // value; array properties emit every entry back-to-back.
            for (Encodable value : values) {
                value.encode(out);
            }
            return;
        }
        int index = arrayIndex.get();
        if (index == 0) {
            // Length pseudo-element — UnsignedInteger per §15.5.
            new UnsignedInteger(values.size()).encode(out);
            return;
        }
        // Negative indices also land here. Only 0 has the special count meaning.
        if (index < 1 || index > values.size()) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.INVALID_ARRAY_INDEX,
                "Invalid array index " + index + " for property " + propertyIdentifier);
        }
        values.get(index - 1).encode(out);
    }

    /** Decoded-element-list form of {@link #readProperty(PropertyIdentifier, Optional)}:
     *  returns the element values the property would carry, with array-index
     *  semantics applied (empty = full property; 1..n = element n). The
     *  {@code 0} length pseudo-element is not supported here and is rejected
     *  like any other out-of-range index with {@code ServiceException(PROPERTY,
     *  INVALID_ARRAY_INDEX)}.
     *
     *  <p>Throws {@link ErrorCode#UNKNOWN_PROPERTY} when the property has no
     *  registered reader. Unlike the byte[] variant, the mixins'
     *  {@code beforeReadProperty} hooks are not consulted. */
    public final List<Encodable> readPropertyValues(
        final PropertyIdentifier propertyIdentifier,
        final Optional<Integer> arrayIndex
    ) throws ServiceException {
        Supplier<List<Encodable>> supplier = readableProperties.get(propertyIdentifier);
        if (supplier == null) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.UNKNOWN_PROPERTY,
                "Object " + objectIdentifier + " has no property " + propertyIdentifier);
        }
        final List<Encodable> values = supplier.get();
        if (arrayIndex.isEmpty()) {
            // List.copyOf rejects null elements, so a supplier yielding a null entry makes this
            // read throw NullPointerException.
            return List.copyOf(values);
        }
        final int index = arrayIndex.get();
        // Index 0 is rejected here because this variant returns elements, and the count is not an
        // element.
        if (index < 1 || index > values.size()) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.INVALID_ARRAY_INDEX,
                "Invalid array index " + index + " for property " + propertyIdentifier);
        }
        return List.of(values.get(index - 1));
    }

    /** Range read per §15.8. The base implementation throws
     *  OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED; subclasses that support it override. */
    public ReadRangeResult readRange(final PropertyIdentifier propertyIdentifier, final Range range)
            throws ServiceException {
        throw new ServiceException(ErrorClass.SERVICES, ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
            "ReadRange not supported for " + objectIdentifier + " property " + propertyIdentifier);
    }

    // ---- Write --------------------------------------------------------

    /** Whole-property write without array index or priority. */
    public final void writeProperty(
        final PropertyIdentifier propertyIdentifier,
        final byte[] valueBytes
    ) throws ServiceException {
        writeProperty(propertyIdentifier, Optional.empty(), Optional.empty(), valueBytes);
    }

    /** Optionally array-indexed write per §15.9, without priority.
     *  empty = whole-property write; otherwise the element at the given index
     *  is replaced via {@link #writeArrayElement}. */
    public final void writeProperty(
        final PropertyIdentifier propertyIdentifier,
        final Optional<Integer> arrayIndex,
        final byte[] valueBytes
    ) throws ServiceException {
        writeProperty(propertyIdentifier, arrayIndex, Optional.empty(), valueBytes);
    }

    /**
     * Priority-indexed + array-indexed write per §15.9 / §15.10.
     *
     * <ul>
     *   <li>Both present → {@code INVALID_ARRAY_INDEX}.</li>
     *   <li>{@code priority.present} → commandable write at that priority
     *       (1..16, else {@code VALUE_OUT_OF_RANGE}).</li>
     *   <li>Neither present → the whole-property writer.</li>
     *   <li>{@code arrayIndex.present} → on a writable array-property, the
     *       index is dispatched to {@link #writeArrayElement}.</li>
     * </ul>
     */
    public final void writeProperty(
        final PropertyIdentifier propertyIdentifier,
        final Optional<Integer> arrayIndex,
        final Optional<Integer> priority,
        final byte[] valueBytes
    ) throws ServiceException {
        // This is checked before the priority range, so a request with both an index and an
        // out-of-range priority reports INVALID_ARRAY_INDEX.
        if (arrayIndex.isPresent() && priority.isPresent()) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.INVALID_ARRAY_INDEX,
                "Property " + propertyIdentifier + " cannot be written with both an array index and a priority");
        }
        if (priority.isPresent()) {
            int p = priority.get();
            // Only 1 to 16 pass. The writer therefore always sees a validated priority.
            if (p < 1 || p > 16) {
                throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.VALUE_OUT_OF_RANGE,
                    "Priority must be in [1, 16], got " + p);
            }
            CommandableWriter writer = commandableProperties.get(propertyIdentifier);
            if (writer == null) {
                throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED,
                    "Property " + propertyIdentifier + " is not commandable");
            }
            // The order is validate, write, notify. afterWrite runs only if the writer returned
            // normally, and a validation failure leaves the value untouched.
            validateWrite(propertyIdentifier, valueBytes);
            writer.write(valueBytes, p);
            afterWrite(propertyIdentifier, valueBytes);
            return;
        }
        // A property registered only as commandable lands here when written without a priority and
        // is refused with WRITE_ACCESS_DENIED.
        if (arrayIndex.isEmpty()) {
            PropertyWriter writer = writableProperties.get(propertyIdentifier);
            if (writer == null) {
                throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.WRITE_ACCESS_DENIED,
                    "Object " + objectIdentifier + " property " + propertyIdentifier + " is not writable");
            }
            validateWrite(propertyIdentifier, valueBytes);
            writer.write(valueBytes);
            afterWrite(propertyIdentifier, valueBytes);
            return;
        }
        // Element-replace path (§15.9). Validate the property is an array
        // first, then that it is writable.
        if (!arrayProperties.contains(propertyIdentifier)) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.INVALID_ARRAY_INDEX,
                "Property " + propertyIdentifier + " is not an array");
        }
        PropertyWriter writer = writableProperties.get(propertyIdentifier);
        if (writer == null) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.WRITE_ACCESS_DENIED,
                "Object " + objectIdentifier + " property " + propertyIdentifier + " is not writable");
        }
        validateWrite(propertyIdentifier, valueBytes);
        // The index reaches the override unchecked: 0, negatives and values beyond the current
        // size are the override's to reject. The whole-property writer looked up above only gates
        // writability and is not called.
        writeArrayElement(propertyIdentifier, arrayIndex.get(), valueBytes);
        // Mixins receive the single element's bytes here, not the whole array, so
        // afterWriteProperty cannot tell an element write from a full write by the bytes alone.
        afterWrite(propertyIdentifier, valueBytes);
    }

    /** Predicate-gate walk: every attached {@link AbstractMixin} sees the
     *  candidate write. Any mixin throwing ServiceException aborts the
     *  whole dispatch — the property is not written. */
    private void validateWrite(final PropertyIdentifier pid, final byte[] valueBytes)
            throws ServiceException {
        for (AbstractMixin mixin : mixins) {
            mixin.validateWrite(pid, valueBytes);
        }
    }

    /** Post-write notification to every attached mixin. */
    private void afterWrite(final PropertyIdentifier pid, final byte[] valueBytes) {
        for (AbstractMixin mixin : mixins) {
            // There is no checked exception here. A runtime exception from a hook propagates after
            // the value has already been written.
            mixin.afterWriteProperty(pid, valueBytes);
        }
    }

    /** Element-replace hook (§15.9). Subclasses with writable array-properties
     *  override this to decode {@code valueBytes} into exactly one element of
     *  their element-type and patch it in at {@code arrayIndex} (1-indexed).
     *  The value bytes hold the single encoded element — NOT the whole array.
     *  Default impl rejects with {@code INVALID_ARRAY_INDEX}. */
    protected void writeArrayElement(
        final PropertyIdentifier propertyIdentifier,
        final int arrayIndex,
        final byte[] valueBytes
    ) throws ServiceException {
        throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.INVALID_ARRAY_INDEX,
            "Property " + propertyIdentifier + " does not support array-indexed writes");
    }

    /** Evaluate the attached event-reporting mixin and return the notification
     *  it produces, if any. Objects without event reporting return empty. */
    public synchronized Optional<EventNotification> evaluate(
        final ObjectIdentifier initiatingDeviceIdentifier,
        final Instant now
    ) {
        // Synchronized because a write's evaluation and the monitor tick run on different threads;
        // interleaved, both could report the same transition.
        // Passes this object so the mixin can read its current properties while evaluating.
        return eventReporting.flatMap(r -> r.evaluate(this, initiatingDeviceIdentifier, now));
    }

    /** Eager decode helper — used by writers to parse the full-property
     *  byte[] into the exact target type. */
    protected static <T> T decodeSingleValue(final byte[] valueBytes, final Function<DecodeBuffer, T> decoder) {
        // This reads exactly one value. Trailing bytes after it are ignored. A value of another
        // type is answered as PROPERTY/INVALID_DATA_TYPE.
        try {
            return decoder.apply(DecodeBuffer.wrap(valueBytes));
        } catch (final BacnetParseException parse) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.INVALID_DATA_TYPE, parse.getMessage());
        }
    }

    /** Generic list-decode helper. Reads elements back-to-back until the
     *  buffer is empty; parse failures are reported as {@code PROPERTY/OTHER}. */
    protected static <T> List<T> decodeListOf(final byte[] valueBytes, final Function<DecodeBuffer, T> decoder)
            throws ServiceException {
        try {
            final List<T> values = new ArrayList<>();
            final DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
            while (buffer.hasRemaining()) {
                // Each decoder call must consume bytes or throw. A decoder that consumes nothing
                // keeps hasRemaining() true forever. Empty input yields an empty list.
                values.add(decoder.apply(buffer));
            }
            return List.copyOf(values);
        } catch (final BacnetParseException parse) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, parse.getMessage());
        }
    }
}
