package io.raldenia.edge.bacnet.spi;

/**
 * Result of a {@link CertificatePolicy} evaluation.
 */
public enum CertificateDecision {
    /** Permit the connection to proceed. */
    ACCEPT,
    /** Refuse the connection. */
    REJECT
}
