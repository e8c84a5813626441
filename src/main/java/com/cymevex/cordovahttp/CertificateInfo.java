/*
 * Captures a certificate's subject common name, its SHA-1 and SHA-256 fingerprints and its full
 * DER encoding as strings, built through fromCertificate. The domain is not derived from the
 * certificate and is set separately by callers. toMap exposes the name, fingerprints and domain
 * for callers, and toString prints the name and fingerprints.
 */
package com.cymevex.cordovahttp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

public class CertificateInfo {
    private String commonName;
    private String sha1;
    private String sha256;
    /**
     * Uppercase hex of the DER encoding with no separators; CertificateStore persists this exact
     * string.
     */
    private String certificateData;
    /**
     * Null until setDomain is called; fromCertificate never sets it.
     */
    private String domain;

    CertificateInfo() {
    }

    static CertificateInfo fromCertificate(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
        CertificateInfo info = new CertificateInfo();
        info.commonName = commonNameFromCertificate(cert);
        info.sha1 = fingerPrintFromCertificate(cert, "SHA-1");
        info.sha256 = fingerPrintFromCertificate(cert, "SHA-256");
        info.certificateData = byte2Hex(cert.getEncoded(), false);
        return info;
    }

    public String getCommonName() {
        return this.commonName;
    }

    public String getSha1() {
        return this.sha1;
    }

    public String getSha256() {
        return this.sha256;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getCertificateData() {
        return this.certificateData;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Leaves out certificateData; the domain value may be null.
     */
    Map<String, String> toMap() {
        Map<String, String> result = new HashMap<>();
        result.put("commonName", this.commonName);
        result.put("sha1", this.sha1);
        result.put("sha256", this.sha256);
        result.put("domain", this.domain);
        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Common Name: ");
        builder.append(this.commonName).append("\n");
        builder.append("SHA1: ");
        builder.append(this.sha1).append("\n");
        builder.append("SHA256: ");
        builder.append(this.sha256).append("\n");
        return builder.toString();
    }

    private static String commonNameFromCertificate(X509Certificate cert) throws CertificateEncodingException {
        X509Principal subject = PrincipalUtil.getSubjectX509Principal(cert);
        Vector values = subject.getValues(X509Name.CN);
        // Takes the first CN value; a subject without a CN (names in the SAN alone) has none.
        return values.isEmpty() ? null : (String) values.get(0);
    }

    /**
     * Digest bytes are joined by single spaces, so SHA-1's 20 bytes give 40 hex digits and 19
     * spaces, 59 characters in all.
     */
    private static String fingerPrintFromCertificate(X509Certificate cert, String algorithm) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest sha = MessageDigest.getInstance(algorithm);
        sha.update(cert.getEncoded());
        return byte2Hex(sha.digest(), true);
    }

    /**
     * Integer.toHexString sign-extends a byte, so -1 becomes "ffffffff" and is cut to its last two
     * digits, "FF". One-digit results are zero-padded, so 10 becomes "a", then "0A".
     */
    private static String byte2Hex(byte[] buf, boolean delimit) {
        StringBuilder buffer = new StringBuilder(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            String hex = Integer.toHexString(buf[i]);
            int length = hex.length();
            if (length == 1) {
                hex = "0" + hex;
            }
            if (length > 2) {
                hex = hex.substring(length - 2, length);
            }
            buffer.append(hex.toUpperCase());
            if (delimit && i < buf.length - 1) {
                buffer.append(' ');
            }
        }
        return buffer.toString();
    }
}
