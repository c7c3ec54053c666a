package io.raldenia.edge.bacnet.event;

/**
 * Marker interface for all BACnet protocol events published by the edge agent.
 *
 * <p>Concrete event types include {@link PropertyChangedEvent},
 * {@link IAmReceivedEvent}, and {@link CertificateEvent}. Consumers subscribe
 * by event class (matching subclasses too) via {@link EventBus#subscribe}.
 */
public interface BacnetEvent {}
