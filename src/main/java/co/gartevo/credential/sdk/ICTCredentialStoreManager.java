/*
 * Keeps one lazily created instance that holds an ICTCredentialStore, loaded from secure storage
 * at construction. Each store or remove call changes the in-memory store and then rewrites the
 * whole store as JSON under one reference. The token is saved under a second reference. Keys and
 * AES operations are handed to the storage, with data and IVs passed as Base64 text. reset drops
 * the instance, so the next getInstance builds and reloads a new one.
 */
package co.gartevo.credential.sdk;

import android.content.Context;
import android.util.Base64;

import com.gartevo.securestorage.ICTSecureStorage;

import java.util.List;

/**
 * Manages previous stored Credentials during the lifetime of the SDK
 */

class ICTCredentialStoreManager {
    private static final String ICT_TOKEN_REF = "ICT_Token";
    private static final String CREDENTIAL_STORE_ALIAS = "store";
    private static final String CREDENTIAL_STORE_REF = "credentials";

    private Context context;
    private ICTCredentialStore credentialStore;

    private ICTSecureStorage storage;

    private static ICTCredentialStoreManager instance = null;

    static void reset() {
        instance = null;
    }

    ICTCredentialStoreManager(Context ctx) {
        context = ctx;
        storage = ICTSecureStorage.getInstance();

        this.reload();
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it.
     */
    static ICTCredentialStoreManager getInstance(Context context) {
        if (instance == null) {
            instance = new ICTCredentialStoreManager(context);
        }

        return instance;
    }

    void storeCredentials(List<BLECredential> creds) {
        // The list is kept as given, and getCredentials returns that same list, so changing it
        // alters the store without saving it.
        credentialStore.credentials = creds;
        this.storeSecurely(credentialStore.toJSON());
    }

    List<BLECredential> getCredentials() {
        return credentialStore.credentials;
    }

    void storeSalt(String foreignKey, String salt) {
        credentialStore.salts.put(foreignKey, salt);
        this.storeSecurely(credentialStore.toJSON());
    }

    String getSalt(String foreignKey) {
        return credentialStore.salts.get(foreignKey);
    }

    void storeWirelessCredentialBlob(String credentialUuid, String blob) {
        credentialStore.wirelessCredentials.put(credentialUuid, blob);
        this.storeSecurely(credentialStore.toJSON());
    }

    String getWirelessCredentialBlob(String credentialUuid) {
        return credentialStore.wirelessCredentials.get(credentialUuid);
    }

    void storeBlockList(String vendorId, String blockList) {
        credentialStore.blockLists.put(vendorId, blockList);
        this.storeSecurely(credentialStore.toJSON());
    }

    void removeBlockList(String vendorId) {
        credentialStore.blockLists.remove(vendorId);
        this.storeSecurely(credentialStore.toJSON());
    }

    String getBlockList(String vendorId) {
        return credentialStore.blockLists.get(vendorId);
    }

    String getOauthToken() {
        return credentialStore.ICT_Token;
    }

    void setOauthToken(String token) {
        // Saved under its own reference, which logout removes as well.
        credentialStore.ICT_Token = token;
        // Saved as given, but reload passes it to tokenFromJSON, so it must be JSON object text.
        this.storeSecurelyToken(token);
    }

    void storeKey(String reference, byte[] key) {
        // Only a reference and the Base64 form of the key cross this call, and later encryption
        // names the key by that reference.
        storage.storeKey(CREDENTIAL_STORE_ALIAS, reference, Base64.encodeToString(key, Base64.DEFAULT), context);
    }

    void removeKey(String reference) {
        storage.removeKey(CREDENTIAL_STORE_ALIAS, reference);
    }

    byte[] encryptAES(String reference, byte[] data, byte[] iv) {
        String base64EncodedData = Base64.encodeToString(data, Base64.DEFAULT);
        String base64EncodedIV = Base64.encodeToString(iv, Base64.DEFAULT);

        return storage.encryptAES(CREDENTIAL_STORE_ALIAS, reference, base64EncodedData, base64EncodedIV);
    }

    byte[] decryptAES(String reference, byte[] data, byte[] iv) {
        String base64EncodedData = Base64.encodeToString(data, Base64.DEFAULT);
        String base64EncodedIV = Base64.encodeToString(iv, Base64.DEFAULT);

        return storage.decryptAES(CREDENTIAL_STORE_ALIAS, reference, base64EncodedData, base64EncodedIV);
    }

    private void storeSecurely(String json) {
        if (json != null) {
            storage.registerSecret(CREDENTIAL_STORE_ALIAS, CREDENTIAL_STORE_REF, json, context);
        }
    }

    private void storeSecurelyToken(String json) {
        if (json != null) {
            storage.registerSecret(CREDENTIAL_STORE_ALIAS, ICT_TOKEN_REF, json, context);
        }
    }


    void clear() {
        // Changes memory only; the stored data stays, and a reload brings it back.
        this.credentialStore = new ICTCredentialStore();
    }

    void logout() {
        this.clear();
        // Keys saved by storeKey are not removed here; removeKey deletes them one reference at a
        // time.
        storage.removeSecret(CREDENTIAL_STORE_ALIAS, CREDENTIAL_STORE_REF, context);
        storage.removeSecret(CREDENTIAL_STORE_ALIAS, ICT_TOKEN_REF, context);
    }

    void reload() {
        String credentialStoreJSON = storage.loadSecret(CREDENTIAL_STORE_ALIAS, CREDENTIAL_STORE_REF, context);
        String tokenStoreJSON = storage.loadSecret(CREDENTIAL_STORE_ALIAS, ICT_TOKEN_REF, context);

        // An empty string means nothing was stored, and loadSecret is expected not to return null
        // here.
        if (!credentialStoreJSON.isEmpty()) {
            // A new store is built each time because initFromJSON appends credentials to the
            // existing list.
            credentialStore = new ICTCredentialStore();
            credentialStore.initFromJSON(credentialStoreJSON);
        } else {
            credentialStore = new ICTCredentialStore();
        }
        if (!tokenStoreJSON.isEmpty()) {
            // Applied after the store is rebuilt, because the new store starts with no token.
            credentialStore.tokenFromJSON(tokenStoreJSON);
        }
    }
}
