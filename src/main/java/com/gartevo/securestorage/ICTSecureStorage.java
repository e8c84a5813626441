/*
 * Wraps the Android keystore for three jobs: checking the device lock and hardware backing,
 * storing secrets encrypted through a CryptographyManager and persisted by EncryptedData under a
 * caller key, and importing raw AES keys for caller-driven CBC encryption. Imported keys live
 * under the alias "<namespace>_<alias>", which storeKey, removeKey, encryptAES and decryptAES all
 * build the same way, and removeAll deletes by that prefix. Secrets must be registered before
 * loadSecret can rebuild the decryption cipher from the stored IV. Failures mostly come back as
 * false, "" or null rather than as exceptions.
 */
package com.gartevo.securestorage;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ICTSecureStorage {
    /**
     * Only secureDevice uses this tag; the other methods log under their own tags.
     */
    private static final String TAG = "ICTSecureStorage Singleton";
    public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Alias of the probe key that isInsideSecureHardware generates on each call.
     */
    private static final String SECRET_KEY_TEMP = "__Secret_key_temp";
    /**
     * No padding means input to encryptAES and decryptAES must be a whole number of 16-byte AES
     * blocks, or doFinal throws and the method returns null.
     */
    private static final String AES_PADDING = "AES/CBC/NoPadding";

    /**
     * Lazily created by getInstance, and the only instance, since the constructor is private.
     */
    private static ICTSecureStorage instance;
    private CryptographyManager mCryptographyManager ;
    private ICTSecureStorage()  {
        mCryptographyManager = new CryptographyManagerImpl();
    }

    /**
     * Synchronized so two threads calling this for the first time cannot each build an instance.
     */
    public static synchronized ICTSecureStorage getInstance() {
        if (instance == null) {
            instance = new ICTSecureStorage();
        }
        return instance;
    }

    public ICTSecureStorage getSecureStorageInstance() {
        return getInstance();
    }


    /**
     * Returns -2 if no lock screen is set, -1 if the probe key is not in secure hardware, and 0
     * otherwise; the lock screen is checked first, so a device failing both checks gets -2.
     */
    public int checkDeviceSecurity(KeyguardManager keyguardManager) {
        if (!keyguardManager.isKeyguardSecure()) {
            return -2;
        }
        // A probe failure comes out of here as a RuntimeException rather than a return code.
        if (!isInsideSecureHardware()) {
            return -1;
        }
        return 0;
    }

    /**
     * Generates a real 256-bit AES/GCM keystore key and asks the keystore whether it landed in
     * secure hardware; the key stays under SECRET_KEY_TEMP afterwards.
     */
    private boolean isInsideSecureHardware(){
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);

            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(SECRET_KEY_TEMP, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();

            keyGenerator.init(keySpec);
            SecretKey key = keyGenerator.generateKey();

            SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", ANDROID_KEYSTORE);
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);

            Log.d("isInsideSecureHardware", String.valueOf(keyInfo.isInsideSecureHardware()));
            return keyInfo.isInsideSecureHardware();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public void secureDevice(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            context.startActivity(intent);
        }catch (Exception e){
            Log.e(TAG, "Error opening Security settings to secure device : ", e);
        }
    }


    /**
     * Only CryptoException is turned into false; any other exception from the crypto or storage
     * calls reaches the caller.
     */
    public boolean registerSecret(String alias, String key, String secretToRegister, Context context) {
        try {
            Cipher cipher = mCryptographyManager.getInitializedCipherForEncryption(alias,false, context);
            EncryptedData encryptedData = mCryptographyManager.encryptData(secretToRegister, cipher);
            encryptedData.saveWithKey(context, key);
            return true;
        } catch (CryptoException e) {
            Log.e("registerSecret", "Failed to register secret for alias: " + alias, e);
            return false;
        }

    }


    public String loadSecret(String alias, String key, Context context) {
        try {
            // The IV must be read before the cipher is built, because decryption has to start from
            // the IV saved at encryption time.
            byte[] iv = EncryptedData.loadInitializationVectorWithKey(context, key);
            Cipher cipher = mCryptographyManager.getInitializedCipherForDecryption(alias, iv, context);

            byte[] ciphertext = EncryptedData.loadCiphertextWithKey(context, key);
            String secretDecrypted = mCryptographyManager.decryptData(ciphertext, cipher);
            // A null decryption result and any CryptoException both give "", so an empty return
            // does not tell failure apart from an empty secret.
            if (secretDecrypted != null) {
                return secretDecrypted;
            } else {
                return "";
            }
        } catch (CryptoException e) {
            Log.e("loadSecret", "Failed to load secret for alias: " + alias, e);
            return "";
        }
    }


    public boolean removeSecret(String alias, String key, Context context) {
        try {
            EncryptedData.removeWithKey(context, key);
            return true;
        }catch (Exception e){
            return false;
        }
    }


    /**
     * For example, namespace "app" and alias "k1" give the keystore alias "app_k1"; invalid Base64
     * makes decode throw here, outside storeKeyData's catch.
     */
    public boolean storeKey(String namespace, String alias, String keyData, Context context) {
        String keyAlias = namespace + "_" + alias;
        byte[] keyBytes = Base64.decode(keyData, Base64.DEFAULT);
        return storeKeyData(keyAlias, keyBytes, context);
    }

    private boolean storeKeyData(String keyAlias, byte[] keyBytes, Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            // The decoded bytes become the AES key as-is, so their length must be a valid AES key
            // size (16, 24 or 32 bytes), or setEntry fails and false is returned.
            SecretKey secretKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
            KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKey);

            // Randomized encryption is switched off so that encryptAES may supply its own IV to
            // this CBC key.
            KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .setUserAuthenticationRequired(false);


            boolean isStrongBoxBacked = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
            // StrongBox is requested only on API 31 or later and only when the device reports the
            // feature.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isStrongBoxBacked) {
                builder.setIsStrongBoxBacked(true);
            }
            keyStore.setEntry(keyAlias, skEntry,builder.build());
            Log.d("KeyStoreDemo", "Key data stored with alias: " + keyAlias);
            // Everything from here to the return is logging of whether the stored key is
            // hardware-backed; an unsupported key spec is logged and still counts as success.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), ANDROID_KEYSTORE);
            try {
                Log.d("KeyStoreDemo", "Key data stored with alias isHardwareBacked: " + ((KeyInfo) factory.getKeySpec((SecretKey) keyStore.getKey(keyAlias, null), KeyInfo.class)).isInsideSecureHardware());
            }catch (InvalidKeySpecException e) {
                Log.d("KeyStoreDemo", "Key data stored with alias isHardwareBacked: " + e.getMessage());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns false both when the alias does not exist and when the keystore fails.
     */
    public boolean removeKey(String namespace, String alias) {
        try {
            String keyAlias = namespace + "_" + alias;
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            if (keyStore.containsAlias(keyAlias)) {
                keyStore.deleteEntry(keyAlias);
                Log.d("KeyStoreDemo", "Key removed with alias: " + keyAlias);
                return true;
            } else {
                Log.d("Key with alias not found:", keyAlias);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The key must have been imported with storeKey under the same namespace and alias; if it is
     * missing, getKey yields null, init throws, and null is returned.
     */
    public byte[] encryptAES(String namespace, String alias, String dataToEncrypt,String iv) {
        try {
            String keyAlias = namespace + "_" + alias;
            byte[] data = Base64.decode(dataToEncrypt,Base64.DEFAULT);
            // CBC needs a 16-byte IV, and decryptAES must get the same IV to undo this encryption.
            byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);

            SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
            Cipher cipher = Cipher.getInstance(AES_PADDING);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
            byte[] encryptedData = cipher.doFinal(data);
            // Concatenating the array logs its object reference, not its bytes.
            Log.d("KeyStoreDemo", "Data encrypted successfully." + encryptedData);
            return encryptedData;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("KeyStoreDemo error", e.getMessage());
            return null;
        }
    }

    /**
     * Mirrors encryptAES with the same key alias, IV and block-size rules, so a wrong IV garbles
     * only the first block rather than failing.
     */
    public byte[] decryptAES(String namespace, String alias, String dataToDecrypt,String iv) {
        try {
            String keyAlias = namespace + "_" + alias;
            byte[] data = Base64.decode(dataToDecrypt,Base64.DEFAULT);
            byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);

            SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
            Cipher cipher = Cipher.getInstance(AES_PADDING);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
            byte[] decryptedData = cipher.doFinal(data);
            Log.d("KeyStoreDemo", "Data decrypted successfully." + decryptedData);
            return decryptedData;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("KeyStoreDemo error", e.getMessage());
            return null;
        }
    }

    /**
     * With namespace "app", aliases "app" and "app_k1" are deleted, and so is "app_x_k1" stored
     * under namespace "app_x", because only the prefix is compared.
     */
    public boolean removeAll(String namespace, Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);

            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // the namespace's own secret key, and its stored keys "<namespace>_<alias>"
                if (alias.equals(namespace) || alias.startsWith(namespace + "_")) {
                    keyStore.deleteEntry(alias);
                    Log.d("removeAll Key removed with alias:", alias);
                }
            }
            // Stored encrypted data is cleared only after the loop has finished, and any keystore
            // exception before this point skips it and returns false.
            EncryptedData.removeAll(context);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error while removing all secrets and key: " , e.getMessage());
            return false;
        }
    }


}
