/*
 * Wraps the platform's default X509 trust managers so that a certificate chain passes only when
 * every one of them accepts it. The constructor initializes the default TrustManagerFactory with a
 * null KeyStore, which makes it use the default trust material, and keeps the X509 managers it
 * returns. The check methods walk that list in order and stop at the first rejection.
 */
package com.jallador.m2active.client.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultTrustManager implements X509TrustManager {

    /**
     * X509TrustManager instances taken from the default factory, filled once in the constructor
     * and only read afterwards.
     */
    private ArrayList trustManagers;

    public DefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore)null);
        trustManagers = new ArrayList();
        // The local array shadows the field, which is why the field is reached through this below.
        TrustManager[] trustManagers = tmf.getTrustManagers();
        for (TrustManager trustManager : trustManagers) {
            // Only X509 managers are kept and any others are skipped, so the list can end up
            // empty.
            if (trustManager instanceof X509TrustManager) {
                this.trustManagers.add((X509TrustManager)trustManager);
            }
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // With no manager to ask, every chain is rejected rather than accepted.
        if (trustManagers == null || trustManagers.size() == 0) {
            throw new CertificateException("Could not find default X509TrustManager on device");
        }
        for (Object element : trustManagers) {
            X509TrustManager trustManager = (X509TrustManager) element;
            // A CertificateException from any manager propagates and ends the loop, so all
            // managers must accept the chain.
            trustManager.checkClientTrusted(chain, authType);
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (trustManagers == null || trustManagers.size() == 0) {
            throw new CertificateException("Could not find default X509TrustManager on device");
        }
        for (Object element : trustManagers) {
            X509TrustManager trustManager = (X509TrustManager) element;
            try {
                trustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // every manager has to accept the chain
                throw e;
            }
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        ArrayList list = new ArrayList();
        // Concatenates the issuers of all managers in list order without removing duplicates; an
        // empty list yields an empty array.
        for (Object element : trustManagers) {
            X509TrustManager trustManager = (X509TrustManager) element;
            X509Certificate[] trusts = trustManager.getAcceptedIssuers();
            for (X509Certificate trust : trusts) {
                list.add(trust);
            }
        }
        return (X509Certificate[]) list.toArray(new X509Certificate[list.size()]);
    }

}
