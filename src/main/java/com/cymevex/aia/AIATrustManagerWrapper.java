/*
 * Wraps a platform trust manager so that server chains missing intermediate certificates can still
 * be validated. The presented chain is first extended from intermediates downloaded earlier, then
 * passed to the wrapped manager. On each rejection, the issuer of the last certificate is fetched
 * from the HTTP(S) URL in its Authority Information Access extension, appended, and the check is
 * retried. Downloads are kept in an index that lives as long as the wrapper, so later handshakes
 * can reuse them without network access. Client checks and accepted issuers pass straight to the
 * wrapped manager.
 */
package com.cymevex.aia;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class AIATrustManagerWrapper implements X509TrustManager {
    private static final String TAG = "AIATrustManagerWrapper";
    /**
     * Access method id-ad-caIssuers; access descriptions with any other method are skipped.
     */
    private static final String CA_ISSUER_OID = "1.3.6.1.5.5.7.48.2";
    /**
     * Caps how many certificates the retry loop may accumulate, so repeated downloads cannot
     * extend the chain forever.
     */
    private static final int MAX_CHAIN_LENGTH = 100;
    /**
     * Total budget in milliseconds for reading one download, checked in openStream between reads
     * on top of the connect and read timeouts.
     */
    private static final int REQUEST_TIMEOUT = 10000; // 10s

    /**
     * Stays null if no X.509 factory could be obtained; checkServerTrusted then rethrows the
     * wrapped manager's rejection without fetching anything.
     */
    private CertificateFactory certFactory;
    private X509TrustManager rootManager;
    /**
     * Filled by loadIntermediate and consulted by buildChain and loadIntermediate.
     */
    private CertificateIndex intermediateIndex;

    public AIATrustManagerWrapper(X509TrustManager rootManager) {
        this.rootManager = rootManager;
        intermediateIndex = new CertificateIndex();
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            Log.e(TAG, "Failed to get CertificateFactory", e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return rootManager.getAcceptedIssuers();
    }

    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        rootManager.checkClientTrusted(certificates, authType);
    }

    /**
     * Each pass asks the wrapped manager and, on rejection, appends one downloaded issuer. For
     * example, a server that sends only its leaf gives [leaf], which is rejected; the intermediate
     * is fetched to give [leaf, intermediate], and the retry passes. If no issuer can be found,
     * the original rejection is rethrown, and download I/O errors are wrapped in a
     * CertificateException.
     */
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        Log.d(TAG, "Checking Server Trust start");
        long start = System.currentTimeMillis();
        // Cached intermediates are appended before any network access, so a chain already seen
        // needs no download.
        List<X509Certificate> chain = buildChain(Arrays.asList(certificates));
        while (chain.size() <= MAX_CHAIN_LENGTH) {
            try {
                rootManager.checkServerTrusted(chain.toArray(new X509Certificate[0]), authType);
                long elapsed = System.currentTimeMillis() - start;
                Log.d(TAG, "Checking Server Trust elapsed: " + elapsed);
                return;
            } catch (CertificateException e) {
                if (certFactory == null) {
                    throw e;
                }
                try {
                    // Always extends from the current tail, so each download climbs one level
                    // toward a root.
                    X509Certificate next = loadIntermediate(chain.get(chain.size() - 1));
                    if (next == null) {
                        throw e;
                    }
                    chain.add(next);
                } catch (IOException ioe) {
                    throw new CertificateException("Failed to load intermediate certificate via AIA extension.", ioe);
                }
            }
        }
        throw new CertificateException("Trust chain is too long.");
    }

    /**
     * Expects at least one certificate. It keeps appending the cached issuer of the tail; the
     * contains check stops the walk when a certificate, such as a self-signed one, leads back into
     * the chain.
     */
    private List<X509Certificate> buildChain(List<X509Certificate> certs) {
        List<X509Certificate> chain = new ArrayList<>(certs);
        TrustAnchor anchor;
        while ((anchor = intermediateIndex.findByIssuerAndSignature(chain.get(chain.size() - 1))) != null
                && !chain.contains(anchor.getTrustedCert())) {
            chain.add(anchor.getTrustedCert());
        }
        return chain;
    }

    /**
     * Returns null when there is no AIA extension or no usable caIssuers entry. A caIssuers entry
     * without a location ends the search instead of trying later entries.
     */
    private X509Certificate loadIntermediate(X509Certificate certificate) throws CertificateException, IOException {
        long start =System.currentTimeMillis();

        byte[] aiaDerValue = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaDerValue == null) {
            return null;
        }

        ASN1Primitive aiaOctetValue = JcaX509ExtensionUtils.parseExtensionValue(aiaDerValue);
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(aiaOctetValue);
        if (aia == null) {
            return null;
        }

        for (AccessDescription access: aia.getAccessDescriptions()) {
            if (!CA_ISSUER_OID.equals(access.getAccessMethod().getId())) {
                continue;
            }
            GeneralName location = access.getAccessLocation();
            if (location == null) {
                return null;
            }
            String accessLocation = location.getName().toString();
            // Only URI names with an http or https scheme are fetched; other name types and
            // schemes are skipped.
            if (location.getTagNo() != GeneralName.uniformResourceIdentifier || !isHttpLocation(accessLocation)) {
                continue;
            }

            X509Certificate intermediate = (X509Certificate) certFactory.generateCertificate(openStream(accessLocation));
            if (intermediate == null) {
                continue;
            }
            long elapsed = System.currentTimeMillis() - start;
            Log.d(TAG, "Intermediate download elapsed: " + elapsed);
            TrustAnchor trustAnchor = intermediateIndex.findByIssuerAndSignature(certificate);
            // A download equal to the certificate the index already holds for this child is
            // skipped, so the same intermediate is not appended again.
            if (trustAnchor == null || !intermediate.equals(trustAnchor.getTrustedCert())) {
                // An expired or not-yet-valid download throws from here, ending the whole trust
                // check instead of trying further locations.
                intermediate.checkValidity();
                intermediateIndex.index(intermediate);
                return intermediate;
            }
        }
        return null;
    }

    private static boolean isHttpLocation(String location) {
        String lower = location.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Buffers the whole response in memory, so the certificate is parsed after the connection is
     * closed. The overall limit is checked only before each read, so one blocked read can still
     * run up to its 5 s past the 10 s budget.
     */
    private InputStream openStream(String location) throws IOException {
        URL url = new URL(location);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);

        long start = System.currentTimeMillis();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] buf = new byte[1024];
            int n;
            while (true) {
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed > REQUEST_TIMEOUT) {
                    throw new IOException("Request timed out");
                }
                n = input.read(buf, 0, buf.length);
                if (n == -1) {
                    break;
                }
                os.write(buf, 0, n);
            }
        }
        return new ByteArrayInputStream(os.toByteArray());
    }
}
