/*
 * Keeps in memory the certificates rejected during the session and, on request, persists the
 * encoding of one of them, chosen by SHA-1 fingerprint. Persisted encodings live in secure storage
 * as one JSON array of hex strings under a fixed alias and key. getStoredCertificates reads that
 * array back, and saveCertificate rewrites it with one entry added.
 */
package com.cymevex.cordovahttp;

import android.content.Context;
import android.util.Log;

import com.gartevo.securestorage.ICTSecureStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CertificateStore {
    private static final String TAG = CertificateStore.class.getName();
    private static final String STORE_ALIAS = "store";
    private static final String STORE_KEY = "certificates";

    private final Context context;
    private final ICTSecureStorage storage;
    /**
     * Filled through addFailedCert by CompositeTrustManager and emptied by both remove methods.
     */
    private final ArrayList<CertificateInfo> failedCerts = new ArrayList<>();

    CertificateStore(Context context) {
        this.context = context;
        this.storage = ICTSecureStorage.getInstance();
    }

    public void addFailedCert(CertificateInfo info) {
        this.failedCerts.add(info);
    }

    /**
     * Compares against the fingerprint as CertificateInfo formats it, in uppercase with spaces.
     * Only the first match is saved, and an unknown fingerprint changes nothing.
     */
    public void storeCertificate(String sha1) {
        for (CertificateInfo info: this.failedCerts) {
            if (info.getSha1().equals(sha1)) {
                this.saveCertificate(info.getCertificateData());
                break;
            }
        }
    }

    /**
     * If the stored text does not parse as a JSON array, the error is logged and whatever entries
     * were read so far are returned.
     */
    public ArrayList<String> getStoredCertificates() {
        String strCerts = this.storage.loadSecret(STORE_ALIAS, STORE_KEY, this.context);
        ArrayList<String> result = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(strCerts);
            for (int i = 0; i < jsonArray.length(); ++i) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to init store from JSON", e);
        }
        return result;
    }

    public void removeFailedCerts() {
        this.failedCerts.clear();
    }

    public void removeStoredCerts() {
        this.failedCerts.clear();
        this.storage.removeSecret(STORE_ALIAS, STORE_KEY, this.context);
    }

    /**
     * Read-modify-write: the whole array is reloaded, extended by one entry and written back in
     * place of the old value.
     */
    private void saveCertificate(String cert) {
        List<String> storedCerts =this.getStoredCertificates();
        storedCerts.add(cert);
        JSONArray jsonArray = new JSONArray();
        for (String c: storedCerts) {
            jsonArray.put(c);
        }
        this.storage.registerSecret(STORE_ALIAS, STORE_KEY, jsonArray.toString(), this.context);
    }
}
