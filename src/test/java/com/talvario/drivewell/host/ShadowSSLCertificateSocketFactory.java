package com.talvario.drivewell.host;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The host's part of android.net.SSLCertificateSocketFactory, which the app makes the default of
 * every HttpsURLConnection. On a phone it builds on the platform's own TLS provider
 * ("AndroidOpenSSL", com.android.org.conscrypt), and its sockets are that provider's
 * OpenSSLSocketImpl. Robolectric has no such provider: the factory falls back to the JVM's
 * default (Robolectric's Conscrypt, org.conscrypt), whose sockets it then casts to the platform's
 * class, and every connection fails with a ClassCastException. Here the factory hands out its
 * delegate's sockets as they are. robolectric.properties names this shadow.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    @RealObject
    private SSLCertificateSocketFactory realFactory;

    private SSLSocketFactory delegate() {
        return ReflectionHelpers.callInstanceMethod(realFactory, "getDelegate");
    }

    @Implementation
    protected Socket createSocket() throws IOException {
        return delegate().createSocket();
    }

    @Implementation
    protected Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate().createSocket(socket, host, port, autoClose);
    }
}
