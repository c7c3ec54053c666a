package io.raldenia.edge.bacnet.obj.mixin.event;

import io.raldenia.edge.bacnet.obj.BacnetObject;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.constructed.EventTimeStamps;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Event reporting for an Alert Enrollment. The state machine never advances past NORMAL through
 * {@link #evaluate}; alerts are issued explicitly via {@link #issueAlert}.
 */
public final class AlertReportingMixin extends EventReportingMixin {

    public AlertReportingMixin(
            final NotifyType notifyType,
            final EventTransitionBits eventEnable,
            final EventTimeStamps eventTimeStamps) {
        super(notifyType, eventEnable, eventTimeStamps);
    }

    /** Alert Enrollment never self-evaluates; alerts are driven by {@link #issueAlert}. */
    @Override
    public Optional<EventNotification> evaluate(
            final BacnetObject object,
            final ObjectIdentifier initiatingDeviceIdentifier,
            final Instant now) {
        // The event state never moves here. Notifications come only from issueAlert.
        return Optional.empty();
    }

    /** Alert reporting does not track acknowledged transitions. */
    @Override
    protected boolean updateAckedTransitions() {
        // Alerts do not update acknowledged transitions, unlike AlgoReportingMixin.
        return false;
    }

    /**
     * Issue an alert notification: an {@code EXTENDED} event reported as a NORMAL to NORMAL transition,
     * whose parameters are the alert source followed by the given parameters.
     */
    public Optional<EventNotification> issueAlert(
            final BacnetObject object,
            final ObjectIdentifier initiatingDeviceIdentifier,
            final Instant now,
            final ObjectIdentifier alertSource,
            final UnsignedInteger vendorId,
            final UnsignedInteger extendedEventType,
            final List<ApplicationValue> parameters) {
        // The alert source is always the first parameter, ahead of the caller's values. Capacity
        // is one more than parameters to hold it.
        final List<ApplicationValue> all = new ArrayList<>(parameters.size() + 1);
        all.add(ApplicationValue.of(alertSource));
        all.addAll(parameters);
        final NotificationParameters step = new NotificationParameters.Extended(vendorId, extendedEventType, all);
        // From and to are both NORMAL, so an alert reports a transition while the event state
        // stays NORMAL, always with type EXTENDED.
        return doStateTransition(object, initiatingDeviceIdentifier, now, EventState.NORMAL, EventState.NORMAL, EventType.EXTENDED, step);
    }
}
