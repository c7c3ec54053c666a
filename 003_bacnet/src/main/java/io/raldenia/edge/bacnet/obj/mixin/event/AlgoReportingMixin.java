package io.raldenia.edge.bacnet.obj.mixin.event;

import io.raldenia.edge.bacnet.obj.BacnetObject;
import io.raldenia.edge.bacnet.service.EventNotification;
import io.raldenia.edge.bacnet.type.constructed.EventTimeStamps;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.time.Instant;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Event reporting driven by an {@link EventAlgorithm}. The algorithm is the object-type-specific
 * decision procedure that converts the object's monitored state (present value, reliability,
 * status flags, and so forth) into a single state-machine decision.
 *
 * <p>The per-call inputs (the {@link EventContext}) come from the owning object via a supplier, and
 * the enabled flag is read through a similar supplier; when it is false no evaluation takes place.
 */
public final class AlgoReportingMixin extends EventReportingMixin {

    private final EventAlgorithm eventAlgorithm;
    private final Supplier<EventContext> contextSupplier;
    private final BooleanSupplier enabledSupplier;

    public AlgoReportingMixin(
            final EventAlgorithm eventAlgorithm,
            final Supplier<EventContext> contextSupplier,
            final BooleanSupplier enabledSupplier,
            final NotifyType notifyType,
            final EventTransitionBits eventEnable,
            final EventTimeStamps eventTimeStamps) {
        super(notifyType, eventEnable, eventTimeStamps);
        this.eventAlgorithm = eventAlgorithm;
        this.contextSupplier = contextSupplier;
        this.enabledSupplier = enabledSupplier;
    }

    @Override
    public Optional<EventNotification> evaluate(
            final BacnetObject object,
            final ObjectIdentifier initiatingDeviceIdentifier,
            final Instant now) {
        // Enabled is checked before the context supplier runs, so while disabled no context is
        // built and the state never changes.
        if (!enabledSupplier.getAsBoolean()) {
            return Optional.empty();
        }
        // A fresh context is taken from the owner on every evaluation, so the algorithm sees
        // current values.
        return evaluateWithAlgorithm(object, initiatingDeviceIdentifier, now, eventAlgorithm, contextSupplier.get());
    }

    @Override
    protected boolean updateAckedTransitions() {
        // Algorithm-driven transitions update acknowledged transitions, unlike alerts.
        return true;
    }
}
