/*
 * Public entry point of the SDK. It is a process-wide singleton that, once init has run, ties
 * BLEConfig settings, BLECredentialManager credentials and AzureServiceAdapter sign-up to a
 * background BLEService. Login and most setters save a value in BLEConfig and then call startScan.
 * startScan starts the service with an intent carrying the current settings, binds to it, and asks
 * the host app through ICTMobileSDKCallback for missing Bluetooth or location permissions. The
 * permission result returns through onRequestPermissionResult, which starts the service again so
 * the intent reflects the new permission state. init must run before the instance methods that
 * read config, context or the credential manager.
 */
package co.gartevo.credential.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class ICTMobileSDK {
    /**
     * Denials of this permission are skipped by the logging in onRequestPermissionResult.
     */
    private static final String ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    private static final String TAG = "ICTMobileSDK";
    /**
     * Request codes handed to the host's requestPermissions and matched again in
     * onRequestPermissionResult to restart the service.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 3;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 4;
    private static ICTMobileSDK instance;

    private Context context;
    private ICTMobileSDKCallback callback;
    private BLEConfig config;
    private BLECredentialManager bleCredentialManager;
    private AzureServiceAdapter azureServiceAdapter;
    /**
     * Set when the binding connects; mBound is cleared on disconnect and gates logout.
     */
    private BLEService mService;
    private boolean mBound;

    /**
     * Lazily creates the single instance. The same object survives cleanup, which only drops its
     * collaborators, so init can be called on it again.
     */
    public static ICTMobileSDK getInstance() {
        if (instance == null) {
            instance = new ICTMobileSDK();
        }
        return instance;
    }

    private ICTMobileSDK() {

    }

    public void init(Context context, ICTMobileSDKCallback callback) {
        // The application context is kept so the singleton does not hold the caller's Activity.
        this.context = context.getApplicationContext();

        config = new BLEConfig(this.context);

        // Any previous adapter is reset first; an IllegalStateException from Initialize is treated
        // as already initialised, and the existing instance is fetched below.
        try {
            AzureServiceAdapter.reset();
            AzureServiceAdapter.Initialize(this.context);
        } catch (IllegalStateException e) {
            Log.d(TAG, "AzureServiceAdapter already initialised");
        }

        azureServiceAdapter = AzureServiceAdapter.getInstance();
        bleCredentialManager = BLECredentialManager.getInstance(this.context, azureServiceAdapter, config);

        this.callback = callback;

        // Shares the application context with ICTDevice through its static field; each init
        // replaces it.
        ICTDevice.context = this.context;
    }

    /**
     * Logged in means BLEConfig holds a user. cleanup sets config to null, so this needs init
     * first.
     */
    public boolean isLoggedIn() {
        return (config.getLoggedInUser() != null);
    }

    /**
     * Stores the user and token, then restarts scanning so the service intent carries the new
     * userId and token.
     */
    public void loginUser(String userId, String token) {
        config.setLoggedInUser(userId, token);
        startScan();
    }

    /**
     * On success the response's user and token fields go to loginUser. A failure is only logged,
     * and the caller gets no notice.
     */
    public void registerUser(final String inviteCode, String displayName) {
        ListenableFuture<JsonElement> identityResponse = AzureServiceAdapter.getInstance().signupWithInvite(inviteCode, displayName);
        Futures.addCallback(identityResponse, new FutureCallback<JsonElement>() {
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, t + "Signup user failed");
            }

            @Override
            public void onSuccess(JsonElement result) {
                Log.e(TAG, "BLE: REFRESH TOKEN SUCCESS");
                JsonObject idSuccess = result.getAsJsonObject();

                // JsonObject.get returns null for a missing field, so a response without user or
                // token throws here.
                String userId = idSuccess.get("user").getAsString();
                String token = idSuccess.get("token").getAsString();

                loginUser(userId, token);
            }
        });
    }

    /**
     * The service is started before permissions are checked, so it runs with shake and proximity
     * off until permission is granted and onRequestPermissionResult restarts it.
     */
    public void startScan() {
        Log.e(TAG, "BLE: startScan");

        startService();

        if (!checkPermission()) {
            int targetApiLevel = context.getApplicationInfo().targetSdkVersion;
            // Android 12+ apps targeting 12+ ask for Bluetooth scan and connect; every other
            // combination asks for fine location, matching checkPermission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetApiLevel >= Build.VERSION_CODES.S) {
                callback.requestPermissions(REQUEST_BLUETOOTH_PERMISSION,
                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
            } else {
                callback.requestPermissions(REQUEST_ACCESS_FINE_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }
        }
    }

    /**
     * Stops the service but does not unbind; the connection stays registered until cleanup.
     */
    public void stopScan() {
        Log.e(TAG, "BLE: stopScan");
        stopService();
    }

    /**
     * Saves the chosen credential ID and restarts the service so the intent carries it.
     */
    public void setCurrentCredential(String credentialID) {
        config.setCurrentCredentialID(credentialID);
        startScan();
    }

    public BLECredential getCurrentCredential() {
        return bleCredentialManager.getCurrentCredential();
    }

    public List<BLECredential> getCredentials() {
        return bleCredentialManager.getCredentials();
    }

    /**
     * The service is started before loading. After the credentials arrive they are marked,
     * BLEConfig is updated and the service is started again, so its intent carries the current
     * credential.
     */
    public void retrieveCredentialsFromService(final RefreshCredentialsCallback callback) {
        startService();
        final long startTime = System.currentTimeMillis();
        bleCredentialManager.loadCredentials(3, new RefreshCredentialsCallback() {
            @Override
            public void onCredentialsLoaded(List<BLECredential> credentials, BLECredential currentCredential) {
                Log.d(TAG, "Sending credentials = " + credentials);
                Log.d(TAG, "Credentials loaded time = " + (System.currentTimeMillis() - startTime));
                // cleanup can set config to null before loading finishes; in that case the
                // caller's callback is never invoked.
                if (config == null) {
                   return;
                }
                // Credentials whose ID is in the new-credential list get NEW_STATUS before the
                // caller sees them. For example, new IDs [b] over credentials [a, b] marks only b.
                final List<String> newCredentials = config.getNewCredentials();
                for (String newCredentialID : newCredentials) {
                    for (BLECredential credential : credentials) {
                        if (credential.credentialID.equals(newCredentialID)) {
                            credential.status = BLECredential.NEW_STATUS;
                        }
                    }
                }
                // The caller is notified before BLEConfig is updated, so during its callback the
                // config still holds the previous current credential ID and the new-ID list.
                callback.onCredentialsLoaded(credentials, currentCredential);
                if (currentCredential != null) {
                    config.setCurrentCredentialID(currentCredential.credentialID);
                }
                // The new-ID list is cleared after one delivery, so the NEW marking shows only on
                // the first load after IDs were added.
                config.removeNewCredentials();
                startService();
            }

            @Override
            public void onCredentialLoadFailed() {
                callback.onCredentialLoadFailed();
            }
        });
    }

    /**
     * These four setters each save one setting and call startScan, which re-sends the service
     * intent with the updated extras.
     */
    public void setProximityEnabled(boolean proximityEnabled) {
        config.setProximityEnabled(proximityEnabled);
        startScan();
    }

    public void setShakeEnabled(boolean shakeEnabled) {
        config.setShakeEnabled(shakeEnabled);
        startScan();
    }

    public void setNFCEnabled(boolean nfcEnabled) {
        config.setNFCEnabled(nfcEnabled);
        startScan();
    }

    public void setScanSensitivity(byte scanSensitivity) {
        config.setScanSensitivity(scanSensitivity);
        startScan();
    }

    public BLEConfig getConfig() {
        return config;
    }

    /**
     * Does nothing until the service connection has been established.
     */
    public void logout() {
        if (mBound) {
            mService.logout();
        }
    }

    /**
     * unbindService throws if mConnection was never bound, which is skipped. After this call, init
     * must run again before any other method.
     */
    public void cleanup() {
        // stopService runs while config is still set, because buildServiceIntent reads it.
        stopService();
        try {
            context.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // No scan or retrieval has bound the service
        }
        // Resetting both singletons makes the next init build fresh instances instead of reusing
        // these.
        BLECredentialManager.reset();
        AzureServiceAdapter.reset();
        this.bleCredentialManager = null;
        this.azureServiceAdapter = null;
        this.config = null;
    }

    /**
     * On Android 12+ with target 12+, both Bluetooth scan and connect are required; any other
     * combination needs only fine location.
     */
    private boolean checkPermission() {
        int apiLevel = Build.VERSION.SDK_INT;
        int targetApiLevel = context.getApplicationInfo().targetSdkVersion;
        if (apiLevel >= Build.VERSION_CODES.S && targetApiLevel >= Build.VERSION_CODES.S) { // Android 12
            return (callback.hasPermission(Manifest.permission.BLUETOOTH_SCAN) && callback.hasPermission(Manifest.permission.BLUETOOTH_CONNECT));
        } else if (apiLevel >= Build.VERSION_CODES.Q) {
            return (callback.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        } else {
            return (callback.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        }
    }

    /**
     * Every denied permission except background location is logged. The service is then restarted
     * for either SDK request code whatever the grant results, and buildServiceIntent re-checks
     * permissions for the shake and proximity flags.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (!ACCESS_BACKGROUND_LOCATION.equals(permissions[i])) {
                    Log.e(TAG, "BLE User *rejected* Location Access");
                }
            }
        }

        if (requestCode == REQUEST_ACCESS_FINE_LOCATION || requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            Log.e(TAG, "BLE User granted Fine Location Access");
            startService();
        }
    }

    // Does not bind to the service
    private void initService() {
        // With no Bluetooth manager or adapter, nothing is started.
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) {
            return;
        }
        BluetoothAdapter ba = bm.getAdapter();
        if (ba == null) {
            return;
        }
        Intent serviceIntent = buildServiceIntent();
        // Android 8+ requires startForegroundService; a failure to start is logged rather than
        // propagated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(serviceIntent);
            } catch (Exception e) {
                Log.e(TAG, "Could not start foreground service", e);
            }
        } else {
            context.startService(serviceIntent);
        }
    }

    private void startService() {
        initService();
        Intent intent = new Intent(context, BLEService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so the binding connects only while the service has been
        // started, as by initService just above.
        context.bindService(intent, mConnection, 0);
    }

    private void stopService() {
        // Services are matched by component, so the extras do not change which service stops, but
        // building them still needs config.
        Intent intent = buildServiceIntent();
        context.stopService(intent);
    }

    /**
     * Builds the service intent carrying the current credential, the logged in user
     * and the scan settings.
     */
    private Intent buildServiceIntent() {
        BLEUser loggedInUser = config.getLoggedInUser();
        Intent serviceIntent = new Intent(context, BLEService.class);
        serviceIntent.putExtra("currentCredentialID", config.getCurrentCredentialID());
        // Without a logged-in user, userId and token are sent as empty strings.
        serviceIntent.putExtra("userId", loggedInUser == null ? "" : loggedInUser.getUserId());
        serviceIntent.putExtra("mobileServiceAuthenticationToken", loggedInUser != null ? loggedInUser.getMobileServiceAuthenticationToken() : "");
        serviceIntent.putExtra("scanSensitivity", config.getScanSensitivity());
        // Shake and proximity are sent as enabled only when the stored setting is on and
        // checkPermission passes; NFC follows its setting alone.
        serviceIntent.putExtra("shakeEnabled", config.getShakeEnabled() && checkPermission());
        serviceIntent.putExtra("proximityEnabled", config.getProximityEnabled() && checkPermission());
        serviceIntent.putExtra("nfcEnabled", config.getNFCEnabled());

        return serviceIntent;
    }


    /**
     * Records the bound BLEService so logout can reach it; disconnect clears mBound but leaves
     * mService set.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // called when the connection to the service is established.
        public void onServiceConnected(ComponentName className, IBinder service) {
            BLEService.LocalBinder binder = (BLEService.LocalBinder)service;
            mService = binder.getService();
            mBound = true;
            Log.d(TAG, "BLEService connected");
        }

        // called when the connection to the service is disconnected.
        // This can only happen in exceptional cases.
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            Log.d(TAG, "BLEService disconnected");
        }
    };
}
