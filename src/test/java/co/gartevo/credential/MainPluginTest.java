/*
 * Runs the credential plugin end to end under Robolectric. Before each test, a CredentialBackend
 * serving the JSON in DATA is started, and its URL is placed in a system property before
 * AndroidHost starts. Actions go through host.call, and the helpers advance the host's clock in
 * 100 ms steps until an answer arrives or a condition holds. login stores u1's token through
 * SecureStorage and starts scanning, then waits for the vendor key to appear in the keystore.
 * restartBackend swaps the data on the same port, so the client keeps its URL.
 */
package co.gartevo.credential;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.os.Looper;

import co.gartevo.credential.sdk.BLEService;
import co.gartevo.credential.sdk.ICTMobileSDK;
import co.gartevo.credential.sdk.NFCService;

import com.gartevo.ProtegeMobile.AndroidHost;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CredentialBackend;

/** The credential plugin's actions, through Cordova's PluginManager and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainPluginTest {
    /**
     * Read both by CredentialBackend and by restartBackend through Files, so the path is taken
     * relative to the working directory.
     */
    public static final String DATA = "stubs/standin/credential-backend.json";
    /**
     * The setItem arguments: "store", the item name "ICT_Token", and the token JSON as a string.
     * The quotes are escaped twice, once for Java and once for the JSON string inside the array.
     */
    public static final String TOKEN = "[\"store\",\"ICT_Token\",\"{\\\"userId\\\":\\\"u1\\\",\\\"mobileServiceAuthenticationToken\\\":\\\"token-u1\\\"}\"]";
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xF0, 0x00, (byte) 0xF5, 0x23, 0x10};
    /**
     * The blob expected for credential c1. The NFC test appends "9000" to it to get the full
     * answer.
     */
    static final String BLOB_C1 = "D22057712B349DC733FB8C42E4DF60912C3D844933076C7248EB124E3C4FAD92";

    CredentialBackend backend;
    AndroidHost host;

    @Before
    public void start() throws Exception {
        // Started with port 0 here, while restartBackend passes the previous port to reuse it.
        backend = CredentialBackend.start(DATA, 0);
        // Set before the host starts, so the plugin talks to this backend.
        System.setProperty(MobileServiceClient.BACKEND_URL_PROPERTY, backend.url());
        host = AndroidHost.start();
    }

    @After
    public void stop() {
        backend.stop();
        // Tests that destroy the activity themselves are skipped here, so it is not destroyed
        // twice.
        if (!host.main.get().isDestroyed()) {
            host.main.pause().stop().destroy();
        }
    }

    /** Calls MainPlugin and lets the looper run until the first answer (at most 10 s of its clock). */
    PluginResult call(String action, String args) throws Exception {
        return call("MainPlugin", action, args);
    }

    PluginResult call(String service, String action, String args) throws Exception {
        List<PluginResult> results = new ArrayList<>();
        // Answers arrive through the callback, so they are gathered into a list that the loop
        // below polls.
        host.call(service, action, args, results::add);
        // At most 100 waits of 100 ms, that is 10 s of host time. Only the first answer is
        // returned, or null if none came.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            host.waitFor(100);
        }
        return results.isEmpty() ? null : results.get(0);
    }

    JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    /** Stores u1's token as the JavaScript side does and starts the service, which fetches the keys. */
    void login() throws Exception {
        KeyStore keyStore = keyStore();
        // Deleted first, so the wait below passes only once the service has fetched the vendor key
        // again.
        keyStore.deleteEntry("store_defaultvendor");
        call("SecureStorage", "initialize", "[]");
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), call("SecureStorage", "setItem", TOKEN).getStatus());
        call("startScan", "[]");
        waitUntil(() -> keyStore.containsAlias("store_defaultvendor"));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitUntil(Condition condition) throws Exception {
        // Polls for up to 10 s. The final assertion checks once more, so a condition still false
        // after the timeout fails the test.
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(condition.holds());
    }

    static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    String notification() {
        // The text of the service's last foreground notification shows whether scanning is active
        // or disabled.
        Notification notification = shadowOf(host.service(BLEService.class)).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startScanAsksPermissionAndStartsTheServiceWithItsResultAndStopScanStopsIt() throws Exception {
        call("SecureStorage", "initialize", "[]");
        call("SecureStorage", "setItem", TOKEN);
        call("refreshCredentials", "[]");
        // Before startScan, the service runs but reports itself disabled.
        assertEquals("BLE service disabled", notification());

        call("startScan", "[]");
        // startScan must request exactly these two permissions, in this order.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(host.main.get()).getLastRequestedPermission().requestedPermissions));
        assertEquals("BLE service active", notification());

        call("stopScan", "[]");
        assertNull(host.service(BLEService.class));
    }

    @Test
    public void settersSaveTheSettingsAndRestartTheServiceWithThem() throws Exception {
        // The defaults before any setter: 60, then true for the three switches.
        assertEquals("{\"scanSensitivity\":60,\"proximityEnabled\":true,\"shakeEnabled\":true,\"nfcEnabled\":true}",
                call("getConfig", "[]").getMessage());
        login();
        call("refreshCredentials", "[]");
        assertEquals("BLE service active", notification());

        call("setScanSensitivity", "[75]");
        call("setProximityEnabled", "[false]");
        call("setShakeEnabled", "[false]");
        call("setNFCEnabled", "[false]");
        assertEquals("{\"scanSensitivity\":75,\"proximityEnabled\":false,\"shakeEnabled\":false,\"nfcEnabled\":false}",
                call("getConfig", "[]").getMessage());
        // With the switches turned off, the restarted service shows itself disabled, and NFC is
        // turned off as well.
        assertEquals("BLE service disabled", notification());
        assertTrue(!NFCService.enabled);
    }

    @Test
    public void refreshCredentialsAnswersBothMarksNewOnceAndAnswersOneErrorWhenTheBackendIsDown() throws Exception {
        login();
        JSONObject first = json(call("refreshCredentials", "[]"));
        assertEquals("c1", first.getString("currentCredentialID"));
        // Index 1 is the second credential. It is New on the first refresh and Active on the next,
        // so New is reported only once.
        assertEquals("New", first.getJSONArray("credentials").getJSONObject(1).getString("status"));
        JSONObject second = json(call("refreshCredentials", "[]"));
        assertEquals(2, second.getJSONArray("credentials").length());
        assertEquals("Active", second.getJSONArray("credentials").getJSONObject(1).getString("status"));

        // With the backend down, no answer comes within 2.5 s. Exactly one error arrives by 7.5 s.
        backend.stop();
        List<PluginResult> results = new ArrayList<>();
        host.call("MainPlugin", "refreshCredentials", "[]", results::add);
        host.waitFor(2500);
        assertEquals(0, results.size());
        host.waitFor(5000);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void getCredentialsAndSetCurrentCredentialKeepTheChoice() throws Exception {
        login();
        call("refreshCredentials", "[]");
        call("setCurrentCredential", "[\"c2\"]");
        JSONObject credentials = json(call("getCredentials", "[]"));
        assertEquals("c2", credentials.getString("currentCredentialID"));
        assertEquals(2, credentials.getJSONArray("credentials").length());
        assertEquals("c2", json(call("refreshCredentials", "[]")).getString("currentCredentialID"));
    }

    @Test
    public void loginByStoredTokenFetchesKeyOneAndTheVendorKey() throws Exception {
        // Deleted so that the assertion below sees the key fetched by this login.
        keyStore().deleteEntry("store_tsec");
        login();
        KeyStore keyStore = keyStore();
        assertArrayEquals(hex("AC5E162862300230C84C15DE4690E34E"), keyStore.getKey("store_tsec", null).getEncoded());
        assertArrayEquals(hex("B672DE3D996FC0F64C1A1C65B205A759"), keyStore.getKey("store_defaultvendor", null).getEncoded());
    }

    @Test
    public void registerUserSignsUpWithAnInvitationCode() throws Exception {
        call("getConfig", "[]");
        // Signs up with an invitation code and a name rather than a stored token.
        ICTMobileSDK.getInstance().registerUser("INVITE-U1", "Ann");
        waitUntil(() -> ICTMobileSDK.getInstance().isLoggedIn());
        assertEquals("u1", ICTMobileSDK.getInstance().getConfig().getLoggedInUser().getUserId());
        assertEquals("c1", json(call("refreshCredentials", "[]")).getString("currentCredentialID"));
    }

    @Test
    public void logoutClearsCredentialsKeysAndTheCard() throws Exception {
        login();
        call("refreshCredentials", "[]");
        call("logout", "[]");
        // After logout, the current id is empty and the list has no entries.
        assertEquals("{\"currentCredentialID\":\"\",\"credentials\":[]}", call("getCredentials", "[]").getMessage());
        assertTrue(!keyStore().containsAlias("store_tsec"));
        assertNull(NFCService.encryptedResponse);
        assertTrue(!ICTMobileSDK.getInstance().isLoggedIn()); // the stored token is gone too
    }

    @Test
    public void nfcAnswersSelectWithTheCardBlobWhileOnAndNothingWhileOff() throws Exception {
        login();
        call("refreshCredentials", "[]");
        NFCService nfc = new NFCService();
        // While NFC is on, SELECT is answered with c1's blob followed by "9000".
        assertArrayEquals(hex(BLOB_C1 + "9000"), nfc.processCommandApdu(SELECT, null));
        call("setNFCEnabled", "[false]");
        // Once NFC is switched off, the service gives no answer at all.
        assertNull(nfc.processCommandApdu(SELECT, null));
    }

    @Test
    public void pauseEventIsSentSixtySecondsAfterStart() throws Exception {
        NativeToJsMessageQueue queue = messageQueue();
        queue.setBridgeMode(0); // as the JavaScript side does once loaded
        // Nothing is queued after 59 s. The pause event appears once the 60th second has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(queue.popAndEncodeAsJs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(queue.popAndEncodeAsJs().contains("cordova.fireDocumentEvent('pause'"));
    }

    @Test
    public void onDestroyStopsAndUnbindsTheService() throws Exception {
        call("startScan", "[]");
        assertNotNull(host.service(BLEService.class));
        // Destroying the activity stops the service. Exactly one connection is unbound.
        host.main.pause().stop().destroy();
        host.run();
        assertNull(host.service(BLEService.class));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void onDestroyWithoutAnyScanStillCleansUp() throws Exception {
        // as Android answers unbinding a connection that was never bound
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // Even when unbinding throws, destroy completes and the SDK's config is cleared.
        host.main.pause().stop().destroy();
        assertNull(ICTMobileSDK.getInstance().getConfig());
    }

    // The retries, errors and stored state those actions rest on

    @Test
    public void aLoadIsRetriedUntilTheBackendAnswers() throws Exception {
        login();
        List<PluginResult> results = new ArrayList<>();
        // The port is kept so that the restarted backend serves the URL the client already uses.
        int port = new java.net.URL(backend.url()).getPort();
        backend.stop();
        host.call("MainPlugin", "refreshCredentials", "[]", results::add);
        // The backend comes back after 1.5 s. The answer is c1, and no second answer follows
        // within 3 more seconds.
        host.waitFor(1500);
        backend = CredentialBackend.start(DATA, port);
        waitUntil(() -> results.size() == 1);
        host.waitFor(3000);
        assertEquals(1, results.size());
        assertEquals("c1", json(results.get(0)).getString("currentCredentialID"));
    }

    @Test
    public void theCurrentCredentialIsKeptWhileListedElseTheFirstElseNone() throws Exception {
        login();
        call("refreshCredentials", "[]");
        call("setCurrentCredential", "[\"c2\"]");
        assertEquals("c2", json(call("refreshCredentials", "[]")).getString("currentCredentialID"));

        // Keeping only c1 drops the chosen c2, so the first credential becomes current. With none
        // left, the current id is empty.
        restartBackend(1);
        assertEquals("c1", json(call("refreshCredentials", "[]")).getString("currentCredentialID"));
        restartBackend(0);
        assertEquals("{\"currentCredentialID\":\"\",\"credentials\":[]}", call("refreshCredentials", "[]").getMessage());
    }

    @Test
    public void aMalformedCredentialAnswersAnErrorAndTheNextRefreshLoadsAgain() throws Exception {
        login();
        // A first credential without "card" makes the refresh fail. A backend with two intact
        // credentials then loads normally.
        restartBackend(credentials -> credentials.get(0).getAsJsonObject().remove("card"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("refreshCredentials", "[]").getStatus());
        restartBackend(2);
        assertEquals("c1", json(call("refreshCredentials", "[]")).getString("currentCredentialID"));
    }

    @Test
    public void withoutAUserTheBackendRefusesAndRefreshAnswersAnError() throws Exception {
        PluginResult result = call("refreshCredentials", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The message is a JSON string, so it keeps its quotes.
        assertEquals("\"Failed to refresh credentials\"", result.getMessage());
    }

    @Test
    public void aLegacyTokenInThePreferencesIsMovedIntoSecureStorage() throws Exception {
        // The token is put where the NativeStorage plugin kept it, so the refresh must move it and
        // log u1 in.
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", 0);
        prefs.edit().putString("ICT_Token", "{\"userId\":\"u1\",\"mobileServiceAuthenticationToken\":\"token-u1\"}").commit();
        assertEquals("c1", json(call("refreshCredentials", "[]")).getString("currentCredentialID"));
        assertTrue(!prefs.contains("ICT_Token"));
        assertEquals("u1", ICTMobileSDK.getInstance().getConfig().getLoggedInUser().getUserId());
    }

    @Test
    public void scanSensitivityIsStoredAsItsSize() throws Exception {
        // A negative sensitivity is stored as its absolute value: -80 becomes 80.
        call("setScanSensitivity", "[-80]");
        assertEquals(80, json(call("getConfig", "[]")).getInt("scanSensitivity"));
    }

    @Test
    public void nfcAnswersOtherCommandsNotSupportedAndSelectWithoutCardUnknown() throws Exception {
        call("startScan", "[]");
        NFCService nfc = new NFCService();
        // With no card loaded, SELECT gets "6A82". A command equal to SELECT plus one trailing
        // byte gets "6A81".
        assertArrayEquals(hex("6A82"), nfc.processCommandApdu(SELECT, null));
        assertArrayEquals(hex("6A81"), nfc.processCommandApdu(hex("00A4040005F000F5231000"), null));
    }

    @Test
    public void noPauseWhileTheAppIsInFront() throws Exception {
        android.app.ActivityManager.RunningAppProcessInfo front = new android.app.ActivityManager.RunningAppProcessInfo(
                "com.gartevo.ProtegeMobile", 1, null);
        front.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The field is written through reflection, as it is not set by the constructor used above.
        android.app.ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState").setInt(front, 2);
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService("activity"))
                .setProcesses(Arrays.asList(front));
        NativeToJsMessageQueue queue = messageQueue();
        queue.setBridgeMode(0);
        // With the app's process marked foreground, nothing is queued even after 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(queue.popAndEncodeAsJs());
    }

    /** Restarts the backend on its port with only the first count credentials of u1. */
    void restartBackend(int count) throws Exception {
        restartBackend(credentials -> {
            // Removes at index count until only count entries remain. For example, size 2 with
            // count 1 removes index 1 once.
            while (credentials.size() > count) {
                credentials.remove(count);
            }
        });
    }

    /** Restarts the backend on its port with u1's credentials changed by edit. */
    void restartBackend(java.util.function.Consumer<com.google.gson.JsonArray> edit) throws Exception {
        com.google.gson.JsonObject data = new com.google.gson.Gson().fromJson(
                new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(DATA))), com.google.gson.JsonObject.class);
        // Only u1's credential list in the data is handed to edit.
        edit.accept(data.getAsJsonObject("users").getAsJsonObject("u1").getAsJsonArray("credentials"));
        java.io.File file = java.io.File.createTempFile("backend", ".json");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), data.toString().getBytes());
        // Read before stopping, so the new backend starts on the same port.
        int port = new java.net.URL(backend.url()).getPort();
        backend.stop();
        backend = CredentialBackend.start(file.getPath(), port);
    }

    NativeToJsMessageQueue messageQueue() throws Exception {
        // The queue is a private field of CordovaWebViewImpl, so it is read through reflection
        // from the host's web view.
        Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        return (NativeToJsMessageQueue) field.get(host.webView());
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex digits becomes one byte, and an odd trailing digit is dropped. For
            // example, "6A82" gives 0x6A, and then "82", which parses as 130 and is cast to -126.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
