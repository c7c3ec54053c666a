/*
 * Compares the commanded value with its feedback and moves the event state between NORMAL and
 * OFFNORMAL. evaluate and notificationParameters both resolve the feedback through the same
 * helper, so a notification reports the same pair of values that evaluate compared, as long as the
 * context is unchanged between the calls. The class keeps no instance state; every result is
 * computed from the context that is passed in.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo;

import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventContext;
import io.raldenia.edge.bacnet.obj.mixin.event.StateTransition;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Evaluates command-failure events. The command value is taken from
 * {@link EventContext#monitoredValue()}. The feedback value is looked
 * up in {@link EventContext#additionalValues()} under
 * {@link EventParameter.CommandFailure#feedbackValue()}, falling back
 * to {@link EventContext#feedbackValue()}. The state goes
 * {@code OFFNORMAL} when the two differ and back to {@code NORMAL}
 * when they match again.
 */
public final class
CommandFailureAlgo
    implements EventAlgorithm
{
    @Override
    public EventType
    eventType()
    {
        return EventType.COMMAND_FAILURE;
    }

    @Override
    public PropertyIdentifier[]
    additionalMonitoredProperties()
    {
        // Status flags are requested so that notificationParameters can report them.
        return new PropertyIdentifier[] { PropertyIdentifier.STATUS_FLAGS };
    }

    @Override
    public Optional<StateTransition>
    evaluate(final EventContext context)
    {
        // Parameters meant for another algorithm produce no transition instead of an error.
        if (!(context.eventParameters() instanceof
              EventParameter.CommandFailure params))
            return Optional.empty();
        var commandValue = context.monitoredValue();
        var feedbackValue = resolveFeedbackValue(context,
                                                 params);
        var current = context.currentEventState();
        var timeDelay = params.timeDelay();
        // Return-to-normal uses its own delay when the context supplies one, otherwise the same
        // delay as going off-normal.
        var timeDelayNormal = context.timeDelayNormal()
                                     .orElse(timeDelay);
        // A null feedback never equals the command under the equals contract, so missing feedback
        // counts as a mismatch and drives NORMAL to OFFNORMAL.
        if (current == EventState.NORMAL && !commandValue
                                                 .equals(feedbackValue))
        {
            return transition(current,
                              EventState.OFFNORMAL,
                              timeDelay);
        }
        // Recovery uses timeDelayNormal, so leaving and returning to NORMAL can be delayed by
        // different amounts.
        if (current == EventState.OFFNORMAL && commandValue
                                                   .equals(feedbackValue))
            return transition(current,
                              EventState.NORMAL,
                              timeDelayNormal);
        // Any other state, and NORMAL or OFFNORMAL when the comparison already agrees with them,
        // gives no transition.
        return Optional.empty();
    }

    @Override
    public NotificationParameters
    notificationParameters(final EventContext context,
                           final EventState fromState,
                           final EventState toState)
    {
        // Unlike evaluate, a parameter mismatch here throws, because a notification cannot be
        // built without command-failure parameters.
        if (!(context.eventParameters() instanceof
              EventParameter.CommandFailure params))
            throw new IllegalStateException("CommandFailureAlgo requires " +
                                            "EventParameter.CommandFailure");
        var commandValue = context.monitoredValue();
        var feedbackValue = resolveFeedbackValue(context,
                                                 params);
        return new NotificationParameters.CommandFailure(ApplicationValue
                                                             .of(commandValue),
                                                         asBitString(context
                                                                         .statusFlags()),
                                                         ApplicationValue
                                                             .of(feedbackValue));
    }

    private static Encodable
    resolveFeedbackValue(final EventContext context,
                         final EventParameter.CommandFailure params)
    {
        // The feedback property reference is the key into the context's additional values map.
        ObjectPropertyReference ref = params.feedbackValue();
        var fromAdditional = context.additionalValues()
                                    .get(ref);
        // A value found in the map takes precedence; the context's own feedback is used only when
        // the map lacks this key.
        if (fromAdditional != null) return fromAdditional;
        // Returns null when neither source has a value; the caller's equals check then counts it
        // as a mismatch.
        return context.feedbackValue()
                      .orElse(null);
    }

    private static Optional<StateTransition>
    transition(final EventState from,
               final EventState to,
               final UnsignedInteger delay)
    {
        // Wraps the transition in an Optional so that evaluate can return it directly.
        return Optional.of(new StateTransition(from,
                                               to,
                                               delay));
    }

    private static BitString
    asBitString(final StatusFlags f)
    {
        // Status flags are placed in the bit order in-alarm, fault, overridden, out-of-service,
        // the same order used by ChangeOfValueAlgo.
        return new BitString(new boolean[] { f.inAlarm(),
                                             f.fault(),
                                             f.overridden(),
                                             f.outOfService() });
    }
}
