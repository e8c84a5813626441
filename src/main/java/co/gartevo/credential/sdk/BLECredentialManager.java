/*
 * Keeps the user's credential list and the selected credential as a process-wide singleton. It
 * fetches the list asynchronously through the service adapter and caches it in the credential
 * store manager. While a request is in flight, further load calls are queued in listeners, and the
 * single request answers all of them on success or failure. processCredentials chooses the current
 * credential: the saved ID if it is in the list, otherwise the first entry. It also records each
 * "New" credential in BLEConfig. Key and salt calls pass through buildRef, which prefixes only the
 * site vendor reference with the current credential ID.
 */
package co.gartevo.credential.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages credentials for the user
 */
class BLECredentialManager {

    private static BLECredentialManager sInstance = null;
    private static String TAG = "BLECredentialManager";
    private BLEConfig bleConfig;
    private List<BLECredential> credentials;
    private BLECredential currentCredential;
    private String currentCredentialId;
    private AzureServiceAdapter adapter;
    private ICTCredentialStoreManager storeManager;
    private List<RefreshCredentialsCallback> listeners =  new ArrayList<>();
    /**
     * Set while a default-vendor request is in flight and cleared in both of its callbacks, so
     * loadVendorKey starts at most one request at a time.
     */
    private boolean loadingVendorKey;

    BLECredentialManager(Context applicationContext, AzureServiceAdapter adapter, BLEConfig config) {
        this.credentials = new ArrayList<>();
        this.currentCredentialId = "";
        this.adapter = adapter;
        this.bleConfig = config;
        this.storeManager = ICTCredentialStoreManager.getInstance(applicationContext);

        // Default the current credential ID
        this.currentCredentialId = this.bleConfig.getCurrentCredentialID();

        // Only the current credential is filled from the stored list here. The credentials field
        // stays empty, so the first refreshCredentials call goes to the network.
        this.processCredentials(this.getCredentials());
    }

    /**
     * The arguments are used only when the instance is first created. Later calls return the
     * existing instance and ignore them until reset() is called.
     */
    public static BLECredentialManager getInstance(Context applicationContext, AzureServiceAdapter adapter, BLEConfig config) {
        if (sInstance == null) {
            sInstance = new BLECredentialManager(applicationContext, adapter, config);
        }
        return sInstance;
    }

    public static void reset() {
        sInstance = null;
        // The store manager's singleton is also dropped, so the next getInstance builds both
        // again.
        ICTCredentialStoreManager.reset();
    }

    void loadCredentials(int retryCount, RefreshCredentialsCallback listener) {
        // new Handler() binds to the calling thread's Looper, so this overload must be called on a
        // thread that has one. Retries are posted back onto that thread.
        Handler handler = new Handler();

        loadCredentials(new RefreshCredentialsCallback() {
            @Override
            public void onCredentialsLoaded(List<BLECredential> credentials, BLECredential currentCredential) {
                listener.onCredentialsLoaded(credentials, currentCredential);
            }

            @Override
            public void onCredentialLoadFailed() {
                // Each failure schedules another attempt one second later with the count lowered
                // by one. With retryCount 2 there are up to three requests, and the listener's
                // failure method runs only once, after the last one fails.
                if (retryCount > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadCredentials(retryCount - 1, listener);
                        }
                    }, 1000);
                } else {
                    listener.onCredentialLoadFailed();
                }
            }
        });
    }

    /**
     * Loads credentials from Azure and stores them
     */
    void loadCredentials(final RefreshCredentialsCallback callback) {
        synchronized (listeners) {
            // When a request is already pending, the callback is only queued. The callback that
            // starts the request is itself placed in the list, so the outcome handlers reach it
            // along with any later ones.
            if (listeners.size() > 0) {
                listeners.add(callback);
                return;
            } else {
                listeners.add(callback);
            }
        }
        ListenableFuture<JsonElement> loadCredentialsFuture = this.adapter.loadCredentials();

        Futures.addCallback(loadCredentialsFuture, new FutureCallback<JsonElement>() {

            @Override
            public void onFailure(Throwable t) {
                synchronized (listeners) {
                    for (RefreshCredentialsCallback listener : listeners) {
                        listener.onCredentialLoadFailed();
                    }

                    // Clearing the list under the same lock means the next loadCredentials call
                    // starts a fresh request.
                    listeners.clear();
                }
                Log.e(TAG, t + "BLE: GET CREDENTIALS FAIL");
            }

            @Override
            public void onSuccess(JsonElement result) {
                Log.d(TAG, "BLE: GET CREDENTIALS SUCCESS");

                List<BLECredential> creds = new ArrayList<>();

                // A malformed answer fails like a failed request, so the queued listeners are told
                // and cleared.
                try {
                    JsonArray resultArray = result.getAsJsonArray();

                    // One bad element discards the whole response, and both the in-memory list and
                    // the store keep their previous contents.
                    for (JsonElement credentialObj : resultArray) {
                        BLECredential credential = BLECredential.fromJson(credentialObj.getAsJsonObject());
                        creds.add(credential);
                    }
                } catch (RuntimeException e) {
                    onFailure(e);
                    return;
                }

                // Set the credentials
                credentials = creds;

                // This runs before the listeners are called, so they receive the newly chosen
                // current credential.
                processCredentials(creds);

                // Store the credentials
                storeManager.storeCredentials(credentials);

                synchronized (listeners) {
                    for (RefreshCredentialsCallback listener : listeners) {
                        listener.onCredentialsLoaded(credentials, currentCredential);
                    }

                    listeners.clear();
                }
            }
        });
    }

    /**
     * Refreshes the credentials for the user
     */
    void refreshCredentials(RefreshCredentialsCallback callback) {
        // The cached list is returned without a network call. Only an empty list triggers a load,
        // so a user with no credentials causes a request on every call.
        if (!credentials.isEmpty()) {
            callback.onCredentialsLoaded(credentials, currentCredential);
        } else {
            loadCredentials(callback);
        }
    }

    /**
     * Retrieve the credentials for the user
     *
     * @return the credentials for the user
     */
    List<BLECredential> getCredentials() {
        // Reads from the store, not the in-memory list, so it reflects the last stored result.
        return this.storeManager.getCredentials();
    }

    /**
     * Get the currently selected credential
     *
     * @return The selected credential
     */
    BLECredential getCurrentCredential() {
        return currentCredential;
    }

    /**
     * Update the current cloud user
     *
     * @param userId                     The user ID
     * @param mobileAuthenticationToken  The authentication token
     */
    boolean updateUser(String userId, String mobileAuthenticationToken) {
        // userSame is true only when the client has a current user with exactly this ID and token.
        // setUser is called in every case. When the user differs, key 1 is fetched and then the
        // default vendor key. The return value tells the caller whether the user was already in
        // place.
        boolean userSame = false;

        if (adapter.getClient() != null && adapter.getClient().getCurrentUser() != null) {
            userSame = userId.equals(adapter.getClient().getCurrentUser().getUserId())
                    && mobileAuthenticationToken.equals(adapter.getClient().getCurrentUser().getAuthenticationToken());
        }

        adapter.setUser(userId, mobileAuthenticationToken);

        if (!userSame) {
            requestKeyForKeyNumber(1, new KeyRequestCallback() {
                @Override
                public void onSuccess(String key) {
                    Log.e(TAG, "onSuccess to get key");

                    loadVendorKey();
                }

                @Override
                public void onFailure(String errorMessage) {
                    Log.e(TAG, "Failed to get key: " + errorMessage);
                }
            });
        }

        return userSame;
    }

    public void requestKeyForKeyNumber(int keyNumber, final KeyRequestCallback callback) {

        ListenableFuture<String> result = this.adapter.getUserKey(keyNumber);
        Log.d("requestKey result", String.valueOf(result));

        Futures.addCallback(result, new FutureCallback<String>() {
            @Override
            public void onSuccess(String key) {
                Log.d("requestKeyForKeyNumber", "Key received");
                // A null key calls neither method of the callback. Whatever keyNumber was asked
                // for, the decoded key is stored under the TSEC reference.
                if (key != null) {
                    byte[] bKey = ICTHelper.hexStringToByteArray(key);
                    storeManager.storeKey(ICTBLEConstants.ICTKeyReferenceTSEC, bKey);
                    callback.onSuccess(key);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("requestKeyForKeyNumber", "Failed to get key: " + e.getMessage());
                // The adapter's token is refreshed before the failure is reported, so a later call
                // can try again with a new token.
                adapter.refreshToken();
                callback.onFailure("Failed to get key: " + e.getMessage());
            }

        });
    }

    public void loadVendorKey() {

        // Don't load another key if there's already a load in process
        if (!this.loadingVendorKey) {
            this.loadingVendorKey = true;

            // Get the Default Vendor key
            ListenableFuture<JsonElement> vendorResult = this.adapter.getDefaultVendor();

            Futures.addCallback(vendorResult, new FutureCallback<JsonElement>() {
                @Override
                public void onFailure(Throwable t) {
                    loadingVendorKey = false;
                    Log.e(TAG, "BLE: GET DEFAULT VENDOR FAIL", t);
                }

                @Override
                public void onSuccess(JsonElement result) {
                    loadingVendorKey = false;
                    Log.d(TAG, "BLE: GET DEFAULT VENDOR SUCCESS");
                    if (result.isJsonArray()) {
                        JsonArray jsonArray = result.getAsJsonArray();

                        try {
                            // Get default vendor key
                            String salt = jsonArray.get(0).getAsString();
                            String defaultVendor = jsonArray.get(1).getAsString();
                            byte[] bDefaultVendor = ICTHelper.hexStringToByteArray(defaultVendor);
                            storeManager.storeKey(ICTBLEConstants.ICTKeyReferenceDefaultVendor, bDefaultVendor);
                            storeManager.storeSalt(ICTBLEConstants.ICTKeyReferenceDefaultVendor, salt);

                        } catch (IndexOutOfBoundsException e) {
                            Log.e(TAG, "Array does not contain at least 2 elements");
                        }

                    } else {
                        Log.e(TAG, "Response is not a JSON array");
                    }
                }
            });
        }
    }

    public byte[] performEncryptData(String refName, byte[] data, byte[] aes_iv){
        // The reference goes through buildRef, so the site vendor key used depends on which
        // credential is current when this is called.
        return storeManager.encryptAES(buildRef(refName), data, aes_iv);
    }

    public byte[] performDecryptData(String refName, byte[] data, byte[] aes_iv){
        return storeManager.decryptAES(buildRef(refName), data, aes_iv);
    }

    public void storeKey(String refName, byte[] keyData) {
        storeManager.storeKey(buildRef(refName), keyData);
    }

    public void storeSalt(String refName, String saltValue) {
        storeManager.storeSalt(buildRef(refName), saltValue);
    }

    public String getSalt(String refName) {
        // The TSEC salt is never stored. It is the current credential's uniqueData text, so
        // currentCredential must be non-null here.
        if (ICTBLEConstants.ICTKeyReferenceTSEC.equals(refName)) {
            Log.d("get Salt unique",currentCredential.uniqueIdentifierString);
            return currentCredential.uniqueIdentifierString;
        }
        return storeManager.getSalt(buildRef(refName));
    }

    void setCurrentCredentialId(String currentCredentialId) {
        // The ID is set even if nothing in the stored list matches, in which case
        // currentCredential keeps its old value. The new ID is not saved to BLEConfig.
        this.currentCredentialId = currentCredentialId;

        List<BLECredential> credentials = this.getCredentials();
        if (credentials != null) {
            for (BLECredential credential : credentials) {
                if (credential.credentialID.equals(currentCredentialId)) {
                    currentCredential = credential;
                    break;
                }
            }
        }
    }

    /**
     * Checks if there is a user logged in
     *
     * @return True if the user is logged in, False otherwise
     */
    boolean isLoggedIn() {
        return this.adapter.isLoggedIn();
    }

    /**
     * Clears the manager
     */
    void clear() {
        // currentCredentialId is left unchanged, so methods keyed by the ID keep using it after
        // clear.
        this.credentials = new ArrayList<>();
        this.currentCredential = null;
    }

    /**
     * Logout the user
     */
    void logout() {
        clear();
        storeManager.logout();
        storeManager.removeKey(ICTBLEConstants.ICTKeyReferenceTSEC);
        storeManager.removeKey(ICTBLEConstants.ICTKeyReferenceDefaultVendor);
        // The site vendor key is removed only for the current credential ID. Keys saved under
        // other credential IDs stay in the store.
        storeManager.removeKey(buildRef(ICTBLEConstants.ICTKeyReferenceSiteVendor));
    }

    boolean currentCredentialIsValid() {
        return currentCredential != null && !currentCredential.isBlocked();
    }

    public void storeWirelessCredential(String targetId) {
        // Blobs, like block lists, are keyed by the current credential ID, so switching
        // credentials switches which stored entry these methods use.
        storeManager.storeWirelessCredentialBlob(currentCredentialId, targetId);
    }

    public String getWirelessCredential() {
        return storeManager.getWirelessCredentialBlob(currentCredentialId);
    }

    /**
     * Stores the block list for the current credential
     *
     * @param accessGroup  The block list to store
     */
    void storeBlockList(String accessGroup) {
        storeManager.storeBlockList(currentCredentialId, accessGroup);
    }

    /**
     * Get the stored block list for the current credential
     *
     * @return The block list
     */
    String getBlockList() {
        return storeManager.getBlockList(currentCredentialId);
    }

    void removeBlockList() {
        storeManager.removeBlockList(currentCredentialId);
    }

    private void processCredentials(List<BLECredential> newCredentials) {
        BLECredential curCred = null;
        // Worked cases, with a saved ID of "b": the list [a, b] selects b. A saved ID of "x" with
        // [a, b] selects a and saves "a". An empty list gives null and saves "". Every "New"
        // credential is appended to BLEConfig again on each call.
        boolean needsDefaultId = true;

        for(BLECredential credential : newCredentials) {
            if (this.currentCredentialId.equals(credential.credentialID)) {
                curCred = credential;
                needsDefaultId = false;
            }

            if (BLECredential.NEW_STATUS.equals(credential.status)) {
                bleConfig.addNewCredential(credential.credentialID);
            }
        }

        if (newCredentials.size() > 0 && curCred == null) {
            needsDefaultId = false;
            curCred = newCredentials.get(0);
        }

        this.currentCredential = curCred;
        // needsDefaultId stays true only when the list is empty, and only then is curCred null, so
        // the dereference in the other branch always has a credential.
        this.currentCredentialId = needsDefaultId ? "" : curCred.credentialID;

        bleConfig.setCurrentCredentialID(this.currentCredentialId);
    }

    private String buildRef(String refName) {
        // Example: with current ID "c1", the site vendor reference becomes "c1" followed by that
        // reference name. Every other name passes through unchanged.
        return ICTBLEConstants.ICTKeyReferenceSiteVendor.equals(refName) ? currentCredentialId + refName : refName;
    }
}
