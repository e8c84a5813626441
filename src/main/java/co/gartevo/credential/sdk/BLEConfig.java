/*
 * Persists the SDK's settings in an app-private SharedPreferences file: scan sensitivity, three
 * feature toggles, the selected credential ID and a JSON array of credential IDs. Each setter
 * writes through one shared editor and commits before returning. The sensitivity and toggle
 * getters first read the typed value. If that read throws because the key holds a string, they
 * parse the string form instead, and they return the default when both reads fail. The logged-in
 * user is held as a JSON token in the credential store manager, with a one-time migration from an
 * older preference key.
 */
package co.gartevo.credential.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLEConfig {

    private static String PREFS_NAME = "NativeStorage";

    /**
     * Used when no sensitivity is stored and when both reads in getScanSensitivity fail.
     */
    protected static byte DEFAULT_RANGE = 60;

    private SharedPreferences sharedPref;
    /**
     * Obtained once in the constructor and reused by every setter; commit() writes synchronously,
     * so each setter blocks until its change is on disk.
     */
    private SharedPreferences.Editor editor;
    private ICTCredentialStoreManager storeManager;
    private static String TAG = "BLEConfig";


    BLEConfig(Context context) {
        sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        storeManager = ICTCredentialStoreManager.getInstance(context);
    }

    void setScanSensitivity(byte scanSensitivitySetting) {
        // The absolute value is taken before storing, so -70 is saved as 70. Math.abs widens to
        // int, so -128 becomes 128, and the cast turns it back into -128.
        editor.putInt("BLE_STR", (byte) Math.abs(scanSensitivitySetting));
        editor.commit();
    }

    void setProximityEnabled(boolean proximityEnabledSetting) {
        editor.putBoolean("BLE_PROXIMITY_ENABLED", proximityEnabledSetting);
        editor.commit();
    }

    void setShakeEnabled(boolean shakeEnabledSetting) {
        editor.putBoolean("BLE_SHAKE_ENABLED", shakeEnabledSetting);
        editor.commit();
    }

    void setNFCEnabled(boolean nfcEnabledSetting) {
        editor.putBoolean("HCE_ENABLED", nfcEnabledSetting);
        editor.commit();
    }

    void setCurrentCredentialID(String credentialID) {
        editor.putString("BLE_CREDENTIAL_ID", credentialID);
        editor.commit();
    }

    String getCurrentCredentialID() {
        // Returns an empty string when no credential has been selected yet.
        return sharedPref.getString("BLE_CREDENTIAL_ID","");
    }

    public byte getScanSensitivity() {
        byte toReturn = DEFAULT_RANGE;
        try {
            // getInt throws when the key holds a non-int value, which sends control to the string
            // fallback. The stored int is cut to a byte before abs: a stored 200 becomes
            // (byte)-56, which is returned as 56.
            toReturn = (byte)Math.abs((byte) sharedPref.getInt("BLE_STR", DEFAULT_RANGE));
        }
        catch (Exception e) {
            try {
                // Handles a value saved as a string, such as "60". Concatenating DEFAULT_RANGE
                // with "" gives the default in that same string form.
                toReturn = (byte)Math.abs(Integer.parseInt(sharedPref.getString("BLE_STR", DEFAULT_RANGE + "")));
            }
            catch (Exception e2) {
                Log.e(TAG,"Failed to get scan sensitivity");
            }
        }
        return toReturn;
    }

    public boolean getProximityEnabled() {
        boolean toReturn = true;
        try {
            toReturn = sharedPref.getBoolean("BLE_PROXIMITY_ENABLED", true);
        }
        catch (Exception e) {
            try {
                // Only the exact string "true" counts as enabled. A missing key still gives true
                // through the default, but any other stored string, such as "TRUE" or "1", gives
                // false.
                toReturn = "true".equals(sharedPref.getString("BLE_PROXIMITY_ENABLED", "true"));
            }
            catch (Exception e2) {
                Log.e(TAG,"Failed to retrieve proximity enabled setting");
            }
        }
        return toReturn;
    }

    public boolean getShakeEnabled() {
        boolean toReturn = true;
        try {
            toReturn = sharedPref.getBoolean("BLE_SHAKE_ENABLED", true);
        }
        catch (Exception e) {
            try {
                toReturn = "true".equals(sharedPref.getString("BLE_SHAKE_ENABLED", "true"));
            }
            catch (Exception e2) {
                Log.e(TAG,"Failed to retrieve shake enabled setting");
            }
        }
        return toReturn;
    }

    public boolean getNFCEnabled() {
        boolean toReturn = true;
        try {
            toReturn = sharedPref.getBoolean("HCE_ENABLED", true);
        }
        catch (Exception e) {
            try {
                toReturn = "true".equals(sharedPref.getString("HCE_ENABLED", "true"));
            }
            catch (Exception e2) {
                Log.e(TAG,"Failed to retrieve nfc enabled setting");
            }
        }
        return toReturn;
    }

    public BLEUser getLoggedInUser() {

        // The token is looked up in three places in turn: the store's current value, the store
        // after a reload, and finally the legacy preference. Null is returned when none has a
        // token or when it fails to parse.
        String userToken = storeManager.getOauthToken();

        if (TextUtils.isEmpty(userToken)) {
            storeManager.reload();
            userToken = storeManager.getOauthToken();
        }

        if (TextUtils.isEmpty(userToken)) {
            String legacyOauthToken = sharedPref.getString("ICT_Token", "");
            if (!TextUtils.isEmpty(legacyOauthToken)) {
                // The legacy token is copied into the store and its preference is removed, so the
                // migration runs only once. The token is then read back from the store.
                storeManager.setOauthToken(legacyOauthToken);
                editor.remove("ICT_Token");
                editor.commit();
                userToken = storeManager.getOauthToken();
            }
        }

        if (!TextUtils.isEmpty(userToken)) {
            JSONObject jUserToken;
            try {
                // The token must be a JSON object holding both fields. If either field is missing,
                // getString throws JSONException and the method returns null.
                jUserToken = new JSONObject(userToken);
                String userId = jUserToken.getString("userId");
                String authToken = jUserToken.getString("mobileServiceAuthenticationToken");

                return new BLEUser(userId, authToken);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse the user token");
            }
        }

        return null;
    }

    void setLoggedInUser(BLEUser user) {
        // Writes the same two field names that getLoggedInUser reads back. If put throws, the
        // store keeps its previous token.
        JSONObject jToken = new JSONObject();
        try {
            jToken.put("userId", user.getUserId());
            jToken.put("mobileServiceAuthenticationToken", user.getMobileServiceAuthenticationToken());
            storeManager.setOauthToken(jToken.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to store logged in user");
        }
    }

    void setLoggedInUser(String userId, String authToken) {
        setLoggedInUser(new BLEUser(userId, authToken));
    }

    void setNewCredentials(List<String> credentialIds) {
        // Replaces the whole stored list with the given IDs, in their given order.
        JSONArray jCredIds = new JSONArray();
        for (String credId : credentialIds) {
            jCredIds.put(credId);
        }

        editor.putString("ICT_NEW_CREDENTIALS", jCredIds.toString());
        editor.commit();
    }

    void addNewCredential(String credentialId) {
        // Read, append, write back. Duplicates are not filtered, so adding the same ID twice
        // stores it twice.
        List<String> newCredentialIds = getNewCredentials();
        newCredentialIds.add(credentialId);
        setNewCredentials(newCredentialIds);
    }

    List<String> getNewCredentials() {
        List<String> toReturn = new ArrayList<>();

        JSONArray jCredIds;
        // With no stored list, the empty default string fails to parse as a JSON array. The catch
        // block then returns an empty list and logs an error.
        String newCredentialIdsSetting =  sharedPref.getString("ICT_NEW_CREDENTIALS", "");

        try {
            jCredIds = new JSONArray(newCredentialIdsSetting);

            for(int i = 0; i < jCredIds.length(); i++){
                toReturn.add(jCredIds.getString(i));
            }
            return toReturn;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse new credentials array");

            return toReturn;
        }
    }

    void removeNewCredentials() {
        editor.remove("ICT_NEW_CREDENTIALS");
        editor.commit();
    }
}
