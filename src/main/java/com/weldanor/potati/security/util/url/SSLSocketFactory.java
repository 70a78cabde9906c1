/*
 * Lets the Apache HTTP client bundled with Android use an SSLContext built by the caller, for
 * example one with its own trust or key managers. Both socket paths take their sockets from that
 * context's factory, while the parent class still connects plain sockets and checks host names
 * with its verifier. The context must be initialised before the first connection.
 */
package com.weldanor.potati.security.util.url;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Https socket factory whose sockets come from the given SSLContext. It builds on Android's own
 * org.apache.http SSLSocketFactory, which has no SSLContext constructor: the parent is made with
 * the default trust store and only its connecting and host name checking are kept.
 */
public class SSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
    /**
     * Source of every socket this factory hands out; the parent's own context never creates
     * sockets here.
     */
    private final SSLContext sslContext;

    public SSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The cast picks the parent's KeyStore constructor among its overloads; a null store means
        // the default trust store, and its checked exceptions are passed on.
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    /**
     * Unconnected socket; the parent connects it and checks the host name.
     */
    @Override
    public Socket createSocket() throws IOException {
        // Left unconnected and unchecked; the parent's connect step handles both.
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Layers TLS over an already connected socket (e.g. through a proxy), then checks the host
     * name against the server certificate.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // verify throws an IOException when the host does not match the certificate, so a
        // mismatching socket is never returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
