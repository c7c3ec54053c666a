package io.raldenia.edge.bacnet.transport.sc;

import com.sun.net.httpserver.BasicAuthenticator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

/**
 * HTTP Basic authenticator used to gate the {@link ScHubAdminServer} admin API.
 *
 * <p>Supplying this as a {@link com.sun.net.httpserver.HttpContext#setAuthenticator}
 * returns {@code 401} + {@code WWW-Authenticate: Basic realm="..."} for
 * requests with missing/incorrect credentials, so unauthenticated traffic
 * never reaches the JSON endpoints.</p>
 *
 * <p>Uses {@link MessageDigest#isEqual(byte[], byte[])} for a
 * constant-time byte comparison so timing side-channels cannot be used to
 * guess the password.</p>
 */
public final class ScAdminBasicAuthenticator extends BasicAuthenticator {

    /**
     * Credentials are held as UTF-8 bytes encoded once here, so each check only encodes the
     * incoming pair and compares byte arrays.
     */
    private final byte[] expectedUsername;
    private final byte[] expectedPassword;

    /**
     * @param realm    realm string sent back to the client in the
     *                 {@code WWW-Authenticate} header
     * @param username the only username accepted
     * @param password the only password accepted
     */
    public ScAdminBasicAuthenticator(final String realm, final String username, final String password) {
        // The realm is checked inside the super call, so a null realm fails before any field is
        // set.
        super(Objects.requireNonNull(realm, "realm"));
        this.expectedUsername = Objects.requireNonNull(username, "username").getBytes(StandardCharsets.UTF_8);
        this.expectedPassword = Objects.requireNonNull(password, "password").getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean checkCredentials(final String username, final String password) {
        // Null parts are rejected up front; calling getBytes on either would otherwise throw
        // instead of yielding a 401.
        if (username == null || password == null) {
            return false;
        }
        final byte[] gotUsername = username.getBytes(StandardCharsets.UTF_8);
        final byte[] gotPassword = password.getBytes(StandardCharsets.UTF_8);
        // Each comparison is constant-time; the password is only checked when the username matches
        return MessageDigest.isEqual(expectedUsername, gotUsername)
                && MessageDigest.isEqual(expectedPassword, gotPassword);
    }
}
