/*
 * Shared setup for the SIP tests. It stores the account in the NativeStorage preferences, writes
 * the video-map file, polls the looper until a condition holds, and tears an AndroidHost down in
 * Android's order. Camera is an MJPEG server on a loopback port. Its constructor encodes one blank
 * JPEG and starts the accept thread, and each connection then gets a thread of its own. Closing
 * the server socket stops both the accepting and the frame loops.
 */
package org.pjsip.pjsua;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.content.SharedPreferences;

import com.gartevo.ProtegeMobile.AndroidHost;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SIP tests' setting: the stored account, the video maps, the end of a run, and an MJPEG camera. */
final class Sip {
    /**
     * Holds all five fields. Tests rename or blank parts of it to check validation.
     */
    static final String ACCOUNT = "{\"account\":\"200\",\"sipIP\":\"127.0.0.1\",\"port\":\"5060\","
            + "\"password\":\"secret\",\"realm\":\"asterisk\"}";

    /**
     * A null account removes SIP_SETTING so the app sees no account. commit writes synchronously,
     * before the app starts.
     */
    static void store(String account) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", 0).edit();
        (account == null ? editor.remove("SIP_SETTING") : editor.putString("SIP_SETTING", account)).commit();
    }

    /**
     * Replaces configuration.json in the app's files dir; the tests write it before start.
     */
    static void videoMaps(String json) throws IOException {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "configuration.json").toPath(), json.getBytes());
    }

    static PjsuaService service(AndroidHost host) {
        return (PjsuaService) host.service(PjsuaService.class);
    }

    /** Runs the main looper until the condition holds, at most 5 s. */
    static boolean await(AndroidHost host, BooleanSupplier condition) throws InterruptedException {
        // 100 tries of 50 ms each give the 5 s limit. The final check reports whether the
        // condition held at the end.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.waitFor(50);
        }
        return condition.getAsBoolean();
    }

    /** Ends the run as Android would: the call screens, then MainActivity with the plugin and service. */
    static void stop(AndroidHost host) {
        // Lets After methods call this when a test made no host or has already stopped it.
        if (host == null) {
            return;
        }
        for (ActivityController<?> screen : host.activities) {
            // Only screens still alive are taken through pause, stop and destroy.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        host.main.pause().stop().destroy();
        // Lets work posted during teardown finish.
        host.run();
    }

    /** An HTTP camera: multipart/x-mixed-replace JPEG frames of size x size, behind Basic or Digest auth when given. */
    static final class Camera extends Thread implements Closeable {
        static final String NONCE = "4b1d";
        /**
         * Port 0 picks a free port, with a backlog of 5, bound to loopback only.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final byte[] frame;
        private final String scheme;
        /** Whether each part has a Content-Length header. */
        volatile boolean lengths = true;

        Camera(int size, String scheme) throws IOException {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The image is all black; only its size matters to the tests.
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            frame = jpeg.toByteArray();
            this.scheme = scheme;
            // A daemon thread, so a camera left open does not keep the JVM running.
            setDaemon(true);
            start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getLocalPort() + "/video";
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
            }
        }

        private void serve(Socket socket) {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
                // Keeps the request method for Digest, then reads headers up to the blank line.
                // For the Authorization header it keeps the text after the 14-character header
                // name.
                String method = in.readLine().split(" ")[0], line, auth = "";
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    if (line.toLowerCase().startsWith("authorization:")) {
                        auth = line.substring(14).trim();
                    }
                }
                OutputStream out = s.getOutputStream();
                // With no scheme set, every request is served.
                if (scheme != null && !authorized(method, auth)) {
                    // The Digest challenge carries realm cam, the fixed NONCE and qop auth, which
                    // authorized checks against.
                    String challenge = scheme.equals("Basic") ? "Basic realm=\"cam\""
                            : "Digest realm=\"cam\", nonce=\"" + NONCE + "\", qop=\"auth\"";
                    out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: " + challenge
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
                    return;
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes(ISO_8859_1));
                // Sends a frame every 100 ms until close. A client that goes away makes write
                // throw, which ends this thread.
                while (!server.isClosed()) {
                    // Each part is the boundary, the content type, an optional length, a blank
                    // line, the JPEG, then CRLF.
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\n" + (lengths ? "Content-Length: " + frame.length + "\r\n" : "")
                            + "\r\n").getBytes(ISO_8859_1));
                    out.write(frame);
                    out.write("\r\n".getBytes(ISO_8859_1));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception goneAway) {
            }
        }

        private boolean authorized(String method, String auth) throws Exception {
            if (scheme.equals("Basic")) {
                // Basic must carry user:pass in Base64.
                return auth.equals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(ISO_8859_1)));
            }
            Map<String, String> p = new HashMap<>();
            // Picks key=value pairs, quoted or bare, out of the Digest header.
            Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth);
            while (m.find()) {
                p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
            // Digest with qop auth: HA1 hashes user, realm and password; HA2 hashes method and
            // uri. The response hashes HA1, the nonce, nc, cnonce, qop and HA2.
            String ha1 = md5("user:cam:pass"), ha2 = md5(method + ":" + p.get("uri"));
            return auth.startsWith("Digest ") && md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":"
                    + p.get("qop") + ":" + ha2).equals(p.get("response"));
        }

        private static String md5(String text) throws Exception {
            // Gives 32 lowercase hex digits. The zero padding is needed because BigInteger drops
            // leading zeros.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(ISO_8859_1))));
        }

        @Override
        public void close() throws IOException {
            // Makes accept throw and stops the frame loops at their next check.
            server.close();
        }
    }
}
