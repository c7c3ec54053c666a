/*
 * Wraps another SSLSocketFactory so that each socket it creates, whatever createSocket overload is
 * used, passes through configure and gets the stored SSLParameters before the caller uses it. The
 * returned socket has not done any I/O yet, so the handshake that JSSE starts on first use runs
 * under those parameters. Cipher-suite queries are split: the defaults come from the parameters
 * and the supported suites from the delegate.
 */
package io.raldenia.edge.bacnet.transport.sc.websocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Client-side socket factory that applies the BACnet/SC {@link SSLParameters} (TLS 1.3, AEAD
 * suites, optional host name checking) to every socket the delegate creates. The unconnected
 * {@link #createSocket()} is the one Java-WebSocket calls before it connects.
 */
final class ScSslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final SSLParameters sslParameters;

    ScSslSocketFactory(final SSLSocketFactory delegate, final SSLParameters sslParameters) {
        this.delegate = delegate;
        this.sslParameters = sslParameters;
    }

    /**
     * Applies the parameters only to SSLSocket instances. Any other socket the delegate returns
     * comes back unchanged, without the parameters.
     */
    private Socket configure(final Socket socket) {
        if (socket instanceof SSLSocket sslSocket) {
            sslSocket.setSSLParameters(sslParameters);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the suites the parameters enable, not the delegate's own defaults, so the
        // advertised defaults match what configure sets on each socket.
        return sslParameters.getCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return configure(delegate.createSocket());
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
            throws IOException {
        // The layered form wraps a socket that is already connected. It is configured the same
        // way, so TLS over such a socket follows the same rules as a fresh connection.
        return configure(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
        return configure(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
                               final int localPort) throws IOException {
        return configure(delegate.createSocket(address, port, localAddress, localPort));
    }
}
