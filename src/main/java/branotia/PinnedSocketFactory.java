/*
 * Builds TLS sockets whose server certificates must pass the platform's default trust checks for a
 * given hostname, then a further pinning test, before the handshake completes. The constructor
 * wraps each default X509 trust manager in PinningTrustManager. It puts them in an SSLContext
 * fixed to TLSv1.3 on API 29 and above or TLSv1.2 below, and keeps that context's factory as the
 * delegate. Every createSocket overload forwards to the delegate and passes the result through
 * enforceTls, so sockets are also limited to the matching protocol versions.
 */
package branotia;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinnedSocketFactory extends SSLSocketFactory {

    public final SSLSocketFactory delegate;

    /**
     * Wraps one platform trust manager. Client checks and accepted issuers pass straight through,
     * while server checks add hostname verification, the pinning test and certificate date checks.
     */
    public static class PinningTrustManager implements X509TrustManager {

        public final X509TrustManager trustManager;
        public final X509TrustManagerExtensions x509HostTrustManager;
        public final String host;

        public PinningTrustManager(final X509TrustManager trustManager, final String hostname) {
            this.trustManager = trustManager;
            this.x509HostTrustManager = new X509TrustManagerExtensions(trustManager);
            this.host = hostname;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The platform validates the chain and hostname first, and a CertificateException here
            // aborts before pinning is consulted.
            x509HostTrustManager.checkServerTrusted(chain, authType, host);
            // When ApiClient.validatePinning rejects the chain, a CertificateException fails the
            // handshake. When it accepts, each certificate's validity window is still compared
            // against the current time.
            if(ApiClient.validatePinning(chain)){
                long now = System.currentTimeMillis();
                for (X509Certificate x509Certificate : chain) {
                    // A certificate whose notAfter is earlier than now raises
                    // CertificateExpiredException, and one whose notBefore is later than now
                    // raises CertificateNotYetValidException. The first offending certificate in
                    // chain order decides the message.
                    if(now > x509Certificate.getNotAfter().getTime())
                        throw new CertificateExpiredException("Cert expired on " + x509Certificate.getNotAfter());
                    else if(now < x509Certificate.getNotBefore().getTime())
                        throw new CertificateNotYetValidException("Cert will not be valid until " + x509Certificate.getNotBefore());
                }   } else throw new CertificateException("SSL Pinning failed");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trustManager.getAcceptedIssuers();
        }
    }

    public PinnedSocketFactory(final String hostname) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initializing with a null KeyStore makes the factory use the system's default trusted
        // certificates.
        trustManagerFactory.init((KeyStore) null);
        final PinningTrustManager[] pinningTrustManagers = new PinningTrustManager[trustManagerFactory.getTrustManagers().length];
        for (int i = 0; i < pinningTrustManagers.length; i++) {
            TrustManager tm = trustManagerFactory.getTrustManagers()[i];
            // Only X509 trust managers are wrapped, each bound to the same hostname given to the
            // constructor.
            if(tm instanceof X509TrustManager) {
                pinningTrustManagers[i] = new PinningTrustManager((X509TrustManager) tm, hostname);
            }
        }
        SSLContext sslContext;
        // Build.VERSION_CODES.Q is API level 29, and this choice matches the protocol list applied
        // in enforceTls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sslContext = SSLContext.getInstance("TLSv1.3");
        } else {
            sslContext = SSLContext.getInstance("TLSv1.2");
        }
        // No key managers are supplied, so the context offers no client certificate. A null
        // SecureRandom leaves the default source in place.
        sslContext.init(null, pinningTrustManagers, null);
        this.delegate = sslContext.getSocketFactory();
    }

    public SSLSocketFactory getDelegate() {
        return delegate;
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
    public Socket createSocket() throws IOException {
        return enforceTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        return enforceTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return enforceTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
        return enforceTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return enforceTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port, final InetAddress localAddress,
                               final int localPort) throws IOException {
        return enforceTls(delegate.createSocket(host, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSocket are returned unchanged; SSL sockets are limited to TLSv1.2
     * and TLSv1.3, or to TLSv1.2 below API level 29, like the context.
     */
    public final Socket enforceTls(final Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? new String[] {"TLSv1.2", "TLSv1.3"} : new String[] {"TLSv1.2"});
        }
        return socket;
    }

}
