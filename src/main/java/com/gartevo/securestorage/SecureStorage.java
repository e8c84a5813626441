/*
 * Connects JavaScript actions to a storage helper singleton and to a biometric prompt activity.
 * execute picks a branch by action name. "initialize" must run first, because it sets
 * mKeyguardManager, mPromptInfoBuilder and secureStorageInstance, which the other branches use
 * without checking for null. Each storage branch reads its arguments on the calling thread, runs
 * the helper call on the Cordova thread pool and answers through its own callbackContext.
 * "authenticate" instead stores its context in mCallbackContext, launches BiometricActivity and
 * holds the callback open. onActivityResult then sends the outcome through sendSuccess or
 * sendError, which post the reply on the UI thread.
 */
package com.gartevo.securestorage;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
import static androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.biometric.BiometricManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureStorage extends CordovaPlugin {
  private static final String TAG = "SecureStorage";
  /**
   * Passed to startActivityForResult and matched in onActivityResult; results arriving with any
   * other request code are ignored.
   */
  private static final int REQUEST_CODE_BIOMETRIC = 1;
  /**
   * Created once in "initialize" with the app label. Every runBiometricActivity call parses new
   * arguments into this same builder.
   */
  private PromptInfo.Builder mPromptInfoBuilder;
  /**
   * Stays null until "isAvailable" or "authenticate" runs; sendSuccess and sendError dereference
   * it.
   */
  private CallbackContext mCallbackContext = null;
  private KeyguardManager mKeyguardManager;
  /**
   * Null until "initialize" runs; every storage branch calls into it from a pool thread.
   */
  private ICTSecureStorage secureStorageInstance;

  @Override
  public void initialize(CordovaInterface  cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
  }

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
    Log.v(TAG, "SecureStorage action: " + action);

    if ("initialize".equals(action)) {
      Log.v(TAG, "Init SecureStorage");
      mKeyguardManager = (KeyguardManager) cordova.getActivity().getSystemService(Context.KEYGUARD_SERVICE);
      // getApplicationLabel returns null if the package lookup fails, so the builder can receive a
      // null label.
      mPromptInfoBuilder = new PromptInfo.Builder(getApplicationLabel(cordova.getActivity()));
      secureStorageInstance = ICTSecureStorage.getInstance();
      callbackContext.success();
      return true;
    } else if ("isDeviceSecure".equals(action)) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          // The integer from checkDeviceSecurity is passed straight to JavaScript without being
          // mapped.
          int res = secureStorageInstance.checkDeviceSecurity(mKeyguardManager);
          Log.e("isDeviceSecure result", " "+res);
          callbackContext.success(res);
        }
      });
      return true;
    } else if ("secureDevice".equals(action)) { 
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          secureStorageInstance.secureDevice(cordova.getActivity());
          callbackContext.success();
        }
      });
      return true;
    } else if ("isAvailable".equals(action)) {
      // The biometric result paths (sendSuccess, sendError) reply through this field, which only
      // these two actions set, so other calls made while a prompt is open leave its callback alone.
      mCallbackContext = callbackContext;
      executeIsAvailable();
      return true;
    } else if ("authenticate".equals(action)) {
      mCallbackContext = callbackContext;
      executeAuthenticate(args);
      return true;
    } else if ("removeAll".equals(action)) {
      try {
        // getString throws JSONException when index 0 is missing. The catch below reports that
        // through callbackContext.error, and no pool task is queued.
        final String alias = args.getString(0);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            if (secureStorageInstance.removeAll(alias, cordova.getActivity())) {
              callbackContext.success();
            } else {
              callbackContext.error("Failed to remove all secrets and key.");
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
        callbackContext.error("Failed due to JSONException: " + e.getMessage());
      }
      return true;
    } else if ("setItem".equals(action) || "setFile".equals(action)) {
      try {
        final String alias = args.getString(0);                
        final String key = args.getString(1);
        // optString returns an empty string when index 2 is missing, so a two-argument setItem
        // registers "" instead of failing.
        final String value = args.optString(2);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            if (secureStorageInstance.registerSecret(alias, key, value, cordova.getActivity())) {
              callbackContext.success();
            } else {
              callbackContext.error("Failed to register secret");
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
        callbackContext.error("Failed due to JSONException: " + e.getMessage());
      }
      return true;
    } else if ("getItem".equals(action) || "getFile".equals(action)) {
      try {
        final String alias = args.getString(0);
        final String key = args.getString(1);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            String decryptedText = secureStorageInstance.loadSecret(alias, key, cordova.getActivity());
            // An empty string from loadSecret is treated as failure, so a secret whose plaintext
            // is empty also comes back as this error.
            if (!decryptedText.isEmpty()) {
              callbackContext.success(decryptedText);
            } else {
              callbackContext.error("Secret not found or decryption failed");
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
        callbackContext.error("Failed due to JSONException: " + e.getMessage());
      }
      return true;
    } else if ("removeItem".equals(action) || "removeFile".equals(action)) {
      try {
        final String alias = args.getString(0);
        final String key = args.getString(1);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            if (secureStorageInstance.removeSecret(alias, key, cordova.getActivity())) {
              callbackContext.success();
            } else {
              callbackContext.error("Failed to remove secret");
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
        callbackContext.error("Failed due to JSONException: " + e.getMessage());
      }
      return true;
    } else if ("storeKey".equals(action)) {
      try {
        final String alias = args.getString(0);
        final String key = args.getString(1);
        final String data = args.getString(2);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            if (secureStorageInstance.storeKey(alias, key, data, cordova.getActivity())) {
              callbackContext.success();
            } else {
              callbackContext.error("Failed to store key data");
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
        callbackContext.error("Failed due to JSONException: " + e.getMessage());
      }
      return true;
    } else if ("removeKey".equals(action)) {
      try {
        final String alias = args.getString(0);
        final String key = args.getString(1);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            if (secureStorageInstance.removeKey(alias, key)) {
              callbackContext.success();
            } else {
              callbackContext.error("Failed to remove key");
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
        callbackContext.error("Failed due to JSONException: " + e.getMessage());
      }
      return true;
    } else if ("encryptAES".equals(action)) {
      try {
        final String alias = args.getString(0);
        final String key = args.getString(1);
        final String data = args.getString(2);
        final String type = args.getString(3);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            // A null return signals failure. A non-null byte array goes through success(byte[]),
            // which Cordova delivers to JavaScript as binary data.
            byte[] encryptedData = secureStorageInstance.encryptAES(alias, key, data, type);
            if (encryptedData != null) {
              callbackContext.success(encryptedData);
            } else {
              callbackContext.error("Encryption failed");
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
        callbackContext.error("Failed due to JSONException: " + e.getMessage());
      }
      return true;
    } else if ("decryptAES".equals(action)) {
      try {
        final String alias = args.getString(0);
        final String key = args.getString(1);
        final String data = args.getString(2);
        final String type = args.getString(3);
        
        cordova.getThreadPool().execute(new Runnable() {
          public void run() {
            byte[] decryptedData = secureStorageInstance.decryptAES(alias, key, data, type);
            if (decryptedData != null) {
              callbackContext.success(decryptedData);
            } else {
              callbackContext.error("Decryption failed");
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
        callbackContext.error("Failed due to JSONException: " + e.getMessage());
      }
      return true;
    }
    return false;
  }

  private void executeIsAvailable() {
    // Errors from canAuthenticate are reported first. Otherwise the label depends on the API
    // level: for example, a device on API 27 with an enrolled finger gets "finger", and one on API
    // 28 or later gets "biometric".
    PluginError error = canAuthenticate();
    if (error != null) {
      sendError(error);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        sendSuccess("biometric");
      } else {
        sendSuccess("finger");
      }
    }
  }

  private void executeRegisterBiometricSecret(JSONArray args) {
    if (args == null) {
      sendError(PluginError.BIOMETRIC_ARGS_PARSING_FAILED);
      return;
    }
    runBiometricActivity(args, BiometricActivityType.REGISTER_SECRET);
  }

  private void executeLoadBiometricSecret(JSONArray args) {
    runBiometricActivity(args, BiometricActivityType.LOAD_SECRET);
  }

  private void executeRemoveBiometricSecret(JSONArray args) {
    runBiometricActivity(args, BiometricActivityType.REMOVE_SECRET);
  }

  private void executeAuthenticate(JSONArray args) {
    runBiometricActivity(args, BiometricActivityType.JUST_AUTHENTICATE);
  }

  /**
   * The availability check runs before anything else, so an error is sent without building a
   * prompt. The activity itself is launched on the UI thread.
   */
  private void runBiometricActivity(JSONArray args, BiometricActivityType activityType) {
    PluginError error = canAuthenticate();
    if (error != null) {
      sendError(error);
      return;
    }

    this.cordova.getActivity().runOnUiThread(() -> {
      // parseArgs changes the shared builder, so the settings from the previous prompt are
      // overwritten before build is called.
      mPromptInfoBuilder.parseArgs(args, activityType);
      Intent intent = new Intent(this.cordova.getActivity().getApplicationContext(), BiometricActivity.class);
      intent.putExtras(mPromptInfoBuilder.build().getBundle());
      // Passing this plugin as the command makes Cordova route the result to this class's
      // onActivityResult.
      this.cordova.startActivityForResult(this, intent, REQUEST_CODE_BIOMETRIC);
    });

    // A NO_RESULT reply with keepCallback set goes out at once. It keeps the JavaScript callback
    // registered until the activity result arrives.
    PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
    pluginResult.setKeepCallback(true);
    mCallbackContext.sendPluginResult(pluginResult);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_CODE_BIOMETRIC:
        // Any result code other than RESULT_OK, including a cancel, takes the error path.
        if (resultCode != Activity.RESULT_OK) {
          sendError(data);
        } else {
          sendSuccess(data);
        }
        break;
    }
  }

  private void sendSuccess(Intent data) {
    if (data != null && data.getExtras() != null) {
      // The "secret" extra is forwarded as it is. Only an intent that is null or has no extras
      // produces the fixed "biometric_success" string.
      String secret = data.getExtras().getString("secret");
      sendSuccess(secret);
    } else {
      sendSuccess("biometric_success");
    }
  }

  private void sendError(Intent data) {
    // A result intent supplies the code and message from its extras. A null intent is reported as
    // BIOMETRIC_DISMISSED.
    if (data != null) {
      Bundle bundle = data.getExtras();
      sendError(bundle.getInt("code"), bundle.getString("message"));
    } else {
      sendError(PluginError.BIOMETRIC_DISMISSED);
    }
  }

  private PluginError canAuthenticate() {
    // Asks whether strong biometric, weak biometric or device credential authentication can be
    // used, all in one combined query.
    int bioStatus = BiometricManager.from(cordova.getContext())
        .canAuthenticate(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL);

    switch (bioStatus) {
      case BIOMETRIC_SUCCESS:
        Log.d(TAG, "App can authenticate using biometrics.");
        return null;
      // There is no return here, so a temporarily unavailable sensor logs both messages and is
      // reported the same way as missing hardware: BIOMETRIC_HARDWARE_NOT_SUPPORTED.
      case BIOMETRIC_ERROR_HW_UNAVAILABLE:
        Log.d(TAG, "Biometric features are currently unavailable.");
        // fall through
      case BIOMETRIC_ERROR_NO_HARDWARE:
        Log.d(TAG, "No biometric features available on this device.");
        return PluginError.BIOMETRIC_HARDWARE_NOT_SUPPORTED;
      case BIOMETRIC_ERROR_NONE_ENROLLED:
        Log.d(TAG, "Need register at least one finger print");
        return PluginError.BIOMETRIC_NOT_ENROLLED;
      // Any other status returns null, so callers go ahead as if authentication were available.
      default:
        return null;
    }
  }

  /**
   * Sends {code, message} as an ERROR result with keepCallback set, so the JavaScript callback
   * stays registered after the error. If building the JSON fails, the error is only logged and no
   * reply is sent.
   */
  private void sendError(int errorCode, String errorMessage) {
    JSONObject resultObj = new JSONObject();
    try {
      resultObj.put("code", errorCode);
      resultObj.put("message", errorMessage);
      PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, resultObj);
      pluginResult.setKeepCallback(true);
      this.cordova.getActivity().runOnUiThread(() -> mCallbackContext.sendPluginResult(pluginResult));
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  private void sendError(PluginError error) {
    sendError(error.getValue(), error.getMessage());
  }

  private void sendSuccess(String value) {
    // success(value) ends the callback, unlike the error path, which keeps it open.
    this.cordova.getActivity().runOnUiThread(() -> mCallbackContext.success(value));
  }

  /**
   * Reads the label from this app's own package information; it returns null only when the package
   * cannot be found.
   */
  private String getApplicationLabel(Context context) {
    try {
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
      return packageManager.getApplicationLabel(applicationInfo).toString();
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
