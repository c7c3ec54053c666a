package io.raldenia.edge.bacnet.transport.sc.security;

import java.security.Provider;
import java.security.Security;
import java.util.Set;

/**
 * JCA provider that registers {@link RemoteSignerSignature} for the supported signature
 * algorithms.
 */
public final class RemoteSignerProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "BacnetScRemoteSigner";

    private static final Set<String> SUPPORTED = Set.of(
            "SHA256withECDSA",
            "SHA384withECDSA",
            "SHA512withECDSA",
            "SHA256withRSA",
            "SHA384withRSA",
            "SHA512withRSA",
            // RSA-PSS variants
            "SHA256withRSAandMGF1",
            "SHA384withRSAandMGF1",
            "SHA512withRSAandMGF1");

    public RemoteSignerProvider() {
        super(NAME, "1.0", "BACnet/SC remote-signing delegation provider");
        for (final String algorithm : SUPPORTED) {
            // The class is named here and created reflectively, so RemoteSignerSignature needs a
            // public no-argument constructor.
            putService(new Service(this, "Signature", algorithm,
                    RemoteSignerSignature.class.getName(), null, null));
        }
    }

    /**
     * Register the provider with the JVM-wide {@link Security} table if not already
     * present. Idempotent and thread-safe.
     */
    public static synchronized void ensureRegistered() {
        // Presence is checked by NAME, so any provider already registered under that name counts.
        if (Security.getProvider(NAME) == null) {
            // addProvider appends at the lowest preference, so existing providers are consulted
            // first for the same algorithms.
            Security.addProvider(new RemoteSignerProvider());
        }
    }
}
