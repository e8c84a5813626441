/*
 * Accepts a server chain as soon as any of the given managers accepts it, trying them in array
 * order. When every manager rejects it, the leaf's details are recorded in the CertificateStore
 * and thrown inside a FailedCertificateException, so the caller can later ask the store to persist
 * that certificate. Client checks use only the first manager, and the accepted issuers are the
 * concatenation of all managers' lists.
 */
package com.cymevex.cordovahttp;

import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager {
    private static final String TAG = CompositeTrustManager.class.getName();
    private final X509TrustManager[] managers;
    private final CertificateStore certificateStore;

    public CompositeTrustManager(X509TrustManager[] managers, CertificateStore certificateStore) {
        this.managers = managers;
        this.certificateStore = certificateStore;
    }

    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> certificates = new ArrayList<>();
        for (X509TrustManager manager: this.managers) {
            certificates.addAll(Arrays.asList(manager.getAcceptedIssuers()));
        }
        return certificates.toArray(new X509Certificate[0]);
    }

    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        this.managers[0].checkClientTrusted(certificates, authType);
    }

    /**
     * Each manager's rejection reason is discarded, and certificates[0] is treated as the leaf. If
     * a digest algorithm is unavailable, a plain CertificateException without certificate details
     * is thrown instead.
     */
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        Log.d(TAG, "Checking Server Trust start");
        for (X509TrustManager manager: this.managers) {
            try {
                manager.checkServerTrusted(certificates, authType);
                return;
            } catch (CertificateException ignored) {
            }
        }
        try {
            CertificateInfo info = CertificateInfo.fromCertificate(certificates[0]);
            Log.d(TAG, "CertInfo: " + info);
            this.certificateStore.addFailedCert(info);
            throw new FailedCertificateException(info);
        } catch (NoSuchAlgorithmException e) {
            // should not happen
            Log.e(TAG, "Failed to parse certiificate", e);
            throw new CertificateException();
        }
    }
}
