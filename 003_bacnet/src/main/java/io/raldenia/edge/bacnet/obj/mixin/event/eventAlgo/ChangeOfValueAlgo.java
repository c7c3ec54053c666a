/*
 * Decides, on each evaluate call, whether a monitored value has moved far enough from a stored
 * reference value to report a change. The reference lives in the one instance field, which
 * evaluate and stateChanged share. evaluate only sets the reference when it has none; after that,
 * only stateChanged replaces it, so calls are expected in that order: evaluate, then stateChanged
 * once a returned transition is applied. notificationParameters reads the context alone and packs
 * the current value and the status flags.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo;

import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventContext;
import io.raldenia.edge.bacnet.obj.mixin.event.StateTransition;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetDouble;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Evaluates change-of-value events. Supports
 * {@link EventParameter.ChangeOfValue.CovCriteria.RealIncrement}
 * (fires when {@code abs(current - previousValue) > increment},
 * numeric values only)
 * and {@link EventParameter.ChangeOfValue.CovCriteria.BitStringMask}
 * (fires when any masked bit differs between previous and
 * current). The first observed value only sets the reference. The
 * {@code previousValue} is updated via the
 * {@link EventAlgorithm#stateChanged} callback so subsequent
 * threshold checks compare against the value at the last
 * transition.
 *
 * <p>A detected change is reported as a {@code NORMAL} to
 * {@code NORMAL} transition.
 */
public final class
ChangeOfValueAlgo
    implements EventAlgorithm
{
    /**
     * Reference value that readings are compared against; it is null until the first non-null
     * reading, and stateChanged may set it back to null, which makes the next evaluate treat its
     * reading as a first observation again.
     */
    private Encodable previousValue;

    @Override
    public EventType
    eventType()
    {
        return EventType.CHANGE_OF_VALUE;
    }

    @Override
    public PropertyIdentifier[]
    additionalMonitoredProperties()
    {
        // Status flags are requested because notificationParameters packs them into the outgoing
        // notification.
        return new PropertyIdentifier[] { PropertyIdentifier.STATUS_FLAGS };
    }

    @Override
    public Optional<StateTransition>
    evaluate(final EventContext context)
    {
        if (!(context.eventParameters() instanceof
              EventParameter.ChangeOfValue params))
        {
            // Parameters belong to another algorithm; nothing to evaluate.
            return Optional.empty();
        }
        var monitored = context.monitoredValue();
        if (monitored == null) return Optional.empty();
        if (this.previousValue == null)
        {
            // First observation — establish reference, no fire.
            this.previousValue = monitored;
            return Optional.empty();
        }
        // The switch has no default branch, so adding a new criteria subtype requires a new case
        // here.
        var changed = switch (params.covCriteria())
        {
            case EventParameter.ChangeOfValue.CovCriteria.RealIncrement ri ->
                realChanged(monitored, this.previousValue, ri.increment()
                                                               .value());
            case EventParameter.ChangeOfValue.CovCriteria.BitStringMask bm ->
                bitStringChanged(monitored, this.previousValue, bm.bitmask());
        };
        // An unchanged result leaves the reference as it is, so slow drift adds up against it:
        // with increment 1.0 and reference 20.0, a reading of 20.6 gives 0.6 and no event, then
        // 21.2 gives 1.2 and fires.
        if (!changed) return Optional.empty();
        // Both states are NORMAL, so the event state never leaves NORMAL; only the delay from the
        // parameters varies.
        return Optional.of(new StateTransition(EventState.NORMAL,
                                               EventState.NORMAL,
                                               params.timeDelay()));
    }

    @Override
    public void
    stateChanged(final EventContext context,
                 final StateTransition transition)
    {
        // Replaces the reference with the value current at the transition; without this call every
        // later reading would still be compared against the very first one.
        this.previousValue = context.monitoredValue();
    }

    @Override
    public NotificationParameters
    notificationParameters(final EventContext context,
                           final EventState fromState,
                           final EventState toState)
    {
        // Only the parameter type is checked here; the notification is built without reading the
        // parameters themselves.
        if (!(context.eventParameters() instanceof
              EventParameter.ChangeOfValue))
            throw new IllegalStateException("ChangeOfValueAlgo requires " +
                                            "EventParameter.ChangeOfValue");
        return new NotificationParameters.ChangeOfValue(ApplicationValue
                                                            .of(context
                                                                    .monitoredValue()),
                                                        asBitString(context
                                                                        .statusFlags()));
    }

    private static boolean
    realChanged(final Encodable current,
                final Encodable previous,
                final float increment)
    {
        // asFloat returns null for types it does not know, and a null on either side means no
        // change is reported.
        var c = asFloat(current);
        var p = asFloat(previous);
        if (c == null ||
            p == null) return false;
        // The test is strict: with increment 1.0, a difference of exactly 1.0 does not fire.
        return Math.abs(c - p) > increment;
    }

    private static Float
    asFloat(final Encodable v)
    {
        return switch (v)
        {
            case Real r ->
                r.value();
            case BacnetDouble d ->
                (float) d.value();
            case UnsignedInteger u ->
                (float) u.value();
            case SignedInteger s ->
                (float) s.value();
            default ->
                null;
        };
    }

    private static boolean
    bitStringChanged(final Encodable current,
                     final Encodable previous,
                     final BitString mask)
    {
        if (!(current instanceof
              BitString c) || !(previous instanceof
                                BitString p))
            return false;
        // The loop runs to the longer of the two strings, and get reads missing positions as
        // false, so a set bit that appears only in the longer string still counts as a difference.
        var size = Integer.max(c.size(),
                               p.size());
        for (var i = 0; i < size; i++)
        {
            // Positions past the end of the mask read as unset, so those bits are never compared.
            if (!maskGet(mask,
                         i)) continue;
            if (get(c,
                    i) != get(p,
                              i)) return true;
        }
        return false;
    }

    private static boolean
    get(final BitString b,
        final int i)
    {
        // Bounds guard: indexes beyond the string's size read as false instead of being passed to
        // BitString.get.
        return i < b.size() && b.get(i);
    }

    private static boolean
    maskGet(final BitString m,
            final int i)
    {
        return i < m.size() && m.get(i);
    }

    private static BitString
    asBitString(final StatusFlags f)
    {
        // Bits are placed as in-alarm, fault, overridden, out-of-service at indexes 0 to 3, the
        // BACnet status-flags order.
        return new BitString(new boolean[] { f.inAlarm(),
                                             f.fault(),
                                             f.overridden(),
                                             f.outOfService() });
    }
}
