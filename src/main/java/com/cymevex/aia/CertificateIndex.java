package com.cymevex.aia;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Issuer certificates downloaded through AIA, looked up by subject.
 */
public class CertificateIndex {
    private final Map<X500Principal, List<X509Certificate>> bySubject = new HashMap<>();

    public synchronized void index(X509Certificate cert) {
        bySubject.computeIfAbsent(cert.getSubjectX500Principal(), k -> new ArrayList<>()).add(cert);
    }

    /**
     * The indexed certificate named as the issuer of cert whose key verifies cert's signature, or
     * null.
     */
    public synchronized TrustAnchor findByIssuerAndSignature(X509Certificate cert) {
        List<X509Certificate> certs = bySubject.get(cert.getIssuerX500Principal());
        if (certs == null) {
            return null;
        }
        for (X509Certificate issuer : certs) {
            try {
                cert.verify(issuer.getPublicKey());
                return new TrustAnchor(issuer, null);
            } catch (Exception e) {
                // not signed by this one
            }
        }
        return null;
    }
}
