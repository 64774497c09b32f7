/*
 * Combines the platform's default trust anchors with those of a supplied KeyStore in one
 * X509TrustManager and wraps it in a TLS socket factory. Server chains pass if any system or
 * key-store manager accepts them, client chains are checked only against the system managers, and
 * the accepted issuers are the union of both lists.
 */
package com.branovex.android.network;

import com.branovex.utils.Logger;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A utility class that integrates the system trust manager list with the user-defined {@link KeyStore}.
 */
final class CustomX509TrustManager implements X509TrustManager {

    /**
     * Built with TrustManagerFactory.init(null), which uses the platform's default trust store.
     */
    private final ArrayList<X509TrustManager> systemTrustManagers;
    private final ArrayList<X509TrustManager> storeTrustManagers;

    /**
     * Private, so instances exist only inside the socket factory that createSocketFactory builds.
     */
    private CustomX509TrustManager(KeyStore keyStore) {
        this.systemTrustManagers = loadTrustManagers(null);
        this.storeTrustManagers = loadTrustManagers(keyStore);
    }

    /**
     * Returns null when TLS or the context cannot be set up; PlayerDataSourceFactory then creates
     * its HTTP source without a socket factory.
     */
    public static SSLSocketFactory createSocketFactory(KeyStore keyStore) {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new CustomX509TrustManager(keyStore)}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Logger.error("CustomX509TrustManager", "Error creating SSL socket factory: " + e.getMessage());
        }
        return sslSocketFactory;
    }

    /**
     * A setup failure yields an empty list, so checks against that list can never succeed instead
     * of failing at construction.
     */
    private ArrayList<X509TrustManager> loadTrustManagers(KeyStore userKeyStore) {
        ArrayList<X509TrustManager> trustManagers = new ArrayList<>();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(userKeyStore);
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) trustManager);
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Logger.warn("CustomX509TrustManager", "Error getting trust managers: " + e.getMessage());
        }
        return trustManagers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // System certs only
        CertificateException last = null;
        // Returns at the first manager that accepts; only the first rejection is kept as the error
        // to throw.
        for (X509TrustManager trustManager : systemTrustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                if (last == null) {
                    last = e;
                }
            }
        }
        // With no system managers nothing can accept the chain, so a bare CertificateException is
        // thrown.
        throw last != null ? last : new CertificateException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // System and current keystore certs
        CertificateException last = null;
        for (X509TrustManager trustManager : systemTrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                if (last == null) {
                    last = e;
                }
            }
        }
        // Key-store managers are consulted only after every system manager has rejected the chain.
        for (X509TrustManager trustManager : storeTrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                if (last == null) {
                    last = e;
                }
            }
        }
        throw last != null ? last : new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers from both lists are concatenated without removing duplicates.
        ArrayList<X509Certificate> result = new ArrayList<>();
        for (X509TrustManager trustManager : systemTrustManagers) {
            result.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        for (X509TrustManager trustManager : storeTrustManagers) {
            result.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return result.toArray(new X509Certificate[result.size()]);
    }

}
