/*
 * Wraps the default socket factory of a fresh TLS SSLContext and hands out its sockets with only
 * TLSv1.1 and TLSv1.2 enabled. Each createSocket overload delegates creation and passes the result
 * through enableTlsProtocols, while cipher suite queries go straight to the delegate.
 */
package com.solvalix.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Three nulls make the context use the platform's default key managers, trust managers and
        // random source. The constructor throws if no TLS implementation exists.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Null and non-SSL sockets pass through unchanged. An SSLSocket gets its protocol list
     * replaced, so every other protocol is disabled on it.
     */
    private Socket enableTlsProtocols(Socket socket) {
        if (socket != null &&
                socket instanceof SSLSocket) {
            String[] protocols = new String[] {"TLSv1.1", "TLSv1.2"};
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        Socket socket = delegate.createSocket(s, i);
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException {
        Socket socket = delegate.createSocket(s, i, inetAddress, i1);
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        Socket socket = delegate.createSocket(inetAddress, i);
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException {
        Socket socket = delegate.createSocket(inetAddress, i, inetAddress1, i1);
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        // This overload layers SSL over the given socket, and the parameter is reassigned so the
        // restriction lands on the new SSL socket.
        socket = delegate.createSocket(socket, s, i, b);
        return enableTlsProtocols(socket);
    }
}
