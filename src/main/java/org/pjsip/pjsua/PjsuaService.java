/*
 * Runs the SIP stack as an Android foreground service, keeps the stored account registered and
 * turns call events into notifications, ringing and the call screen. The first onStartCommand sets
 * the singleton and runs initialize once, which creates the controllers and subscribes to
 * EventBus; only then is the foreground notification posted. PjsuaEvents from the SIP side update
 * notifications, audio and the static video URIs. CallScreenEvents from the UI drive hangup,
 * answer, mute and door unlock on the controller. Status changes are pushed as STATUS_UPDATE codes
 * to the Messenger given through setServiceHandler.
 */
package org.pjsip.pjsua;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.gartevo.NativeCJni;
import com.gartevo.ProtegeMobile.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaPreferences;
import org.freedesktop.gstreamer.GStreamer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;

public class PjsuaService extends Service {
    /**
     * Created once in initialize; cleanup is called when a call disconnects and again on destroy.
     */
    AudioController audioController;
    /**
     * Created in initialize, and startForegroundService dereferences it, so initialize must run
     * before the first foreground call.
     */
    NotificationController notificationController;
    /**
     * Null until a stored account with a non-empty sipIP exists; registerAccount, makeCall,
     * startVideo, getStatus and onDestroy check for null, and onDestroy resets it to null.
     */
    PjsuaController pjsuaController;
    /**
     * Set true when an outgoing call starts, or on an incoming call to whether the app is in the
     * foreground; reset to false when the call screen closes.
     */
    static boolean callStartedForeground = false;
    /**
     * One ID is shared so the notification that keeps the service in the foreground is the same
     * one later updated with in-call or idle text.
     */
    private final static int NOTIFICATION_ID = 9564;

    /**
     * Set by the first onStartCommand and cleared in onDestroy, so initialize runs once per
     * service lifetime.
     */
    private static PjsuaService sInstance;
    /**
     * Target of STATUS_UPDATE messages; while null, status updates are silently dropped.
     */
    private Messenger serviceMessenger;
    /**
     * Loaded in initialize; the landscape, snapshot and disable-video getters read it and must not
     * run earlier.
     */
    private CordovaPreferences preferences;
    /**
     * Becomes true only when the posted runnable has started the call screen activity; reset on
     * CALL_SCREEN_CLOSED.
     */
    private static boolean callScreenStarted = false;

    /*
    Video URIs handed to the call screen. They are set by startVideo or, on an incoming call,
    taken from the first entry of PjsuaController.sipVideoMaps whose pattern matches the remote URI.
     */
    static String internalVideoUri;
    static String externalVideoUri;

    /**
     * Registered on the application context in initialize and unregistered in onDestroy; null
     * means it is not registered.
     */
    ConnectivityBroadcastReceiver receiver = null;

    /**
     * Returned by onBind so clients in the same process can reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private final String TAG = "PjsuaService";

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Re-reads the stored settings: with an account it creates the controller if needed and
     * registers it; without one it unregisters the current account and sends STATUS_UPDATE so the
     * UI can refresh.
     */
    void registerAccount() {
        if (StoredAccount.storedAccountExists(getApplicationContext())) {
            if (pjsuaController == null) {
                pjsuaController = new PjsuaController(getApplicationContext());
            }
            registerStoredAccount();
        } else {
            if (pjsuaController != null) {
                pjsuaController.unregisterAccount();
                sendServiceMessage(SERVICE_MSG.STATUS_UPDATE);
            }
        }
    }

    /**
     * Does nothing without a controller; the call screen opens as outgoing, with imageUrl passed
     * as imgResource, only if the controller reports that the call started.
     */
    void makeCall(String number, String imageUrl) {
        if (pjsuaController != null) {
            boolean callStarted = pjsuaController.makeCall(number);
            if (callStarted) {
                callStartedForeground = true;
                showCallScreen(true,imageUrl);
            }
        }
    }

    /**
     * The URIs are kept in static fields so the next showCallScreen copies them into the screen's
     * bundle; the registration is then renewed.
     */
    void startVideo(String internalURI,String externalURI) {
        PjsuaService.internalVideoUri = internalURI;
        PjsuaService.externalVideoUri = externalURI;
        if (pjsuaController != null) {
           pjsuaController.renewRegistration();
        }
        Log.d(TAG, "Internal video uri: " + internalURI + " External video uri: " + externalURI + " Call screen started : " + callScreenStarted );
    }

    /**
     * Without a controller it returns registered false, port "", serviceStarted false, onCall
     * false; otherwise the TCP transport port is reported and onCall is true while
     * PjsuaController.currentCall is set.
     */
    SipStatus getStatus() {
        boolean status = false;
        String port = "";
        boolean serviceStarted = false;
        boolean onCall;
        if (pjsuaController != null) {
            status = pjsuaController.getStatus();
            port = pjsuaController.getTransportPort(PjsuaController.TransportType.TCP);
            serviceStarted = true;
            onCall = PjsuaController.currentCall != null;
        } else {
            onCall = false;
        }
        return new SipStatus(status, port, serviceStarted, onCall);
    }

    public void setServiceHandler(Messenger messenger) {
        this.serviceMessenger = messenger;
    }

    public static PjsuaService getInstance() {
        return sInstance;
    }

    /**
     * Called from onStartCommand only while sInstance is null; each object is created only if
     * still missing, and EventBus registration comes last, after both event handlers' dependencies
     * exist.
     */
    public void initialize() {
        Log.d(TAG,"INITIALISING!");

        // A missing native library is logged and ignored, so SIP still starts; only the GStreamer
        // and native video setup are skipped.
        try {
            System.loadLibrary("gstreamer_android");
            System.loadLibrary("nativec");

            GStreamer.init(getApplicationContext()); // initialise gstreamer
            NativeCJni.nativeInit(getApplicationContext());
            System.out.println("gstreamer loaded");
        } catch (UnsatisfiedLinkError u) {
            System.out.println("UnsatisfiedLinkError: " + u.getMessage());
            System.out.println("This could be safely ignored if you don't need video.");
        }
        catch (Exception e) {
            Log.e("PjsuaService", e.getMessage());
        }


        preferences = PjsuaUtils.getCordovaPrefs(getApplicationContext());

        // The controller is created here only when an account is already stored; otherwise
        // registerAccount creates it later.
        if (pjsuaController == null && StoredAccount.storedAccountExists(getApplicationContext())) {
            pjsuaController = new PjsuaController(getApplicationContext());
            registerStoredAccount();
        }


        if (receiver == null) {
            receiver = new ConnectivityBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getApplicationContext().registerReceiver(receiver, intentFilter);
        }

        if (audioController == null) {
            audioController = new AudioController(getApplicationContext());
        }

        if (notificationController == null) {
            notificationController = new NotificationController(getApplicationContext());
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start initializes; later starts just re-post the foreground notification.
        if (sInstance == null) {
            sInstance = this;
            initialize();
        }

        // false means no delayed retry if the microphone-type foreground start is refused.
        startForegroundService(false);
        // If the system kills the service, it is restarted with the last intent redelivered, which
        // again runs initialize because sInstance is then null.
        return START_REDELIVER_INTENT ;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "PjsuaService: Service onDestroy");
        stopForeground(true);
        if (pjsuaController != null) {
            pjsuaController.hangupCall();
            pjsuaController.unregisterAccount();
            pjsuaController.cleanup();
        }

        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        if (audioController != null) {
            audioController.cleanup();
        }

        EventBus.getDefault().unregister(this);

        pjsuaController = null;
        internalVideoUri = null;
        externalVideoUri = null;
        sInstance = null;
        this.stopSelf();
        Log.d(TAG, "Completed destroy");
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        Log.d(TAG, "PjsuaService: Service onCreate");

    }


    /** Exception free method to start the foreground service
     * @param bTryAgain Only for R-version and up.
     *                  If true and the first attempt fails, tries once more after one second
     */
    protected void startForegroundService(boolean bTryAgain) {

        // Uses the notificationController created in initialize; calling this earlier throws a
        // NullPointerException.
        final Notification notification =
                notificationController.getServiceNotification(R.string.UIText_NATIVE_Sip_ServiceActive);


        // From API 30 on, the service is started in the foreground with the microphone service
        // type, through a method that catches the SecurityException this can raise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Start the service normally for API < 30
            startForeground(NOTIFICATION_ID, notification);
        }
        else {
            // API level is >= 30
            // Safely (Without throwing an exception) call startForeground with FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (!startForegroundMicrophone(notification)){
                // The retry runs once, one second later on the main looper, and its result is
                // ignored.
                if (bTryAgain) {
                    // Did not succeed, so try again in 1000 msec
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        startForegroundMicrophone(notification);
                    }, 1000);
                }
            }
        }

    }


    /** Try to start foreground processing, returns true if successful, false otherwise
     */
    private boolean startForegroundMicrophone(Notification notification) {

        // Only SecurityException is caught; it is logged and reported as false so the caller can
        // decide whether to retry.
        try {
            startForeground(NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            return true;
        } catch (SecurityException ex) {
            Log.e(TAG,"Failed to foreground SIP service", ex);
            return false;
        }
    }


    /**
     * Codes written into Message.arg1 (not what) for the Messenger client.
     */
    class SERVICE_MSG {
        static final int STATUS_UPDATE = 1;
    }

    /**
     * The code goes into arg1; any send failure is printed and the update is lost.
     */
    private void sendServiceMessage(int what) {
        if (serviceMessenger != null) {
            Message msg = Message.obtain();
            msg.arg1 = what;
            try {
                serviceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Maps call screen buttons to controller actions; ANSWER unmutes after answering, while
     * OPENDOOR on an unanswered call answers, unlocks and then calls muteAudio(true), and on an
     * answered call only unlocks.
     */
    @Subscribe
    public void onCallScreenEvent(CallScreenEvent callEvent) {
        int action = callEvent.action;
        switch (action) {
            case CallScreenEvent.HANGUP: // hang up
                pjsuaController.hangupCall();
                break;

            case CallScreenEvent.ANSWER: // answer
                pjsuaController.answerCall();
                pjsuaController.muteAudio(false);
                break;

            case CallScreenEvent.OPENDOOR: // answer and unlock
                if (pjsuaController.isAnsweredCall()) {
                    pjsuaController.unlockDoor();
                }
                else {
                    pjsuaController.answerCall();
                    pjsuaController.unlockDoor();
                    pjsuaController.muteAudio(true);
                }
                break;
            // Clears the flags and both video URIs so the next call does not reuse this call's
            // streams, hangs up and tells the client to refresh.
            case CallScreenEvent.CALL_SCREEN_CLOSED: // call screen stopped
                Log.d(TAG, "Setting callScreenStarted to false");
                callStartedForeground = false;
                callScreenStarted = false;
                internalVideoUri = null;
                externalVideoUri = null;
                pjsuaController.hangupCall();
                sendServiceMessage(SERVICE_MSG.STATUS_UPDATE);
                break;

            case CallScreenEvent.MUTE: // mute
                pjsuaController.muteAudio(true);
                break;

            case CallScreenEvent.UNMUTE: // unmute
                pjsuaController.muteAudio(false);
                break;

            // Answers only when the controller reports video; otherwise the call keeps ringing.
            case CallScreenEvent.AUTO_ANSWER: // answer when the call has video
                if (pjsuaController.hasVideo()) {
                    pjsuaController.answerCall();
                }
                break;
            }

    }

    /**
     * CALL_STATE carries a CallInfo in info. REG_STATE only asks listeners to refresh status.
     * INCOMING_CALL announces an incoming call. Other types are ignored.
     */
    @Subscribe
    public void onPjsuaEvent(PjsuaEvent pjsuaEvent){
        switch (pjsuaEvent.type) {
            case PjsuaEvent.CALL_STATE: // call state
                CallInfo callInfo = (CallInfo) pjsuaEvent.info;
                pjsip_inv_state state = callInfo.getState();
                // On disconnect the call notification is removed, the service notification goes
                // back to the active text and audio is cleaned up.
                if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    notificationController.cancelCurrentCallNotification();
                    notificationController.updateServiceNotification(NOTIFICATION_ID, R.string.UIText_NATIVE_Sip_ServiceActive);
                    audioController.cleanup();
                } else if (state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING){
                    try {
                        String remoteUri = callInfo.getRemoteUri();
                        Log.i(TAG, "RemoteUri: " + remoteUri);

                        // The first entry whose regex is found anywhere in the remote URI wins,
                        // e.g. pattern "door1" matches "sip:door1@host"; with no match the URIs
                        // keep their earlier values. An invalid pattern throws, ends the loop and
                        // is printed by the catch below.
                        for(SipVideoMap entry : PjsuaController.sipVideoMaps){
                            String patternString = entry.pattern;
                            Pattern pattern = Pattern.compile(patternString);
                            Matcher matcher = pattern.matcher(remoteUri);
                            boolean matchFound = matcher.find();
                            if (matchFound) {
                                internalVideoUri = entry.internalUri;
                                externalVideoUri = entry.externalUri;
                                Log.i(TAG, "Matched "+patternString+" to rtsp uri: "+remoteUri);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case PjsuaEvent.REG_STATE:
                sendServiceMessage(SERVICE_MSG.STATUS_UPDATE);
                break;
            case PjsuaEvent.INCOMING_CALL: // incoming call
                // The call screen reads the static video URIs, so they are included only if the
                // CALL_STATE INCOMING event was handled before this one.
                callStartedForeground = PjsuaUtils.isForeGround(getApplicationContext());
                Log.d(TAG, "Call started foreground " + callStartedForeground);
                sendServiceMessage(SERVICE_MSG.STATUS_UPDATE);
                notificationController.updateServiceNotification(NOTIFICATION_ID, R.string.UIText_NATIVE_Sip_ServiceInCall);

                showCallScreen();
                audioController.startRinging();

                break;
        }
    }

    /**
     * Each preference reads a boolean from the Cordova config, defaulting to false when absent.
     */
    private boolean getPreferLandscape() {
        return preferences.getBoolean("SipPreferLandscape", false);
    }

    private boolean getStoreSnapshot() {
        return preferences.getBoolean("SipStoreSnapshot", false);
    }

    boolean getDisableVideo() {
        return preferences.getBoolean("SipDisableVideo", false);
    }

    /**
     * Re-reads the preference; a missing or unparsable account leaves registration unchanged.
     */
    private void registerStoredAccount() {
        StoredAccount account = StoredAccount.getStoredAccount(getApplicationContext());
        if (account != null) {
            if (pjsuaController != null) {
                pjsuaController.registerAccount(account);
            }
        }
    }

    /**
     * Incoming calls pass no image URL, so imgResource is left out of the bundle.
     */
    private void showCallScreen() {
        showCallScreen(false, null);
    }

    /**
     * Builds the call screen bundle from the caller name, the static video URIs and preferences.
     * An incoming call on API 29+ while the app is in the background gets a notification carrying
     * the bundle instead, since such apps cannot start activities directly.
     */
    private void showCallScreen(boolean isOutgoing, String url) {
        String caller = pjsuaController.getCallerName();

        final Bundle b = new Bundle();
        b.putString("callerName", caller);
        b.putString("internalVideoUri",internalVideoUri);
        b.putString("externalVideoUri",externalVideoUri);
        b.putBoolean("outgoingCall", isOutgoing);
        if(url!=null){
            b.putString("imgResource", url);
        }
        b.putBoolean("useLandscape", getPreferLandscape());
        b.putBoolean("storeSnapshot", getStoreSnapshot());

      Log.d(TAG, "Call Screen Internal video uri: " + internalVideoUri + " External video uri: " + externalVideoUri);


      if (!isOutgoing && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
              !PjsuaUtils.isForeGround(getApplicationContext())){
            // Incoming, API 29+, and UI in background: show an incoming call notification
            notificationController.createIncomingCallNotification(b);
        }
            else{
            // Not incoming
            // --or--
            // Incoming but API < 29
            // --or--
            // Incoming but UI in foreground

            // Start the call screen directly
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent(getApplicationContext(), CallScreen.class);
                        intent.putExtras(b);
                        // NEW_TASK is required when the activity is started from the application
                        // context rather than an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // start from the Cordova activity when it is available
                        if (PjsuaPlugin.activity != null) {
                            PjsuaPlugin.activity.startActivity(intent);
                        } else {
                            getApplicationContext().startActivity(intent);
                        }
                        // Set only on this direct-start path; the notification path leaves it
                        // false.
                        callScreenStarted = true;
                    }
                });
            }
    }


    /**
     * Gives local binders the running service instance.
     */
    public class LocalBinder extends Binder {
        public PjsuaService getService() {
            return PjsuaService.this;
        }
    }

}
