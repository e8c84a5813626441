/*
 * Exercises the HTTP and TLS helpers against local servers built by TlsExample. It checks that the
 * shared connection factory answers basic and digest challenges, both directly and through an HTTP
 * proxy. It checks that the AIA wrapper completes a leaf-only chain by downloading the issuer, and
 * that the composite trust manager turns a rejected chain into certificate details the store can
 * save. Each Pki instance runs its own root, intermediate and server and counts intermediate
 * downloads, so the tests can assert how often the network is used.
 */
package com.cymevex.cordovahttp;

import static com.cymevex.cordovahttp.TlsExample.failure;
import static com.cymevex.cordovahttp.TlsExample.fetch;
import static com.cymevex.cordovahttp.TlsExample.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.burgstaller.okhttp.digest.Credentials;
import com.cymevex.aia.AIATrustManagerWrapper;
import com.cymevex.cordovahttp.TlsExample.Pki;
import com.cymevex.http.OkConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import androidkeystore.AndroidKeyStoreProvider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/** Tests of OkConnectionFactory, AIATrustManagerWrapper, CompositeTrustManager with CertificateStore. */
@RunWith(RobolectricTestRunner.class)
public class TlsHelpersTest {

    @Test
    public void connectionFactoryAnswersBasicAndDigestChallengesWithAndWithoutProxy() throws Exception {
        HttpServer server = TlsExample.authServer("bob");
        InetSocketAddress address = server.getAddress();
        Credentials bob = new Credentials("bob", TlsExample.PASSWORD);
        OkConnectionFactory factory = OkConnectionFactory.getSharedInstance();
        String base = "http://127.0.0.1:" + address.getPort();
        // A /basic request gets credentials only in the first slot and /digest only in the second,
        // and both reach the same greeting.
        assertEquals("200 hello bob", read(factory.create(new URL(base + "/basic"), bob, null)));
        assertEquals("200 hello bob", read(factory.create(new URL(base + "/digest"), null, bob)));
        // camera.invalid resolves nowhere: only the proxy can answer
        assertEquals("200 hello bob", read(factory.create(new URL("http://camera.invalid/digest"), bob, bob,
                new Proxy(Proxy.Type.HTTP, address))));
        server.stop(0);
    }

    @Test
    public void aiaWrapperTrustsLeafOnlyServerAfterOneDownload() throws Exception {
        // caIssuers puts the intermediate's URL in the leaf's AIA, so the server can present the
        // leaf alone.
        Pki pki = new Pki(AccessDescription.id_ad_caIssuers, 30);
        AIATrustManagerWrapper aia = new AIATrustManagerWrapper(pki.rootTrust);
        assertEquals("200 hello over TLS", fetch(pki.url(), aia));
        // The second fetch reuses the downloaded intermediate, so two fetches need one download.
        assertEquals("200 hello over TLS", fetch(pki.url(), aia));
        assertEquals(1, pki.downloads.get());
        pki.stop();
    }

    @Test
    public void aiaWrapperRejectsWithoutValidCaIssuer() throws Exception {
        // no AIA, or the intermediate's URL under OCSP: the wrapped manager's own rejection, no download
        for (ASN1ObjectIdentifier method : new ASN1ObjectIdentifier[] {null, AccessDescription.id_ad_ocsp}) {
            Pki pki = new Pki(method, 30);
            X509Certificate[] chain = {pki.leaf};
            // failure captures the exception each check threw.
            Throwable own = failure(() -> check(pki.rootTrust, chain));
            Throwable wrapped = failure(() -> check(new AIATrustManagerWrapper(pki.rootTrust), chain));
            // The wrapper adds nothing here: its failure reads the same as the wrapped manager's.
            assertEquals(own.toString(), wrapped.toString());
            assertEquals(0, pki.downloads.get());
            pki.stop();
        }
        // an expired intermediate is refused and not kept: the next check downloads it again
        Pki pki = new Pki(AccessDescription.id_ad_caIssuers, -1);
        AIATrustManagerWrapper aia = new AIATrustManagerWrapper(pki.rootTrust);
        for (int i = 0; i < 2; i++) {
            assertTrue(failure(() -> check(aia, new X509Certificate[] {pki.leaf})) instanceof CertificateExpiredException);
        }
        assertEquals(2, pki.downloads.get());
        pki.stop();
        // completed up to a root the manager does not trust (pki's root differs): rejected again later,
        // from the index, without looping on the self-signed root
        Pki untrusted = new Pki(AccessDescription.id_ad_caIssuers, 30);
        // other trusts the earlier pki's root, not untrusted's root.
        AIATrustManagerWrapper other = new AIATrustManagerWrapper(pki.rootTrust);
        for (int i = 0; i < 2; i++) {
            assertTrue(failure(() -> check(other, new X509Certificate[] {untrusted.leaf})) instanceof CertPathValidatorException);
        }
        // One download per check, two in all.
        assertEquals(2, untrusted.downloads.get());
        untrusted.stop();
    }

    @Test
    public void compositeReportsRejectedLeafAndStoresItBySha1() throws Exception {
        // The keystore provider is installed before a CertificateStore is created.
        AndroidKeyStoreProvider.install();
        // With no AIA, both managers reject the leaf, and the composite must report it.
        Pki pki = new Pki(null, 30);
        CertificateStore store = new CertificateStore(RuntimeEnvironment.getApplication());
        X509TrustManager[] managers = {pki.rootTrust, new AIATrustManagerWrapper(pki.rootTrust)};
        CertificateInfo info = ((FailedCertificateException) failure(
                () -> fetch(pki.url(), new CompositeTrustManager(managers, store)))).getCertificateInfo();
        byte[] der = pki.leaf.getEncoded();
        // Digests are expected as upper-case hex with bytes separated by spaces, such as "0A 1B".
        HexFormat spaced = HexFormat.ofDelimiter(" ").withUpperCase();
        assertEquals("Example Server", info.getCommonName());
        assertEquals(spaced.formatHex(MessageDigest.getInstance("SHA-1").digest(der)), info.getSha1());
        assertEquals(spaced.formatHex(MessageDigest.getInstance("SHA-256").digest(der)), info.getSha256());

        // A hash that matches no reported certificate stores nothing.
        store.storeCertificate("00 01");
        assertEquals(List.of(), store.getStoredCertificates());
        store.storeCertificate(info.getSha1());
        // The certificate is stored as upper-case hex of its DER, and a new CertificateStore
        // instance sees it too.
        assertEquals(List.of(HexFormat.of().withUpperCase().formatHex(der)),
                new CertificateStore(RuntimeEnvironment.getApplication()).getStoredCertificates());
        store.removeStoredCerts();
        assertEquals(List.of(), store.getStoredCertificates());

        // a subject without a common name (names in the SAN alone) is reported all the same
        KeyPair keys = Pki.ec();
        X500Name org = new X500Name("O=Example");
        // Self-signed and valid for one day: 86,400,000 ms from now.
        X509Certificate noCn = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(org, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), org, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        assertEquals(null, ((FailedCertificateException) failure(() -> check(new CompositeTrustManager(managers, store),
                new X509Certificate[] {noCn}))).getCertificateInfo().getCommonName());
        pki.stop();
    }

    private static Object check(X509TrustManager manager, X509Certificate[] chain) throws Exception {
        // Checks the chain as a server chain with the ECDHE_ECDSA auth type. A rejection
        // propagates as the thrown exception; null stands for success.
        manager.checkServerTrusted(chain, "ECDHE_ECDSA");
        return null;
    }
}
