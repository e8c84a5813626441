/*
 * Implements those steps with AES-GCM keys from the Android keystore. Both cipher getters go
 * through initCipher, which loads the alias's key or generates it on first use, then initialises a
 * fresh cipher. Encryption passes no parameters, so the cipher picks its own IV, and encryptData
 * returns that IV with the ciphertext. Decryption rebuilds the GCM parameters from a stored IV.
 * Key invalidation is reported as KeyInvalidatedException, and every other crypto or keystore
 * failure as BIOMETRIC_NO_SECRET_FOUND.
 */
package com.gartevo.securestorage;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM with a 256-bit key per alias in the Android keystore, created on first use. */
class CryptographyManagerImpl implements CryptographyManager {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The authentication tag length in bits. Decryption rebuilds its GCMParameterSpec with this
     * same value, so it must match the length used when the data was encrypted.
     */
    private static final int TAG_LENGTH = 128;

    @Override
    public Cipher getInitializedCipherForEncryption(String keyName, boolean invalidateOnEnrollment, Context context) throws CryptoException {
        // Null parameters let the keystore cipher generate the IV. encryptData reads it back
        // through getIV so that it can be stored beside the ciphertext.
        return initCipher(Cipher.ENCRYPT_MODE, keyName, invalidateOnEnrollment, null);
    }

    @Override
    public Cipher getInitializedCipherForDecryption(String keyName, byte[] initializationVector, Context context) throws CryptoException {
        // The enrollment flag only matters when the alias has no key yet. An existing key keeps
        // the setting it was generated with.
        return initCipher(Cipher.DECRYPT_MODE, keyName, false, new GCMParameterSpec(TAG_LENGTH, initializationVector));
    }

    /** A cipher under the alias's key (created on first use); params is null for encryption. */
    private Cipher initCipher(int mode, String keyName, boolean invalidateOnEnrollment, GCMParameterSpec params) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Key lookup or creation happens here, on every call, so the first encryption for a
            // new alias also creates its key.
            cipher.init(mode, getOrCreateSecretKey(keyName, invalidateOnEnrollment), params);
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            throw new KeyInvalidatedException();
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoException(PluginError.BIOMETRIC_NO_SECRET_FOUND, e);
        }
    }

    @Override
    public EncryptedData encryptData(String plaintext, Cipher cipher) throws CryptoException {
        try {
            // GCM appends the tag to the output, so the result is the UTF-8 length plus 16 bytes.
            // For example, "abc" gives 3 + 16 = 19 bytes.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return new EncryptedData(ciphertext, cipher.getIV());
        } catch (GeneralSecurityException e) {
            throw new CryptoException(PluginError.BIOMETRIC_NO_SECRET_FOUND, e);
        }
    }

    @Override
    public String decryptData(byte[] ciphertext, Cipher cipher) throws CryptoException {
        try {
            // doFinal checks the tag before returning anything. A wrong key, a wrong IV or altered
            // bytes throws AEADBadTagException, a GeneralSecurityException, which is reported as
            // no secret found.
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(PluginError.BIOMETRIC_NO_SECRET_FOUND, e);
        }
    }

    private SecretKey getOrCreateSecretKey(String keyName, boolean invalidateOnEnrollment) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ICTSecureStorage.ANDROID_KEYSTORE);
        // The Android keystore has no stream to read, so it is loaded with null.
        keyStore.load(null);
        // Returns null when the alias does not exist yet, which sends the code on to key
        // generation.
        SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
        if (key != null) {
            return key;
        }
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        // setInvalidatedByBiometricEnrollment exists only from API 24. On older devices the flag
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(invalidateOnEnrollment);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ICTSecureStorage.ANDROID_KEYSTORE);
        keyGenerator.init(builder.build());
        // Keystore key generation also stores the key under keyName, so the next lookup at the
        // getKey call finds it.
        return keyGenerator.generateKey();
    }
}
