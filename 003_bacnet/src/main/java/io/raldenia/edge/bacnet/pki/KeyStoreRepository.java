package io.raldenia.edge.bacnet.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Utility type providing helpers for storing PKI material in PKCS#12 key
 * stores.
 * <p>
 * The class exposes methods to persist a private key and certificate chain
 * to disk and to load them back from the key store.
 * Callers should always work with {@link PrivateKey} instances and
 * {@link X509Certificate} chains; no bespoke key objects are exposed.
 */
public final class KeyStoreRepository {

    /**
     * Both save and load use this type, so a file is always read back with the same format it was
     * written in.
     */
    private static final String KEY_STORE_TYPE = "PKCS12";

    private static final String DEFAULT_ALIAS = "operational";

    private KeyStoreRepository() {
        // Utility class
    }

    /**
     * Persists a private key and certificate chain to a PKCS#12 key store file.
     *
     * @param file target file
     * @param alias alias to use
     * @param password key store password
     * @param privateKey private key to store
     * @param certificateChain certificate chain associated with the key
     */
    public static void save(final Path file, final String alias, final char[] password,
                            final PrivateKey privateKey, final List<X509Certificate> certificateChain) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(alias, "alias");
        Objects.requireNonNull(password, "password");
        Objects.requireNonNull(privateKey, "privateKey");
        Objects.requireNonNull(certificateChain, "certificateChain");
        // A private key entry needs at least one certificate, so an empty chain is rejected here,
        // before any file is touched.
        if (certificateChain.isEmpty()) {
            throw new IllegalArgumentException("certificateChain cannot be empty");
        }
        try {
            // A bare file name has no parent, so the store is written relative to the working
            // directory.
            final var parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            final KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            // Loading from null creates an empty store. A KeyStore must be loaded before
            // setKeyEntry, or it throws KeyStoreException.
            keyStore.load(null, password);
            final Certificate[] chain = certificateChain.toArray(new Certificate[0]);
            // One password protects both the key entry and the store file, and load relies on that
            // by passing the same password to getKey.
            keyStore.setKeyEntry(alias, privateKey, password, chain);
            // The default options create or truncate the file, so it ends up holding only this
            // single entry.
            try (OutputStream out = Files.newOutputStream(file)) {
                keyStore.store(out, password);
            }
        } catch (final KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            throw new PkiException("Failed to save key store: " + file, ex);
        }
    }

    /**
     * Loads a stored key entry from a PKCS#12 key store file.
     *
     * @param file key store file
     * @param alias alias to use
     * @param password key store password
     * @return private key and certificate chain
     */
    public static KeyStoreEntry load(final Path file, final String alias, final char[] password) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(alias, "alias");
        Objects.requireNonNull(password, "password");
        try (InputStream in = Files.newInputStream(file)) {
            final KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(in, password);
            // getKey returns null when the alias is absent. That case is reported by the check
            // below with the alias and file in the message.
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password);
            if (privateKey == null) {
                throw new PkiException("Private key not found for alias '" + alias + "' in " + file);
            }
            final Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                throw new PkiException("Certificate chain not found for alias '" + alias + "' in " + file);
            }
            // A PKCS#12 store holds X.509 certificates, so each element is cast without checking.
            final List<X509Certificate> certificates = Arrays.stream(chain)
                    .map(cert -> (X509Certificate) cert)
                    .toList();
            return new KeyStoreEntry(privateKey, certificates);
        } catch (final KeyStoreException | IOException | NoSuchAlgorithmException
                       | CertificateException | UnrecoverableKeyException ex) {
            // The PkiExceptions thrown above are unchecked and not listed here, so they propagate
            // with their own messages.
            throw new PkiException("Failed to load key store: " + file, ex);
        }
    }

    /**
     * Container for key material extracted from a key store.
     *
     * @param privateKey private key value
     * @param chain certificate chain
     */
    public record KeyStoreEntry(PrivateKey privateKey, List<X509Certificate> chain) {

        public KeyStoreEntry {
            // The list is copied on construction and again on access, so callers can never change
            // the stored chain. A null list or null element throws NullPointerException.
            chain = List.copyOf(chain);
        }

        public List<X509Certificate> chain() {
            return List.copyOf(chain);
        }
    }
}
