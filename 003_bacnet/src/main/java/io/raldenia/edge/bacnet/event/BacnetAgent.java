package io.raldenia.edge.bacnet.event;

import io.raldenia.edge.bacnet.spi.AgentListener;
import io.raldenia.edge.bacnet.spi.CertificateDecision;
import io.raldenia.edge.bacnet.spi.CertificatePolicy;
import io.raldenia.edge.bacnet.spi.CloudPublisher;

import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edge agent facade that bridges BACnet protocol events to pluggable consumers
 * — the SPI listeners ({@link AgentListener}, {@link CloudPublisher},
 * {@link CertificatePolicy}) and the {@link EventBus} used by in-process
 * subscribers. Each dispatch stage is optional so callers can wire only the
 * parts they need.
 */
public final class BacnetAgent {

    private static final Logger log = LoggerFactory.getLogger(BacnetAgent.class);

    private final EventBus eventBus;
    private final AgentListener agentListener;
    private final CloudPublisher cloudPublisher;
    private final CertificatePolicy certificatePolicy;

    /**
     * Constructs an agent with a default {@link EventBus} and no SPI
     * consumers.
     */
    public BacnetAgent() {
        // With no SPI targets, publish only feeds the event bus.
        this(new EventBus(), null, null, null);
    }

    /**
     * Constructs an agent with all SPI dispatch targets wired up. The events
     * are also fanned out on the internal {@link EventBus}.
     *
     * @param agentListener optional listener SPI, may be null.
     * @param cloudPublisher optional cloud publisher SPI, may be null.
     * @param certificatePolicy optional cert-policy SPI, may be null.
     */
    public BacnetAgent(
            final AgentListener agentListener,
            final CloudPublisher cloudPublisher,
            final CertificatePolicy certificatePolicy) {
        this(new EventBus(), agentListener, cloudPublisher, certificatePolicy);
    }

    /**
     * Constructs an agent with an explicit event bus and optional SPI targets.
     *
     * @param eventBus the typed fan-out bus used for in-process subscribers.
     * @param agentListener optional listener SPI, may be null.
     * @param cloudPublisher optional cloud publisher SPI, may be null.
     * @param certificatePolicy optional cert-policy SPI, may be null.
     */
    public BacnetAgent(
            final EventBus eventBus,
            final AgentListener agentListener,
            final CloudPublisher cloudPublisher,
            final CertificatePolicy certificatePolicy) {
        // Only the bus is mandatory. The three SPI targets stay null when not wired, and publish
        // skips each null one.
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.agentListener = agentListener;
        this.cloudPublisher = cloudPublisher;
        this.certificatePolicy = certificatePolicy;
    }

    /**
     * Forwards the event to all configured SPI consumers and {@link EventBus}
     * subscribers.
     *
     * <p>If a {@link CertificatePolicy} is wired in, the policy decision for a
     * {@link CertificateEvent} is logged at DEBUG.
     *
     * @param event the BACnet event to publish.
     */
    public void publish(final BacnetEvent event) {
        // Stages run in a fixed order on the caller's thread: listener, cloud publisher,
        // certificate policy, then the bus. A throwing SPI stage is logged and does not stop the
        // stages after it.
        Objects.requireNonNull(event, "event");
        if (agentListener != null) {
            dispatch(agentListener::onBacnetEvent, event);
        }
        if (cloudPublisher != null) {
            dispatch(cloudPublisher::publish, event);
        }
        // The policy is consulted only for CertificateEvent. Its decision is only logged here and
        // does not keep the event from reaching the bus.
        if (certificatePolicy != null && event instanceof CertificateEvent certificateEvent) {
            final CertificateDecision decision = dispatchCertificate(certificateEvent);
            log.debug(
                    "CertificatePolicy decision for {}: {}",
                    certificateEvent.certificate().getSubjectX500Principal(),
                    decision);
        }
        eventBus.publish(event);
    }

    /**
     * Catching RuntimeException keeps one faulty consumer from blocking the other stages and the
     * bus. Errors still propagate.
     */
    private static <T extends BacnetEvent> void dispatch(final Consumer<T> consumer, final T event) {
        try {
            consumer.accept(event);
        } catch (final RuntimeException e) {
            // Consumer faults are logged and not propagated to the caller.
            log.warn("SPI consumer threw for {}: {}", event.getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Called only after publish has checked that certificatePolicy is non-null.
     */
    private CertificateDecision dispatchCertificate(final CertificateEvent event) {
        try {
            return certificatePolicy.evaluate(event);
        } catch (final RuntimeException e) {
            log.warn(
                    "CertificatePolicy threw for certificate {}",
                    event.certificate().getSubjectX500Principal(),
                    e);
            // Fail closed — an exception in cert policy is treated as reject.
            return CertificateDecision.REJECT;
        }
    }
}
