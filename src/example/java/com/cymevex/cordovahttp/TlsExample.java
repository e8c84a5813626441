/*
 * Runs the HTTP and TLS helpers end to end against servers bound to loopback, and prints what each
 * step returns. The single test has three stages, and each stage stops its servers before the next
 * one starts. First, credentialed requests go to the auth server, both directly and through it as
 * a proxy. Second, https fetches reach a server whose chain can only be completed through the
 * leaf's AIA URL. Third, a rejected chain's fingerprint is stored and then cleared. The nested Pki
 * class builds a three-level chain, serves the leaf over TLS and serves the upper certificates
 * over plain http.
 */
package com.cymevex.cordovahttp;

import com.burgstaller.okhttp.digest.Credentials;
import com.cymevex.aia.AIATrustManagerWrapper;
import com.cymevex.http.OkConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import androidkeystore.AndroidKeyStoreProvider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The README's example of the TLS and HTTP helpers, run under Robolectric for the
 * secure storage behind CertificateStore. It starts its own servers on 127.0.0.1: an http server
 * asking for basic or digest auth, an https server that sends only its leaf certificate, and an
 * http server with the intermediate that the leaf's AIA names. The tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class TlsExample {
    /**
     * Serves two purposes: the password the auth server expects, and the protection password of
     * the leaf's in-memory PKCS12 key entry.
     */
    static final String PASSWORD = "secret";

    /**
     * Lets the example run outside a test harness. It prints each failure's stack trace to
     * standard error and exits with 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(TlsExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Output written with print rather than println is flushed before System.exit ends the
        // JVM.
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // 1. basic and digest credentials, directly and through a proxy
        HttpServer auth = authServer("alice");
        // The server was bound to port 0, so the port the system chose is read back from its
        // address.
        String base = "http://127.0.0.1:" + auth.getAddress().getPort();
        Credentials alice = new Credentials("alice", PASSWORD);
        OkConnectionFactory factory = OkConnectionFactory.getSharedInstance();
        // Both requests reach the same server, and its digest check uses the one nonce generated
        // in authServer.
        System.out.println("basic:  " + read(factory.create(new URL(base + "/basic"), alice, null)));
        System.out.println("digest: " + read(factory.create(new URL(base + "/digest"), null, alice)));
        // The proxy is the auth server itself. With an HTTP proxy the request line carries the
        // absolute URL, and its path is still /digest, so the same handler answers. The .invalid
        // name is reserved and never resolves, so a reply can only come through the proxy.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, auth.getAddress());
        System.out.println("digest via proxy: " + read(factory.create(new URL("http://camera.invalid/digest"), alice, alice, proxy)));
        auth.stop(0);

        // 2. the server sends only its leaf; the wrapper fetches the intermediate named in its AIA
        Pki pki = new Pki(AccessDescription.id_ad_caIssuers, 30);
        // The server sends only its leaf and only the root is trusted, so no chain can be built
        // and fetch throws. If it did not throw, failure would raise an AssertionError and fail
        // the test.
        System.out.println("root trust alone: " + failure(() -> fetch(pki.url(), pki.rootTrust)));
        AIATrustManagerWrapper aia = new AIATrustManagerWrapper(pki.rootTrust);
        // The counter includes every request to the AIA server, for inter.cer and root.cer alike.
        // The second fetch reuses the same wrapper in a new SSLContext, so the two printed counts
        // show how many downloads that fetch added.
        System.out.println("AIA wrapper: " + fetch(pki.url(), aia) + "  (downloads: " + pki.downloads + ")");
        System.out.println("AIA wrapper again: " + fetch(pki.url(), aia) + "  (downloads: " + pki.downloads + ")");

        pki.stop();

        // 3. a leaf without AIA that every manager rejects is recorded, then kept in secure storage on request
        AndroidKeyStoreProvider.install();
        // A null method means the leaf carries no AIA extension, so no URL for the intermediate is
        // available to either manager.
        Pki noAia = new Pki(null, 30);
        CertificateStore store = new CertificateStore(RuntimeEnvironment.getApplication());
        CompositeTrustManager composite = new CompositeTrustManager(
                new X509TrustManager[] {noAia.rootTrust, new AIATrustManagerWrapper(noAia.rootTrust)}, store);
        // The cast expects the innermost cause to be a FailedCertificateException; any other type
        // ends the test with a ClassCastException.
        FailedCertificateException e = (FailedCertificateException) failure(() -> fetch(noAia.url(), composite));
        System.out.print("composite rejected:\n" + e.getCertificateInfo());
        store.storeCertificate(e.getCertificateInfo().getSha1());
        for (String hex : store.getStoredCertificates()) {
            // Entries are hex, two characters per byte, so length / 2 is the byte count; only the
            // first 32 characters are printed.
            System.out.println("stored: " + hex.substring(0, 32) + "... (" + hex.length() / 2 + " bytes)");
        }
        store.removeStoredCerts();
        // Printed again after the clear, to show the list the store now returns.
        System.out.println("after removeStoredCerts: " + store.getStoredCertificates());
        noAia.stop();
    }

    /** Status and body of a connection. */
    static String read(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request. The body is decoded as UTF-8 and joined after the
        // status, as in "200 hello alice".
        return connection.getResponseCode() + " " + new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** GETs an https URL in a fresh SSL context (no resumed session) that trusts what manager trusts. */
    static String fetch(URL url, X509TrustManager manager) throws Exception {
        // A new context per call means no session cached by an earlier fetch is resumed, so every
        // call runs a full handshake. It has no key managers (no client certificate) and uses the
        // default random source.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {manager}, null);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        return read(connection);
    }

    /** The innermost cause of what call throws. */
    static Throwable failure(Callable<?> call) {
        try {
            call.call();
        } catch (Throwable t) {
            // Follows getCause to the end. For example, a handshake exception caused by a
            // certificate exception yields the certificate exception.
            while (t.getCause() != null) {
                t = t.getCause();
            }
            return t;
        }
        // Reached only when call returned normally, which turns a call that was expected to fail
        // into a test failure.
        throw new AssertionError("no failure");
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // Sends the exact length before writing. HttpServer treats a length of 0 as unknown and
        // switches to chunked encoding, but every body sent here is non-empty.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Asks for basic auth on /basic and digest auth (qop=auth, MD5) elsewhere, for user / PASSWORD. */
    static HttpServer authServer(String user) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One random 64-bit nonce in hex per server. Every digest challenge repeats it, and it
        // never expires.
        String nonce = new BigInteger(64, new SecureRandom()).toString(16);
        server.createContext("/", exchange -> {
            boolean basic = exchange.getRequestURI().getPath().equals("/basic");
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, String> p = new HashMap<>();
            // Collects key=value pairs, where the value is either quoted (group 2) or bare up to a
            // comma or whitespace (group 3). For example, username="alice", nc=00000001 gives
            // username → alice and nc → 00000001. A missing header parses as an empty string.
            Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header == null ? "" : header);
            while (m.find()) {
                p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
            // HA1 uses the fixed realm "example", and HA2 uses the uri the client sent. Both are
            // computed for basic requests too, where uri is null and the values go unused.
            String ha1 = md5(user + ":example:" + PASSWORD), ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
            // Basic needs the whole header to match exactly. Digest needs
            // MD5(HA1:nonce:nc:cnonce:auth:HA2) to equal the client's response value, the form
            // used with qop=auth.
            boolean ok = basic
                    ? ("Basic " + Base64.getEncoder().encodeToString((user + ":" + PASSWORD).getBytes())).equals(header)
                    : header != null && header.startsWith("Digest ") && user.equals(p.get("username"))
                    && md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
            // A challenge is sent only with a 401, with the scheme matching the path.
            if (!ok) {
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        basic ? "Basic realm=\"example\"" : "Digest realm=\"example\", qop=\"auth\", nonce=\"" + nonce + "\"");
            }
            reply(exchange, ok ? 200 : 401, (ok ? "hello " + user : "unauthorized").getBytes());
        });
        server.start();
        return server;
    }

    static String md5(String text) {
        try {
            // BigInteger drops leading zero bytes, so %032x pads back to 32 hex digits. Signum 1
            // keeps a digest whose top bit is set positive.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A test root, intermediate and leaf made on the fly; an https server with the leaf alone and an
     * http server counting downloads of the intermediate and root at the URLs their subjects' AIA name.
     */
    static final class Pki {
        /**
         * Each Pki makes three new 256-bit EC key pairs, one per level.
         */
        final KeyPair rootKey = ec(), interKey = ec(), leafKey = ec();
        final X509Certificate root, inter, leaf;
        final X509TrustManager rootTrust;
        /**
         * Atomic because the handler runs on a server thread while the test thread reads the
         * count.
         */
        final AtomicInteger downloads = new AtomicInteger();
        /**
         * Field initializers run before the constructor body, so the AIA server's port is already
         * known when the URLs are built.
         */
        final HttpServer aiaServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final HttpsServer tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        /** aiaMethod null: the leaf has no AIA; the intermediate expires in interDays days (past if negative). */
        Pki(ASN1ObjectIdentifier aiaMethod, int interDays) throws Exception {
            String base = "http://127.0.0.1:" + aiaServer.getAddress().getPort();
            // Self-signed root: no issuer, signed with its own key, valid ten years, with no AIA.
            root = cert("Example Root", rootKey, null, rootKey.getPrivate(), 3650, null, null);
            // The intermediate's AIA always points at /root.cer. A negative interDays gives an
            // intermediate that has already expired.
            inter = cert("Example Intermediate", interKey, root, rootKey.getPrivate(), interDays,
                    AccessDescription.id_ad_caIssuers, base + "/root.cer");
            // The leaf uses the caller's AIA method with /inter.cer; with a null method, cert adds
            // no extension.
            leaf = cert("Example Server", leafKey, inter, interKey.getPrivate(), 365, aiaMethod, base + "/inter.cer");
            aiaServer.createContext("/", exchange -> {
                downloads.incrementAndGet();
                try {
                    // Any path other than /root.cer gets the intermediate, and every request is
                    // counted before it is answered.
                    reply(exchange, 200, (exchange.getRequestURI().getPath().equals("/root.cer") ? root : inter).getEncoded());
                } catch (Exception e) {
                    // Wrapped because the handler may only throw IOException.
                    throw new IOException(e);
                }
            });
            aiaServer.start();

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty in-memory store.
            trusted.load(null);
            trusted.setCertificateEntry("root", root);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            // The first manager of the default factory, which trusts only the root; all three
            // stages use it as the base trust.
            rootTrust = (X509TrustManager) tmf.getTrustManagers()[0];

            KeyStore own = KeyStore.getInstance("PKCS12");
            own.load(null);
            // The key entry's chain holds the leaf alone, so the server sends no intermediate in
            // its handshake.
            own.setKeyEntry("leaf", leafKey.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {leaf});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(own, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // No trust managers are given, since the server does not check client certificates.
            context.init(kmf.getKeyManagers(), null, null);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
            tlsServer.createContext("/", exchange -> reply(exchange, 200, "hello over TLS".getBytes()));
            tlsServer.start();
        }

        URL url() throws IOException {
            return new URL("https://127.0.0.1:" + tlsServer.getAddress().getPort() + "/");
        }

        void stop() {
            aiaServer.stop(0);
            tlsServer.stop(0);
        }

        static KeyPair ec() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                return generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Signed by issuerKey (self-signed without issuer); a CA unless it is the leaf, "Example Server";
         * with an AIA naming url under aiaMethod unless that is null.
         */
        static X509Certificate cert(String cn, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey, int days,
                ASN1ObjectIdentifier aiaMethod, String url) throws Exception {
            // Validity starts ten days in the past and ends days days from now. day is a long, so
            // days * day is computed in long.
            long now = System.currentTimeMillis(), day = 86_400_000L;
            X500Name subject = new X500Name("CN=" + cn);
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                    BigInteger.valueOf(System.nanoTime()), new Date(now - 10 * day), new Date(now + days * day), subject, keys.getPublic());
            // The leaf is recognised by its name alone, so any other name produces a CA
            // certificate.
            boolean leaf = cn.equals("Example Server");
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(!leaf));
            if (leaf) {
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
            }
            if (aiaMethod != null) {
                builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        new AccessDescription(aiaMethod, new GeneralName(GeneralName.uniformResourceIdentifier, url))));
            }
            // Signs with SHA256withECDSA, so issuerKey must be an EC key.
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
        }
    }
}
