package co.gartevo.credential.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.gartevo.ProtegeMobile.R;

/**
 * Foreground service that ICTMobileSDK starts, binds and stops. Each start command carries the
 * settings that buildServiceIntent puts: the backend user, the current credential, scan
 * sensitivity, shake, proximity and NFC.
 */
public class BLEService extends Service implements OnAuthenticatorEventListener {
    private static final String TAG = "BLEService";
    private static final String CHANNEL_ID = "BLE service";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();

    private BLECredentialManager credentialManager;
    private ICTEventStoreManager eventStoreManager;
    private ICTBLEProtocolManager protocolManager;

    // Settings of the last start command
    private String userId = "";
    private byte scanSensitivity = BLEConfig.DEFAULT_RANGE;
    private boolean shakeEnabled;
    private boolean proximityEnabled;

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only ICTMobileSDK's intents carry the settings; a start without them changes nothing.
        if (intent == null || !intent.hasExtra("currentCredentialID")) {
            return START_NOT_STICKY;
        }
        userId = intent.getStringExtra("userId");
        String token = intent.getStringExtra("mobileServiceAuthenticationToken");
        scanSensitivity = intent.getByteExtra("scanSensitivity", BLEConfig.DEFAULT_RANGE);
        shakeEnabled = intent.getBooleanExtra("shakeEnabled", false);
        proximityEnabled = intent.getBooleanExtra("proximityEnabled", false);
        boolean nfcEnabled = intent.getBooleanExtra("nfcEnabled", false);

        // The SDK made the manager in init; a new one after cleanup and init gets new handlers.
        BLECredentialManager manager = BLECredentialManager.getInstance(getApplicationContext(),
                AzureServiceAdapter.getInstance(), new BLEConfig(getApplicationContext()));
        if (manager != credentialManager) {
            credentialManager = manager;
            ECDHBLEAuthenticator.context = this;
            TSECBLEAuthenticator.context = this;
            eventStoreManager = new ICTEventStoreManager(getApplicationContext());
            protocolManager = new ICTBLEProtocolManager(credentialManager, eventStoreManager, this);
        }

        if (!TextUtils.isEmpty(userId)) {
            credentialManager.updateUser(userId, token);
        }
        credentialManager.setCurrentCredentialId(intent.getStringExtra("currentCredentialID"));

        NFCService.enabled = nfcEnabled;
        updateNFCResponse();

        startForeground(NOTIFICATION_ID, buildNotification());

        // Scanning for peripherals and running their sessions (BLE sessions issue) start here.

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Clears credentials, keys, events and the session, and the protocol handlers' state.
     */
    public void logout() {
        credentialManager.logout();
        eventStoreManager.logout();
        protocolManager.logout();
        AzureServiceAdapter.getInstance().logout();
        updateNFCResponse();
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The card blob of the current credential is what NFCService answers a SELECT with.
     */
    private void updateNFCResponse() {
        BLECredential credential = credentialManager.getCurrentCredential();
        NFCService.encryptedResponse = credential == null ? null : ICTHelper.hexStringToByteArray(credential.cardBlob);
    }

    private Notification buildNotification() {
        boolean active = !TextUtils.isEmpty(userId) && credentialManager.getCurrentCredential() != null
                && (proximityEnabled || shakeEnabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(active ? R.string.UIText_NATIVE_BLEService_Active : R.string.UIText_NATIVE_BLEService_Disabled))
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "Connecting");
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "Connected");
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "Disconnected");
    }

    @Override
    public void onReceived(byte[] data) {
    }

    @Override
    public void onError(AuthenticatorError error) {
        Log.e(TAG, "Authenticator error: " + error);
    }

    @Override
    public void onSessionEstablished() {
        Log.d(TAG, "Session established");
    }
}
