/*
 * Bridges JavaScript calls from a Cordova webview to the shared credential SDK instance.
 * initialize sets up the SDK with this plugin as its callback, then arms a one-shot delayed check
 * that fires a JavaScript 'pause' event when the app is not in front. execute maps each action
 * name to one SDK call and replies through the CallbackContext. Config and credential lists are
 * turned into JSON objects before they are sent. Permission requests and their results pass
 * between Cordova's PermissionHelper and the SDK.
 */
package co.gartevo.credential.cordova;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.gartevo.credential.sdk.BLEConfig;
import co.gartevo.credential.sdk.BLECredential;
import co.gartevo.credential.sdk.ICTMobileSDK;
import co.gartevo.credential.sdk.ICTMobileSDKCallback;
import co.gartevo.credential.sdk.RefreshCredentialsCallback;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPlugin extends CordovaPlugin implements ICTMobileSDKCallback {

    private static final String TAG = "ICT BLE";

    /**
     * Bound to the main looper, so pauseTimer runs on the UI thread. onDestroy removes any pending
     * post from this handler.
     */
    private final Handler pauseHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs once, 60 s after initialize, unless the plugin is destroyed first. It fires the
     * JavaScript 'pause' document event only when isForeGround says the app is not in front.
     */
    private final Runnable pauseTimer =  new Runnable() {
        @Override
        public void run() {
            // isForeGround reads the running process list at the moment the timer fires, not at
            // the moment it was armed.
            if( !isForeGround() ) {
                Log.d(TAG,"Pausing webview");
                webView.sendJavascript("cordova.fireDocumentEvent('pause', null, true);");
            }
        }
    };

    /**
     * The hosting activity, set in initialize. getCurrentInfo uses it to reach the
     * ActivityManager, so the timer must not fire before initialize.
     */
    private Context context;
    private ICTMobileSDK mobileSDK;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Stored before the timer is started, because the timer's foreground check depends on it.
        context = cordova.getActivity();
        mobileSDK = ICTMobileSDK.getInstance();
        // Passing this plugin as the SDK callback lets the SDK call back into it, including the
        // permission methods below.
        mobileSDK.init(cordova.getActivity(), this);
        Log.e(TAG, "BLE: Main Cordova Init");
        // Armed once per initialize, after the SDK is ready.
        startPauseTimer();
    }

    //**Parse requests from the Cordova Plugin Interface - all actions go through here**
    //action = name of the method to execute
    //args = arguments passed from Cordova Plugin Interface
    //Cordova callback to respond
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Each case returns true once it has handled its action. For most actions the reply is
        // sent as soon as the SDK call returns.
        Log.i(TAG,"BLE: " + action);
        switch (action) {
            case "startScan":
                Log.e(TAG, "BLE: GO");
                mobileSDK.startScan();
                // Success only means the SDK call returned without throwing; it does not wait for
                // any scan result.
                callbackContext.success();
                return true;
            case "stopScan":
                mobileSDK.stopScan();
                callbackContext.success();
                return true;
            case "getConfig":
                BLEConfig config = mobileSDK.getConfig();
                // configToJson builds a fresh object each time it is called, so the logged object
                // is separate from the one that is sent.
                PluginResult configResult = new PluginResult(PluginResult.Status.OK, configToJson(config));
                Log.d(TAG, "Sending config = " + configToJson(config));
                callbackContext.sendPluginResult(configResult);
                return true;
            case "logout":
                mobileSDK.logout();
                callbackContext.success();
                return true;
            case "getCredentials":
                List<BLECredential> credentials = mobileSDK.getCredentials();
                // May be null; packageCredentials then reports an empty currentCredentialID.
                BLECredential currentCredential = mobileSDK.getCurrentCredential();

                JSONObject credentialJson = packageCredentials(credentials, currentCredential);
                PluginResult credentialResult = new PluginResult(PluginResult.Status.OK, credentialJson);
                Log.d(TAG, "Sending credentials in  = " + credentialJson);

                callbackContext.sendPluginResult(credentialResult);
                return true;
            case "refreshCredentials":
                // Unlike the other actions, the reply is sent later, from whichever SDK callback
                // fires, using the captured callbackContext.
                mobileSDK.retrieveCredentialsFromService(new RefreshCredentialsCallback() {
                    @Override
                    public void onCredentialsLoaded(List<BLECredential> credentials, BLECredential currentCredential) {
                        JSONObject credentialJson = packageCredentials(credentials, currentCredential);
                        PluginResult credentialResult = new PluginResult(PluginResult.Status.OK, credentialJson);
                        Log.d(TAG, "Sending credentials = " + credentialJson);

                        callbackContext.sendPluginResult(credentialResult);
                    }

                    @Override
                    public void onCredentialLoadFailed() {
                        Log.e(TAG, "Failed to refresh credentials from the server");
                        callbackContext.error("Failed to refresh credentials");
                    }
                });
                // Returning true here tells Cordova the action is handled, even though no result
                // has been sent yet.
                return true;
            case "setCurrentCredential":
                // A missing or wrong-typed first argument raises JSONException, which propagates
                // out of execute.
                mobileSDK.setCurrentCredential(args.getString(0));
                callbackContext.success();
                return true;
            case "setScanSensitivity":
                // The int is narrowed to its low 8 bits, so 300 becomes 44 and -1 stays -1.
                mobileSDK.setScanSensitivity((byte) args.getInt(0));
                callbackContext.success();
                return true;
            case "setProximityEnabled":
                mobileSDK.setProximityEnabled(args.getBoolean(0));
                callbackContext.success();
                return true;
            case "setNFCEnabled":
                mobileSDK.setNFCEnabled(args.getBoolean(0));
                callbackContext.success();
                return true;
            case "setShakeEnabled":
                mobileSDK.setShakeEnabled(args.getBoolean(0));
                callbackContext.success();
                return true;
            default:
                // Returning false lets Cordova report the action as invalid; no callback is sent
                // from here.
                Log.v("Error", "action was not valid: " + action);
                return false;
        }
    }

    @Override
    public void requestPermissions(int requestCode, String[] permissions) {
        // PermissionHelper sends the outcome back to this plugin's onRequestPermissionResult.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public boolean hasPermission(String permission) {
        return PermissionHelper.hasPermission(this, permission);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant result goes to the SDK unchanged, so the SDK decides what to do with each
        // requestCode.
        mobileSDK.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Produces {"currentCredentialID": id or "", "credentials": [ {id, card, facility, status,
     * profileName, companyName}, ... ]}, one entry per credential, in list order. Because
     * org.json's put with a null value removes the key, any null credential field is missing from
     * its entry.
     */
    private JSONObject packageCredentials( List<BLECredential> credentials, BLECredential currentCredential) {
        JSONObject result = new JSONObject();
        JSONObject credential;
        JSONArray credentialsArray;

        try {
            String credentialID = "";
            if( currentCredential != null ) {
                credentialID = currentCredential.credentialID;
            }
            // Written even when there is no current credential, so JavaScript always finds the
            // key.
            result.put("currentCredentialID", credentialID);

            credentialsArray = new JSONArray();
            for( BLECredential c : credentials ) {
                credential = new JSONObject();
                credential.put("id", c.credentialID);
                credential.put("card", c.card);
                credential.put("facility", c.facility);
                credential.put("status", c.status);
                credential.put("profileName", c.profileName);
                credential.put("companyName", c.companyName);
                credentialsArray.put(credential);
            }
            result.put("credentials", credentialsArray);
        } catch (JSONException ex ) {
            // If a put fails, the partly built object is still returned, so callers get whatever
            // keys were written before the failure.
            Log.e(TAG, "Error packaging credentials", ex);
        }
        return result;
    }

    /**
     * Maps the four config getters to the keys scanSensitivity, proximityEnabled, shakeEnabled and
     * nfcEnabled.
     */
    private JSONObject configToJson( BLEConfig config ) {
        JSONObject result = new JSONObject();
        try {
            result.put("scanSensitivity", config.getScanSensitivity());
            result.put("proximityEnabled", config.getProximityEnabled());
            result.put("shakeEnabled", config.getShakeEnabled());
            result.put("nfcEnabled", config.getNFCEnabled());
        } catch ( JSONException e ) {
            Log.e("PjsuaPlugin", "Failed to generate response", e);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG,"BLE: Main onDestroy");
        // The SDK is cleaned up before the Cordova teardown, and a pending pause timer is dropped.
        pauseHandler.removeCallbacks(pauseTimer);
        mobileSDK.cleanup();
        super.onDestroy();
    }

    /**
     * After 60 seconds, sends a "pause" event to the webview if the app
     * is not in the foreground.
     */
    private void startPauseTimer() {
        pauseHandler.postDelayed(pauseTimer, 60000 );
    }

    /**
     * Foreground only when a process is found, its name is "com.gartevo.ProtegeMobile" and its
     * importance is IMPORTANCE_FOREGROUND. A foreground process with any other name counts as
     * background.
     */
    private boolean isForeGround() {
        // Starts true, but the check below sets it to false whenever the process is missing, has
        // another name or is not at foreground importance.
        boolean foreground = true;

        ActivityManager.RunningAppProcessInfo process = getCurrentInfo();
        if( process != null ) {
            Log.d(TAG, "Process name: " + process.processName + " Importance: " + process.importance );
        }

        // The process must pass all three tests. For example, a foreground process with a
        // different name still gives false, and so the pause event fires.
        if( process == null || !process.processName.equals("com.gartevo.ProtegeMobile") || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            foreground = false;
        }
        return foreground;
    }

    /**
     * @return RunningAppProcessInfo of the foreground process, or null if none is found.
     */
    private ActivityManager.RunningAppProcessInfo getCurrentInfo() {
        Field field = null;
        ActivityManager.RunningAppProcessInfo foregroundAppProcessInfo = null;
        try {
            // Looks up a field that the public API does not expose. If the lookup fails, field
            // stays null and the loop below matches by process name instead.
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        }
        catch (Exception ignored) {
        }

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses may return null; in that case no process is matched and null is
        // returned.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes) {
                // Only processes at foreground importance with no recorded importance reason are
                // looked at. The first one that passes the next test is returned.
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && runningAppProcessInfo.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {

                    Integer foregroundStatusCode = null;
                    if (field != null) {
                        try {
                            // If reading the field throws, foregroundStatusCode stays null and
                            // this process is skipped. There is no fallback to the name check in
                            // that case.
                            foregroundStatusCode = field.getInt(runningAppProcessInfo);
                        }
                        catch (Exception ex) {
                        }
                        if (foregroundStatusCode != null){
                            // processState 2: the process hosts the top activity
                            if (foregroundStatusCode == 2) {
                                return runningAppProcessInfo;
                            }
                        }
                    }
                    else if (runningAppProcessInfo.processName.equals("com.gartevo.ProtegeMobile")) {
                        // Name match is used only when the processState field could not be found.
                        return runningAppProcessInfo;
                    }
                }
            }
        }
        // Still null here, because a match always returns from inside the loop.
        return foregroundAppProcessInfo;
    }
}
