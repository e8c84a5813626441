/*
 * Carries the CertificateInfo of a rejected leaf, so catchers can show its fingerprints and pass
 * its SHA-1 to CertificateStore.storeCertificate.
 */
package com.cymevex.cordovahttp;

import java.security.cert.CertificateException;

public class FailedCertificateException extends CertificateException {
    CertificateInfo certificateInfo;

    public FailedCertificateException(CertificateInfo certificateInfo) {
        this.certificateInfo = certificateInfo;
    }

    public CertificateInfo getCertificateInfo() {
        return this.certificateInfo;
    }
}
