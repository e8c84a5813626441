/*
 * Loads the SIP account saved as a JSON string under SIP_SETTING in the NativeStorage shared
 * preferences. getStoredAccount parses it into the five string fields, and storedAccountExists
 * builds on it, so each check re-reads and re-parses the preference. The service uses the exists
 * check to decide whether to create its controller and then registers the loaded account.
 */
package org.pjsip.pjsua;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class StoredAccount {
    String account;
    String sipIP;
    String port;
    String password;
    String realm;

    StoredAccount(String account, String sipIP, String port, String password, String realm) {
        this.account = account;
        this.sipIP = sipIP;
        this.port = port;
        this.password = password;
        this.realm = realm;
    }

    /**
     * Returns null when the context is null, the key is absent, the JSON does not parse or any of
     * the five keys is missing; parse errors are logged.
     */
    static StoredAccount getStoredAccount(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            // The sentinel default marks an absent key; a stored string equal to it is treated as
            // absent too.
            String settings = preferences.getString("SIP_SETTING", "nativestorage_null");
            if (!settings.equals("nativestorage_null")) {
                try {
                    JSONObject storedAccount = new JSONObject(settings);
                    String account = storedAccount.getString("account");
                    String sipIP = storedAccount.getString("sipIP");
                    String port = storedAccount.getString("port");
                    String password = storedAccount.getString("password");
                    String realm = storedAccount.getString("realm");
                    return new StoredAccount(account, sipIP, port, password, realm);
                } catch (JSONException ex) {
                    Log.e("StoredAccount", ex.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    static boolean storedAccountExists(Context context) {
        StoredAccount storedAccount = getStoredAccount(context);
        // An account counts as present only with a non-empty sipIP; for example, a complete record
        // with sipIP "" parses but reports false.
        return (storedAccount != null) && (storedAccount.sipIP != null) && (!storedAccount.sipIP.equals(""));
    }
}
