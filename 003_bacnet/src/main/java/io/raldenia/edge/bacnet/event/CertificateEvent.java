package io.raldenia.edge.bacnet.event;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Objects;

/**
 * Event fired when an X.509 certificate is issued, renewed, revoked, about to expire, or expired.
 *
 * @param type the {@link CertificateEventType} describing what happened.
 * @param certificate the certificate involved in the event.
 * @param timestamp the instant at which the event occurred.
 */
public record CertificateEvent(CertificateEventType type, X509Certificate certificate, Instant timestamp)
        implements BacnetEvent {

    /** Compact constructor that enforces non-null for all components. */
    public CertificateEvent {
        // All three components are required. A null fails here with NullPointerException naming
        // the component.
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(certificate, "certificate");
        Objects.requireNonNull(timestamp, "timestamp");
    }
}
