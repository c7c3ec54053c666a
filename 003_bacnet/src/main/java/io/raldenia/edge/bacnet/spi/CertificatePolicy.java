package io.raldenia.edge.bacnet.spi;

import io.raldenia.edge.bacnet.event.CertificateEvent;

/**
 * Caller-supplied strategy for SC TLS certificate evaluation.
 */
@FunctionalInterface
public interface CertificatePolicy {

    /**
     * Decide whether to accept the certificate carried by this event.
     */
    CertificateDecision evaluate(CertificateEvent event);

}
