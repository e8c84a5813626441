/*
 * Runs as a foreground service that scans for BLE peripherals and hands one at a time to the
 * protocol manager to authenticate. Each start command copies its settings into fields, builds new
 * handlers only when the credential manager instance has changed, refreshes the NFC answer and the
 * notification, and then decides again whether to scan. Scanning and the accelerometer listener
 * run only while scanAllowed holds. A scan result either starts authentication at once (proximity)
 * or is kept in recentResults for a later shake. authenticate stops scanning and sets
 * authenticating, and only onDisconnected, when no reconnect is pending, clears that flag and
 * resumes scanning.
 */
package co.gartevo.credential.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.gartevo.ProtegeMobile.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service that ICTMobileSDK starts, binds and stops. Each start command carries the
 * settings that buildServiceIntent puts: the backend user, the current credential, scan
 * sensitivity, shake, proximity and NFC.
 */
public class BLEService extends Service implements OnAuthenticatorEventListener {
    private static final String TAG = "BLEService";
    private static final String CHANNEL_ID = "BLE service";
    // Call notifications count up from 1 and PjsuaService takes 9564, so a negative id is neither.
    private static final int NOTIFICATION_ID = -1;
    // A shake is an acceleration of this many g; it takes the strongest peripheral seen this lately.
    private static final float SHAKE_G = 2.5f;
    /**
     * Five seconds in nanoseconds, measured by the shake listener as
     * SystemClock.elapsedRealtimeNanos minus a result's timestamp.
     */
    private static final long RECENT_NANOS = 5_000_000_000L;

    /**
     * Every bind gets this same binder, whose getService gives the client this running instance.
     */
    private final IBinder binder = new LocalBinder();

    private BLECredentialManager credentialManager;
    private ICTEventStoreManager eventStoreManager;
    /**
     * These three stay null until the first start command that carries settings; logout and
     * onDisconnected use them without a check, so they need such a start first.
     */
    private ICTBLEProtocolManager protocolManager;

    // Settings of the last start command
    private String userId = "";
    /**
     * A positive magnitude; the scan callback compares RSSI with its negation.
     */
    private byte scanSensitivity = BLEConfig.DEFAULT_RANGE;
    private boolean shakeEnabled;
    private boolean proximityEnabled;

    // Scanning pauses while a peripheral is being authenticated
    private boolean scanning;
    /**
     * Set in authenticate and cleared only in onDisconnected when no reconnect is pending; while
     * it is true, startScanning, the scan callback and the shake listener all do nothing.
     */
    private boolean authenticating;
    /**
     * Keyed by device address, so each peripheral keeps only its latest result; it is emptied at
     * every authentication.
     */
    private final Map<String, ScanResult> recentResults = new HashMap<>();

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
            // With START_NOT_STICKY the system does not restart the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }
        // May become null if the extra is missing; TextUtils.isEmpty below treats null as empty.
        userId = intent.getStringExtra("userId");
        String token = intent.getStringExtra("mobileServiceAuthenticationToken");
        scanSensitivity = intent.getByteExtra("scanSensitivity", BLEConfig.DEFAULT_RANGE);
        shakeEnabled = intent.getBooleanExtra("shakeEnabled", false);
        proximityEnabled = intent.getBooleanExtra("proximityEnabled", false);
        boolean nfcEnabled = intent.getBooleanExtra("nfcEnabled", false);

        // The SDK made the manager in init; a new one after cleanup and init gets new handlers.
        BLECredentialManager manager = BLECredentialManager.getInstance(getApplicationContext(),
                AzureServiceAdapter.getInstance(), new BLEConfig(getApplicationContext()));
        // Compared by identity: the same instance keeps the existing handlers, while a new one
        // resets the authenticators' static context and rebuilds the event store and protocol
        // manager around it.
        if (manager != credentialManager) {
            credentialManager = manager;
            ECDHBLEAuthenticator.context = this;
            TSECBLEAuthenticator.context = this;
            eventStoreManager = new ICTEventStoreManager(getApplicationContext());
            protocolManager = new ICTBLEProtocolManager(credentialManager, eventStoreManager, this);
        }

        // An empty user skips updateUser, and scanAllowed then stays false.
        if (!TextUtils.isEmpty(userId)) {
            credentialManager.updateUser(userId, token);
        }
        // This must come before updateNFCResponse, buildNotification and updateScanning, because
        // all three read the current credential.
        credentialManager.setCurrentCredentialId(intent.getStringExtra("currentCredentialID"));

        NFCService.enabled = nfcEnabled;
        updateNFCResponse();

        // Posted again on each start so that the notification text reflects the settings just
        // read.
        startForeground(NOTIFICATION_ID, buildNotification());

        updateScanning();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopScanning();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(shakeListener);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Clears credentials, keys, events and the session, and the protocol handlers' state.
     */
    public void logout() {
        // The managers are cleared first, so the NFC answer, the scanning state and the
        // notification are all worked out again from the emptied state.
        credentialManager.logout();
        eventStoreManager.logout();
        protocolManager.logout();
        AzureServiceAdapter.getInstance().logout();
        updateNFCResponse();
        updateScanning();
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The card blob of the current credential is what NFCService answers a SELECT with.
     */
    private void updateNFCResponse() {
        BLECredential credential = credentialManager.getCurrentCredential();
        // The hex card blob becomes bytes; with no current credential, NFCService has no response
        // to give.
        NFCService.encryptedResponse = credential == null ? null : ICTHelper.hexStringToByteArray(credential.cardBlob);
    }

    private Notification buildNotification() {
        // Unlike scanAllowed, this checks only that a current credential exists, not that it is
        // valid.
        boolean active = !TextUtils.isEmpty(userId) && credentialManager.getCurrentCredential() != null
                && (proximityEnabled || shakeEnabled);
        // Notification channels exist only from Android O; creating one again under an existing ID
        // does not add a second channel.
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

    /**
     * Scans while a user and a valid current credential are set and proximity or shake is on; with
     * shake on, the accelerometer is listened to as well.
     */
    private void updateScanning() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Unregistering first means repeated calls never register the listener twice.
        sensorManager.unregisterListener(shakeListener);
        if (scanAllowed() && shakeEnabled && accelerometer != null) {
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (scanAllowed()) {
            startScanning();
        } else {
            stopScanning();
        }
    }

    private boolean scanAllowed() {
        return !TextUtils.isEmpty(userId) && credentialManager.currentCredentialIsValid() && (proximityEnabled || shakeEnabled);
    }

    private void startScanning() {
        BluetoothLeScanner scanner = scanner();
        // A scan starts only once: not while one is running, not during authentication, not when
        // scanning is not allowed, and not when there is no adapter or scanner.
        if (!scanning && !authenticating && scanAllowed() && scanner != null) {
            scanning = true;
            scanner.startScan(scanCallback);
        }
    }

    private void stopScanning() {
        BluetoothLeScanner scanner = scanner();
        if (scanning && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // The flag is reset even when no scanner is available, so a later startScanning can still
        // start.
        scanning = false;
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return bluetoothManager == null || bluetoothManager.getAdapter() == null ? null : bluetoothManager.getAdapter().getBluetoothLeScanner();
    }

    private void authenticate(ScanResult result) {
        // The order matters: scanning stops, the flag makes later callbacks return early, and
        // clearing the results stops a later shake from picking a stale result.
        stopScanning();
        authenticating = true;
        recentResults.clear();
        protocolManager.authenticatePeripheral(result.getDevice(), result.getDevice().getName());
    }

    /**
     * With proximity on, a peripheral a handler accepts is taken when its signal is at least minus
     * the scan sensitivity; with shake on, it is kept for the next shake.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getName();
            if (authenticating || name == null || !protocolManager.canHandlePeripheral(name)) {
                return;
            }
            // Example: with a sensitivity of 70, an RSSI of -65 passes (-65 >= -70) and
            // authenticates. An RSSI of -80 is stored if shake is on and dropped otherwise.
            if (proximityEnabled && result.getRssi() >= -scanSensitivity) {
                authenticate(result);
            } else if (shakeEnabled) {
                recentResults.put(result.getDevice().getAddress(), result);
            }
        }
    };

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            // The magnitude includes gravity. The threshold is 2.5 × 9.80665 ≈ 24.5 m/s², so a
            // phone lying still (about 9.8) is ignored.
            if (authenticating || Math.sqrt(x * x + y * y + z * z) < SHAKE_G * SensorManager.GRAVITY_EARTH) {
                return;
            }
            ScanResult strongest = null;
            for (ScanResult result : recentResults.values()) {
                // Results seen more than five seconds ago are skipped. Among the rest the highest
                // RSSI wins, so -60 beats -75.
                if (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos() < RECENT_NANOS
                        && (strongest == null || result.getRssi() > strongest.getRssi())) {
                    strongest = result;
                }
            }
            // A shake with no recent result does nothing.
            if (strongest != null) {
                authenticate(strongest);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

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
        // isReconnecting is asked only after the protocol manager has been told of the disconnect.
        // While it reports a reconnect, authenticating stays true and scanning stays off.
        protocolManager.peripheralDisconnected();
        if (!protocolManager.isReconnecting()) {
            authenticating = false;
            startScanning();
        }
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
