/*
 * Drives the SecureStorage Cordova plugin through AndroidHost, one action and one JSON argument
 * array per call, and checks the PluginResult that comes back. setUp starts the app and runs
 * initialize, which every test relies on before its other actions. The tests cover items and files
 * that persist encrypted in shared preferences across a restart, and AES-CBC with a stored key
 * checked against the JDK's Cipher. They also cover removeAll scoped to one namespace, the
 * device-security and biometric checks through Robolectric shadows, and the biometric prompt
 * activity's success and dismissal answers.
 */
package com.gartevo.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;
import android.util.Base64;

import com.gartevo.ProtegeMobile.AndroidHost;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    /**
     * The plugin returns this one text both for an unknown name and for an entry it cannot read.
     * Messages arrive as JSON, so the tests compare it JSON-quoted.
     */
    private static final String NOT_FOUND = "Secret not found or decryption failed";
    /**
     * These are the Base64 inputs for the AES test. DATA must stay a whole number of 16-byte
     * blocks, because the reference Cipher below uses NoPadding and would throw otherwise.
     */
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";
    private static final String DATA = "ESIzRFVmd4iZqrvM3e7/ABEiM0RVZneImaq7zN3u/wA=";
    private static final String IV = "Dw4NDAsKCQgHBgUEAwIBAA==";
    private AndroidHost host;

    @Before
    public void setUp() {
        host = AndroidHost.start();
        // Each message is JSON, so the OK string arrives with its quotes.
        assertEquals("\"OK\"", call("initialize", "[]").getMessage());
    }

    /**
     * Runs one action and returns its single result. Failing when the plugin answered zero times
     * or several times catches actions that forget or repeat their callback. Actions that answer
     * later, such as secureDevice, cannot go through this helper.
     */
    private PluginResult call(String action, String args) {
        List<PluginResult> results = new ArrayList<>();
        host.call("SecureStorage", action, args, results::add);
        assertEquals(action + " answers once", 1, results.size());
        return results.get(0);
    }

    /**
     * getStatus returns the status as an int, so the check compares ordinals. The message is
     * returned for further checks.
     */
    private String error(PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getMessage();
    }

    @Test
    public void itemsAndFilesAreStoredEncryptedReadBackAndRemoved() {
        String token = "{\"userId\":\"u1\",\"mobileServiceAuthenticationToken\":\"t1\"}";
        // JSONObject.quote makes the token a JSON string literal, so it sits in the argument array
        // as one value.
        call("setItem", "[\"store\",\"ICT_Token\"," + JSONObject.quote(token) + "]");
        call("setFile", "[\"files\",\"config\",\"file text\"]");
        // Reads the plugin's raw preference file to check that neither plaintext appears in any
        // stored key or value.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("SecureStorageEncryptedData", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(saved, saved.contains("t1") || saved.contains("file text"));

        host = AndroidHost.start(); // the app again: secrets outlive the plugin
        // The new plugin instance must be initialized again before it can read what the earlier
        // one stored.
        call("initialize", "[]");
        assertEquals(JSONObject.quote(token), call("getItem", "[\"store\",\"ICT_Token\"]").getMessage());
        assertEquals("\"file text\"", call("getFile", "[\"files\",\"config\"]").getMessage());
        // An unknown name fails with the same message that is used after removal below.
        assertEquals(JSONObject.quote(NOT_FOUND), error(call("getItem", "[\"store\",\"never\"]")));

        call("removeItem", "[\"store\",\"ICT_Token\"]");
        call("removeFile", "[\"files\",\"config\"]");
        assertEquals(JSONObject.quote(NOT_FOUND), error(call("getItem", "[\"store\",\"ICT_Token\"]")));
        assertEquals(JSONObject.quote(NOT_FOUND), error(call("getFile", "[\"files\",\"config\"]")));
    }

    @Test
    public void storedKeyEncryptsAndDecryptsAesBlocksUntilRemoved() throws Exception {
        assertEquals("\"OK\"", call("storeKey", "[\"cred\",\"k1\",\"" + KEY + "\"]").getMessage());
        // Arguments are namespace, key name, Base64 data and Base64 IV.
        String encrypted = call("encryptAES", "[\"cred\",\"k1\",\"" + DATA + "\",\"" + IV + "\"]").getMessage();
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(KEY, 0), "AES"), new IvParameterSpec(Base64.decode(IV, 0)));
        // The plugin's output must equal what the JDK's AES/CBC/NoPadding gives for the same key,
        // IV and data, so the plugin must use exactly that mode.
        assertArrayEquals(aes.doFinal(Base64.decode(DATA, 0)), Base64.decode(encrypted, 0));
        String decrypted = call("decryptAES", "[\"cred\",\"k1\",\"" + encrypted + "\",\"" + IV + "\"]").getMessage();
        // Decrypting with the same IV must give back the original bytes.
        assertArrayEquals(Base64.decode(DATA, 0), Base64.decode(decrypted, 0));

        // When the data makes encryption fail, the plugin answers with the fixed text Encryption
        // failed rather than a library message.
        assertEquals("\"Encryption failed\"", error(call("encryptAES", "[\"cred\",\"k1\",\"AAAA\",\"" + IV + "\"]")));
        assertEquals("\"OK\"", call("removeKey", "[\"cred\",\"k1\"]").getMessage());
        // Removal is not idempotent: removing the same key a second time is an error.
        assertEquals("\"Failed to remove key\"", error(call("removeKey", "[\"cred\",\"k1\"]")));
        // Once the key is gone, the earlier ciphertext can no longer be decrypted.
        assertEquals("\"Decryption failed\"", error(call("decryptAES", "[\"cred\",\"k1\",\"" + encrypted + "\",\"" + IV + "\"]")));
    }

    @Test
    public void removeAllForgetsSecretsAndTheNamespacesKeys() {
        call("setItem", "[\"store\",\"a\",\"1\"]");
        call("storeKey", "[\"store\",\"k\",\"" + KEY + "\"]");
        call("storeKey", "[\"other\",\"k\",\"" + KEY + "\"]");
        call("storeKey", "[\"stores\",\"k\",\"" + KEY + "\"]");
        assertEquals("\"OK\"", call("removeAll", "[\"store\"]").getMessage());
        assertEquals(JSONObject.quote(NOT_FOUND), error(call("getItem", "[\"store\",\"a\"]")));
        // Only the error status matters here; the message is not checked.
        error(call("encryptAES", "[\"store\",\"k\",\"" + DATA + "\",\"" + IV + "\"]"));
        for (String kept : new String[] {"other", "stores"}) { // "stores" only begins like "store"
            // An OK status for both namespaces shows that removeAll matched the namespace exactly
            // and not as a prefix.
            assertEquals(PluginResult.Status.OK.ordinal(), call("encryptAES", "[\"" + kept + "\",\"k\",\"" + DATA + "\",\"" + IV + "\"]").getStatus());
        }
    }

    @Test
    public void isDeviceSecureAnswersFromKeyguardAndKeyInfo() {
        // Robolectric's keyguard starts unsecured, and for that state the plugin answers -2.
        assertEquals("-2", call("isDeviceSecure", "[]").getMessage());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertEquals("-1", call("isDeviceSecure", "[]").getMessage()); // keys here are not in secure hardware
    }

    @Test
    public void secureDeviceOpensSecuritySettings() throws Exception {
        LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        // secureDevice answers asynchronously, so this test bypasses call(), which needs exactly
        // one synchronous result. It collects the answer from any thread into a blocking queue
        // instead.
        host.pluginManager().getPlugin("SecureStorage").execute("secureDevice", "[]", new CallbackContext("s", host.webView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        // Waits up to 5 s for the answer.
        assertEquals(PluginResult.Status.OK.ordinal(), results.poll(5, TimeUnit.SECONDS).getStatus());
        // Robolectric records the security-settings intent instead of launching it.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, host.application.getNextStartedActivity().getAction());
    }

    @Test
    public void isAvailableAnswersBiometricOrTheError() throws Exception {
        // With the shadowed BiometricManager left at its default, the plugin answers biometric.
        assertEquals("\"biometric\"", call("isAvailable", "[]").getMessage());
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Errors carry a JSON object whose code field holds a PluginError value.
        JSONObject answer = new JSONObject(error(call("isAvailable", "[]")));
        assertEquals(PluginError.BIOMETRIC_HARDWARE_NOT_SUPPORTED.getValue(), answer.getInt("code"));
        // authenticate checks the same availability and fails with the same code.
        assertEquals(PluginError.BIOMETRIC_HARDWARE_NOT_SUPPORTED.getValue(), new JSONObject(error(call("authenticate", "[]"))).getInt("code"));
    }

    @Test
    public void authenticateAnswersSuccessOrTheDismissal() throws Exception {
        List<PluginResult> results = new ArrayList<>();
        host.call("SecureStorage", "authenticate", "[{\"title\":\"Unlock\"}]", results::add);
        // The first answer is NO_RESULT while BiometricActivity shows the prompt with the given
        // title. The outcome comes later as another result on the same callback.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
        assertNotNull(host.activity(BiometricActivity.class));
        assertEquals("Unlock", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        error(call("getItem", "[\"store\",\"never\"]")); // another call while the prompt is open
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Running the looper delivers the prompt's outcome back to the plugin.
        host.run();
        assertEquals("\"biometric_success\"", results.get(1).getMessage());

        // With no options, the prompt title falls back to the app's label.
        host.call("SecureStorage", "authenticate", "[]", results::add);
        assertEquals("Security", ShadowBiometricPrompt.getCurrentPrompt().getTitle()); // the app's label
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        host.run();
        // The answer is read from index 3, because index 2 holds the second call's NO_RESULT. A
        // user cancel maps to BIOMETRIC_DISMISSED.
        assertEquals(PluginError.BIOMETRIC_DISMISSED.getValue(), new JSONObject(error(results.get(3))).getInt("code"));
        // The prompt activity has closed after the error.
        assertEquals(null, host.activity(BiometricActivity.class));
    }
}
