package io.raldenia.edge.bacnet.obj.mixin.event;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.LimitEnable;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyMode;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyOperation;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Read-only snapshot of the inputs an event algorithm needs to decide on a transition. The owning
 * object supplies the context, and {@link AlgoReportingMixin} hands it to the algorithm.
 */
public interface EventContext {

    /** Reference to the monitored object and property; absent by default. */
    default Optional<ObjectPropertyReference> monitoredObject() {
        // Optional members default to empty, so a context overrides only what its algorithm reads.
        // Callers must handle empty for each one.
        return Optional.empty();
    }

    /** Current event state. */
    EventState currentEventState();

    /** Monitored property value (e.g. {@code Present_Value}). */
    Encodable monitoredValue();

    /** Algorithm-selected {@code Event_Parameter} snapshot. */
    EventParameter eventParameters();

    /** Current status flags. */
    StatusFlags statusFlags();

    /** Additional monitored-property values keyed by property reference; empty when not applicable. */
    Map<ObjectPropertyReference, Encodable> additionalValues();

    /** {@code Limit_Enable} bits; absent when not applicable. */
    default Optional<LimitEnable> limitEnable() {
        // Empty means no Limit_Enable was supplied, not that all limits are disabled.
        return Optional.empty();
    }

    /** {@code Time_Delay_Normal}; absent when not configured. */
    default Optional<UnsignedInteger> timeDelayNormal() {
        // Empty means no normal-time delay was supplied; an algorithm that needs one must decide
        // how to treat its absence.
        return Optional.empty();
    }

    /** {@code Alarm_Values} parameter. */
    default Optional<List<Encodable>> alarmValues() {
        // Empty here and an empty list are different cases: empty means no Alarm_Values were
        // supplied.
        return Optional.empty();
    }

    /** {@code Life_Safety_Alarm_Values} parameter. */
    default Optional<List<Encodable>> lifeSafetyAlarmValues() {
        return Optional.empty();
    }

    /** {@code Mode} value. */
    default Optional<LifeSafetyMode> lifeSafetyMode() {
        return Optional.empty();
    }

    /** {@code Operation_Expected} value. */
    default Optional<LifeSafetyOperation> operationExpected() {
        return Optional.empty();
    }

    /** {@code Feedback_Value}; absent when not applicable. */
    default Optional<Encodable> feedbackValue() {
        // Empty unless the owning object overrides it; only feedback-based algorithms read this.
        return Optional.empty();
    }
}
