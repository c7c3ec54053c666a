package io.raldenia.edge.bacnet.transport.sc.security;

import java.net.URI;
import java.security.cert.X509CRL;
import java.util.List;

/**
 * Fetches CRLs from a list of endpoint URIs. The default implementation handles
 * {@code file://} and {@code http(s)://} schemes.
 */
public interface ScCrlFetcher {

    /**
     * Fetch and parse the CRL at each of the given URIs. Implementations are expected to throw
     * {@link ScSecurityException} on any retrieval or parsing failure rather than skip a CRL.
     */
    List<X509CRL> fetch(List<URI> uris) throws ScSecurityException;
}
