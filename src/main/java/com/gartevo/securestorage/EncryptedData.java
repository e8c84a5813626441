/*
 * Holds one secret's ciphertext and IV and stores them in a private SharedPreferences file. Each
 * is Base64-encoded under two names derived from the caller's key. The static loaders read each
 * half back separately, and a missing entry becomes a CryptoException. removeWithKey drops one
 * secret, and removeAll clears the whole file.
 */
package com.gartevo.securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/** A secret's ciphertext and IV, kept under a key in the app's private preferences. */
class EncryptedData {
    private static final String PREFERENCES = "SecureStorageEncryptedData";
    /**
     * Suffixes appended to the caller's key. For the key "token", the entries are
     * "token_ciphertext" and "token_iv".
     */
    private static final String CIPHERTEXT = "_ciphertext";
    private static final String IV = "_iv";

    private final byte[] ciphertext;
    private final byte[] initializationVector;

    EncryptedData(byte[] ciphertext, byte[] initializationVector) {
        this.ciphertext = ciphertext;
        this.initializationVector = initializationVector;
    }

    void saveWithKey(Context context, String key) {
        // NO_WRAP keeps each Base64 value on a single line. commit writes synchronously, so the
        // secret is on disk when this returns.
        preferences(context).edit()
                .putString(key + CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .putString(key + IV, Base64.encodeToString(initializationVector, Base64.NO_WRAP))
                .commit();
    }

    static byte[] loadCiphertextWithKey(Context context, String key) throws CryptoException {
        return load(context, key + CIPHERTEXT);
    }

    static byte[] loadInitializationVectorWithKey(Context context, String key) throws CryptoException {
        return load(context, key + IV);
    }

    static void removeWithKey(Context context, String key) {
        // Removing names that are not present leaves the file unchanged.
        preferences(context).edit().remove(key + CIPHERTEXT).remove(key + IV).commit();
    }

    static void removeAll(Context context) {
        // clear empties every entry in this preferences file, that is, the secrets of all keys.
        preferences(context).edit().clear().commit();
    }

    private static byte[] load(Context context, String name) throws CryptoException {
        String value = preferences(context).getString(name, null);
        // A key that was never saved, or was removed, ends here as BIOMETRIC_NO_SECRET_FOUND.
        if (value == null) {
            throw new CryptoException(PluginError.BIOMETRIC_NO_SECRET_FOUND);
        }
        return Base64.decode(value, Base64.NO_WRAP);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
