/*
 * Checks an HTTPS connection's server certificate chain against the platform's default trust
 * store. It rejects the chain when verification yields no chain or, on API level 21 (Lollipop) and
 * later, when any certificate in it was added by the user rather than shipped with the system.
 * validatePinning wraps the trust manager from getX509TrustManager, has it verify and order the
 * peer chain for the connection's host, then scans the result.
 */
package com.bradalin.utils;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 证书校验util
 */
public class SecurityUtils {
    /**
     * Authentication type passed to checkServerTrusted, so the check always runs as for an RSA
     * handshake whatever the connection negotiated.
     */
    private static final String AUTH_TYPE = "RSA";

    public static void validatePinning(HttpsURLConnection conn) throws SSLException, GeneralSecurityException {
        X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(getX509TrustManager());

        Certificate[] serverCerts = conn.getServerCertificates();
        // Re-types the Certificate[] as X509Certificate[]; copyOf throws ArrayStoreException if
        // any element is not an X509Certificate.
        X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);
        // Verifies the chain for this host name and returns it ordered from leaf to root; an
        // untrusted chain throws a CertificateException, which is a GeneralSecurityException.
        List<X509Certificate> trustedChain = trustManagerExt.checkServerTrusted(untrustedCerts, AUTH_TYPE, conn.getURL().getHost());

        if (trustedChain.size() == 0) {
            throw new SSLPeerUnverifiedException("Ordered X509Certificates chain not found");
        }

        // isUserAddedCertificate exists only from API 21, so older devices accept any chain that
        // passed verification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (X509Certificate certificate : trustedChain) {
                if (trustManagerExt.isUserAddedCertificate(certificate)) {
                    throw new SSLPeerUnverifiedException("User added X509Certificate found in chain");
                }
            }
        }
    }

    private static X509TrustManager getX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust anchors.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

}
