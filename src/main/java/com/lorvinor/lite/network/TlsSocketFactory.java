/*
 * Wraps an SSLSocketFactory built from a TLS SSLContext that uses PinnedTrustManager for
 * certificate checks. Each createSocket overload asks that inner factory for a socket and then
 * passes it through enableSupportedProtocols. That step turns on every protocol the socket reports
 * whose name starts with "TLS". The cipher-suite queries go straight to the inner factory.
 */
package com.lorvinor.lite.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import com.lorvinor.lite.AppLogger;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * This is the factory that every call is delegated to; it is public, so outside code can
     * replace it after construction.
     */
    public SSLSocketFactory sslSocketFactory;
    private final String tag = "TLSSocketFactory";

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        TrustManager[] trustManagers = new TrustManager[] {new PinnedTrustManager()};

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom makes
        // the context use its default source.
        sslContext.init(null, trustManagers, null);
        sslSocketFactory = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    /**
     * The layered overload wraps an already connected socket s, and autoClose decides whether
     * closing the TLS socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableSupportedProtocols(sslSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableSupportedProtocols(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return enableSupportedProtocols(sslSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableSupportedProtocols(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enableSupportedProtocols(sslSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    // Enables every TLS protocol the socket supports; non-SSL sockets yield null
    private Socket enableSupportedProtocols(Socket socket) {
        SSLSocket sslSocket = null;

        // The instanceof test already rejects null, so a socket of any other type falls through
        // and the method returns null.
        if (null != socket && socket instanceof SSLSocket) {
            sslSocket = (SSLSocket)socket;

            AppLogger.logDebug(tag, "Supported protocols");
            String[] protocols = sslSocket.getSupportedProtocols();
            List<String> tlsProtocols = new ArrayList<>();
            for (int i = 0; i < protocols.length; i++) {
                AppLogger.logDebug(tag, "Protocol " + i + " : " + protocols[i]);
                // Example: supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} gives enabled {TLSv1,
                // TLSv1.1, TLSv1.2}, which drops SSLv3.
                if (protocols[i] != null && protocols[i].startsWith("TLS")) {
                    tlsProtocols.add(protocols[i]);
                }
            }

            // If no TLS name is found, the socket keeps whatever protocols it had enabled by
            // default.
            if (!tlsProtocols.isEmpty()) {
                sslSocket.setEnabledProtocols(tlsProtocols.toArray(new String[tlsProtocols.size()]));
            }
        }

        return sslSocket;
    }
}
