/*
 * Installs, as the default for HttpsURLConnection, an X509 trust manager that passes every client
 * and server check to the platform's default trust manager. If no platform manager can be
 * obtained, every check throws CertificateException and no accepted issuers are reported.
 * trustAllHosts creates the shared manager array on its first call and builds a fresh TLS
 * SSLContext on each call.
 */
package co.zalretra.hamloo.util;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
    private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];
    private static TrustManager[] trustManagers;

    /**
     * Resolved once for each instance, when it is constructed.
     */
    private final X509TrustManager platformManager = platformTrustManager();

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
        // Null is returned when no X509TrustManager is found or the factory could not be created.
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        if (platformManager == null) {
            throw new CertificateException("No platform trust manager available");
        }
        platformManager.checkClientTrusted(certs, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        if (platformManager == null) {
            throw new CertificateException("No platform trust manager available");
        }
        platformManager.checkServerTrusted(certs, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformManager != null ? platformManager.getAcceptedIssuers() : NO_CERTIFICATES;
    }

    public static void trustAllHosts() {
        // The manager array is created once; later calls reuse the same instance.
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new TrustAllManager()};
        }

        // Install the trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            // Only HttpsURLConnection instances created after this call use the new factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // If the context cannot be created or initialised, the previous default factory stays
            // in place.
            e.printStackTrace();
        }
    }
}
