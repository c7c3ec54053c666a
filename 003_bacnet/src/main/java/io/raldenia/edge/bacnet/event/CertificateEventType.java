package io.raldenia.edge.bacnet.event;

/**
 * Discriminates the {@link CertificateEvent} types published to the {@link EventBus}.
 */
public enum CertificateEventType {
    /** A new certificate has been issued. */
    ISSUED,

    /** An existing certificate has been renewed. */
    RENEWED,

    /** An existing certificate has been revoked. */
    REVOKED,

    /** A certificate is about to expire. */
    EXPIRING,

    /** A certificate has expired. */
    EXPIRED
}
