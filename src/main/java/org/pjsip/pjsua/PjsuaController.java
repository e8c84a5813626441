/*
 * Wraps a PJSUA2 endpoint (MyApp) with one SIP account and at most one call, both held in static
 * fields, and reports library callbacks to the UI as EventBus posts. The constructor first loads
 * SIP-to-video mappings from the raw resource "configuration", then from "configuration.json" in
 * the app files directory. Each successful load replaces sipVideoMaps, so the file wins when both
 * parse. Call actions (answer, hang up, DTMF, mute) act on currentCall, which makeCall or
 * notifyIncomingCall set and notifyCallState clears on disconnect. Methods that may run on threads
 * the library did not create register the thread with the endpoint before using it.
 */
package org.pjsip.pjsua;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AccountSipConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.IntVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.TransportInfo;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;

class PjsuaController implements MyAppObserver {
    private static final String TAG = "PjsuaController";

    /**
     * Static, so every controller instance shares the same endpoint, account and call; app is
     * reset only by cleanup.
     */
    public static MyApp app = null;
    public static ArrayList<SipVideoMap> sipVideoMaps = new ArrayList<SipVideoMap>();
    public static MyAccount account = null;
    public static MyCall currentCall = null;

    PjsuaController(Context appCxt) {
        loadVideoMapFromResource(appCxt, "configuration");
        loadVideoMapFromFile(appCxt, "configuration.json");
        // Only the first controller creates and initializes MyApp, and only that instance is
        // passed to init as the observer; later instances reuse the existing endpoint.
        if (app == null) {
            app = new MyApp();
            app.init(this);
        }

        // A "sip:localhost" account with ICE is added only when the endpoint has no accounts yet.
        // Its video auto-transmit and auto-show follow the service's disable-video flag.
        if (app.accList.size() == 0) {
            Log.i(TAG, "creating local account");
            AccountConfig cfg = new AccountConfig();

            cfg.setIdUri("sip:localhost");
            cfg.getNatConfig().setIceEnabled(true);
            cfg.getVideoConfig().setAutoTransmitOutgoing(!PjsuaService.getInstance().getDisableVideo());
            cfg.getVideoConfig().setAutoShowIncoming(!PjsuaService.getInstance().getDisableVideo());

            app.addAcc(cfg);
        }
    }

    /**
     * Answers currentCall with 200 OK. When video is disabled, a CallSetting with flag 0 and video
     * count 0 is attached so the answer carries no video. Failures are logged, not thrown.
     */
    void answerCall() {
        if (app == null)
            return;
        if (currentCall != null) {
            CallOpParam prm = new CallOpParam();
            if (PjsuaService.getInstance().getDisableVideo()) {
                CallSetting opt = new CallSetting(true);
                opt.setFlag(0);
                opt.setVideoCount(0);
                prm.setOpt(opt);
            }
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try {
                currentCall.answer(prm);
            } catch (Exception e) {
                Log.e("answerCall", "failed to answer: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Both CONNECTING and CONFIRMED count as answered, so a call whose 2xx was exchanged but not
     * yet acknowledged already reports true. A getInfo failure reports false.
     */
    boolean isAnsweredCall() {
        if (app == null) {
            return false;
        }
        if (currentCall != null) {
            try {
                pjsip_inv_state state = currentCall.getInfo().getState();
                return state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                        || state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
            } catch (Exception e) {
                Log.e(TAG, "CurrentCall info failed", e);
            }
        }
        return false;
    }

    /**
     * Only an active call is hung up, using status 603 Decline; currentCall itself is cleared
     * later by notifyCallState.
     */
    void hangupCall() {
        if (app == null)
            return;
        if (currentCall != null && currentCall.isActive()) {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                currentCall.hangup(prm);
            } catch (Exception e) {
                Log.e("Hangup call failed", e.getMessage(), e);
            }
        }
    }

    /**
     * Sends the single DTMF digit "*" on the current call; errors are only logged.
     */
    void unlockDoor() {
        if (app == null)
            return;
        if (currentCall != null) {
            try {
                currentCall.dialDtmf("*");
            } catch (Exception e) {
                Log.e("Unlock door failed", e.getMessage(), e);
            }
        }
    }

    /**
     * Re-sends REGISTER for the existing account after registering the calling thread with the
     * endpoint; does nothing without an account.
     */
    void renewRegistration() {
        if (account != null) {
            try {
                app.ep.libRegisterThread(Thread.currentThread().getName());
                account.setRegistration(true);
            } catch (Exception e) {
                Log.e(TAG, "Account renewal failed", e);
            }
        }
    }

    /**
     * Call id -1 creates a new outgoing call. Video count is forced to 0 whatever the
     * disable-video flag says. On failure the MyCall is deleted and currentCall is left unchanged;
     * on success it replaces any previous currentCall.
     */
    boolean makeCall(String sipUri) {
        MyCall call = new MyCall(account, -1);
        CallOpParam prm = new CallOpParam(true);

        CallSetting opt = prm.getOpt();
        opt.setVideoCount(0);
        Log.d(TAG, "Call setting video count: " + opt.getVideoCount());
        prm.setOpt(opt);

        try {
            call.makeCall(sipUri, prm);
        } catch (Exception e) {
            Log.e(TAG, "Make call to: " + sipUri + " failed", e);
            call.delete();
            return false;
        }
        currentCall = call;
        return true;
    }

    /**
     * Returns the text between the first pair of double quotes in the remote URI, e.g. "\"Front
     * Door\" <sip:100@host>" gives Front Door. No call, no quotes or a getInfo failure give "".
     */
    String getCallerName() {
        String name = "";
        if (currentCall != null) {
            CallInfo callInfo;
            try {
                callInfo = currentCall.getInfo();
                String rUri = callInfo.getRemoteUri();

                // display name is the quoted part of the remote URI
                Pattern pattern = Pattern.compile("\"([^\"]*)\"");
                Matcher matcher = pattern.matcher(rUri);
                if (matcher.find()) {
                    name = matcher.group(1);
                }
            } catch (Exception e) {
                return name;
            }
        }

        return name;
    }

    /**
     * Only audio media that is active and has a Media object is changed. Level 0.0 silences both
     * received and sent audio, and 1.0 restores normal level.
     */
    void muteAudio(boolean muted) {
        if (currentCall != null) {
            CallInfo ci;
            try {
                ci = currentCall.getInfo();
            } catch (Exception e) {
                return;
            }
            for (int i = 0; i < ci.getMedia().size(); i++) {
                Media m = currentCall.getMedia(i);
                CallMediaInfo cmi = ci.getMedia().get(i);
                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null) {
                    if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                        AudioMedia am = AudioMedia.typecastFromMedia(m);
                        try {
                            if (muted) {
                                am.adjustRxLevel(0.0f);
                                am.adjustTxLevel(0.0f);
                            } else {
                                am.adjustRxLevel(1.0f);
                                am.adjustTxLevel(1.0f);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to adjust audio level", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the remote side offers at least one video stream in the current call's info.
     */
    boolean hasVideo() {
        if (currentCall != null) {
            CallInfo ci;
            try {
                ci = currentCall.getInfo();
            } catch (Exception e) {
                return false;
            }
            long vCount = ci.getRemVideoCount();
            Log.d(TAG, "Video Count " + vCount);
            return vCount > 0;
        }

        return false;
    }

    /**
     * Any previous account is removed first, so at most one registered account exists. Digest
     * credentials use data type 0, a plain password. With sipIP "host", port 5060 and account
     * 1001, the registrar is sip:host:5060 and the identity is sip:1001@host:5060. A failed
     * registration is retried every 300 seconds.
     */
    void registerAccount(StoredAccount storedAccount) {
        if (app == null)
            return;

        try {
            app.ep.libRegisterThread(Thread.currentThread().getName());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        unregisterAccount();

        AccountConfig accountCfg = new AccountConfig();
        AccountRegConfig regConfig = new AccountRegConfig();
        AccountSipConfig sipConfig = new AccountSipConfig();
        AuthCredInfoVector creds = new AuthCredInfoVector();

        creds.add(new AuthCredInfo("digest",
                storedAccount.realm,
                storedAccount.account,
                0,
                storedAccount.password));

        String accountUri = "sip:" + storedAccount.sipIP + ":" + storedAccount.port;
        String accountName = "sip:" + storedAccount.account + "@" + storedAccount.sipIP + ":" + storedAccount.port;

        regConfig.setRegistrarUri(accountUri);
        regConfig.setRetryIntervalSec(300);

        sipConfig.setAuthCreds(creds);

        accountCfg.setIdUri(accountName);
        accountCfg.setRegConfig(regConfig);
        accountCfg.setSipConfig(sipConfig);

        accountCfg.getVideoConfig().setAutoTransmitOutgoing(!PjsuaService.getInstance().getDisableVideo());
        accountCfg.getVideoConfig().setAutoShowIncoming(!PjsuaService.getInstance().getDisableVideo());

        // If addAcc returns null, registration is skipped and account stays null, so later status
        // calls report false.
        account = app.addAcc(accountCfg);
        if (account == null) {
            return;
        }
        try {
            account.setRegistration(true);
        } catch (Exception e) {
            Log.e("Failed to register acc", e.getMessage(), e);
        }
    }

    /**
     * The account is dropped from the endpoint list first, then sends unregistration, then is
     * freed. The native object is deleted and the field nulled even when unregistration throws.
     */
    void unregisterAccount() {
        if (account != null) {
            app.delAcc(account);
            try {
                account.setRegistration(false);
            } catch (Exception e) {
                Log.e(TAG, "Failed to unregister account");
            }
            account.delete();
            account = null;
        }
    }

    /**
     * True only when an account exists and its registration is active. AccountInfo is deleted
     * explicitly before returning so its native memory is released.
     */
    public boolean getStatus() {
        if (app == null)
            return false;
        try {
            app.ep.libRegisterThread(Thread.currentThread().getName());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        AccountInfo ai;
        if (account != null) {
            try {
                ai = account.getInfo();
                Log.d("PJSUA ACCOUNT STATUS", ai.getRegStatus().toString());
                boolean isActive = ai.getRegIsActive();

                ai.delete();

                return isActive;

            } catch (Exception e) {
                Log.e("Failed account info", e.getMessage(), e);
                return false;
            }
        }

        return false;
    }

    /**
     * Selects which pjsip transport kind getTransportPort looks for; anything other than TCP maps
     * to UDP.
     */
    enum TransportType {
        TCP, UDP
    }

    /**
     * Walks the endpoint's transports and returns the port part of the first one with the
     * requested type. For "host:5060" that is the text after the last colon, "5060". Returns ""
     * when there is no endpoint, no match, or enumeration fails.
     */
    public String getTransportPort(TransportType transportType) {
        if (app == null) {
            return "";
        }

        pjsip_transport_type_e type = pjsip_transport_type_e.PJSIP_TRANSPORT_UDP;

        if (transportType == TransportType.TCP) {
            type = pjsip_transport_type_e.PJSIP_TRANSPORT_TCP;
        }

        try {
            app.ep.libRegisterThread(Thread.currentThread().getName());
        } catch (Exception e) {
            Log.e(TAG, "Failed to register thread", e);
        }

        try {
            IntVector transports = app.ep.transportEnum();
            for(int i = 0 ; i < transports.size() ; i++){
                int transportId = transports.get(i);
                TransportInfo info = app.ep.transportGetInfo(transportId);
                String address = info.getLocalAddress();
                Log.d(TAG, "Transport Address: " + address + " Type: " + info.getType().toString());
                if(info.getType() == type){
                    return address.substring(address.lastIndexOf(":") + 1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get transports", e);
            return "";
        }

        return "";
    }

    /**
     * After deinit the static app is null, so the next controller constructed builds and
     * initializes a new endpoint.
     */
    public void cleanup() {
        app.deinit();
        app = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Buddy updates are ignored; no BUDDY_STATE event is posted here.
     */
    @Override
    public void notifyBuddyState(MyBuddy buddy) {

    }

    @Override
    public void notifyCallState(MyCall call) {
        // Callbacks for any call other than currentCall, compared by call id, are dropped.
        if (currentCall == null || call.getId() != currentCall.getId()) {
            return;
        }
        CallInfo ci;
        try {
            ci = call.getInfo();
            Log.d(TAG, "Current call state: " + ci.getState() + " text: " + ci.getStateText());
            EventBus.getDefault().post(new PjsuaEvent(PjsuaEvent.CALL_STATE, ci));

            // Clearing currentCall on DISCONNECTED is what lets notifyIncomingCall accept the next
            // call.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                currentCall = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    @Override
    public void notifyCallMediaState(MyCall call) {

        // Posted for any call and without payload; listeners must query the current call
        // themselves.
        EventBus.getDefault().post(new PjsuaEvent(PjsuaEvent.CALL_MEDIA_STATE));
    }

    @Override
    public void notifyIncomingCall(MyCall call) {
        // Only one call is handled at a time: an incoming call arriving while currentCall is set
        // has its MyCall deleted and no event is posted.
        if (currentCall != null) {
            call.delete();
            return;
        }

        currentCall = call;

        EventBus.getDefault().post(new PjsuaEvent(PjsuaEvent.INCOMING_CALL));
    }

    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        // An expiration of 0 marks the response to an unregistration.
        String statusText = (expiration == 0)
                ? "Unregistration"
                : "Registration";

        // The status class is code / 100: 200 gives 2 and reads "Registration successful", while
        // 401 gives 4 and appends the reason after "failed:".
        if ((code.swigValue() / 100) == 2) {
            statusText += " successful";
        } else {
            statusText += (" failed: " + reason);
        }

        EventBus.getDefault().post(new PjsuaEvent(PjsuaEvent.REG_STATE, statusText));
        Log.d(TAG, "Registration status " + statusText);
    }

    @Override
    public void notifyChangeNetwork() {
        // The endpoint reacts to the network change before listeners are told about it.
        app.handleNetworkChange();
        EventBus.getDefault().post(new PjsuaEvent(PjsuaEvent.CHANGE_NETWORK));
    }

    /**
     * A missing file, or JSON lacking the "sipVideoMaps" array, is printed and ignored, leaving
     * maps from the resource in place.
     */
    private void loadVideoMapFromFile(Context context, String fileName) {
        try (InputStream is = new BufferedInputStream(
                new FileInputStream(new File(context.getFilesDir(), fileName)))) {
            loadVideoMapFromInputStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadVideoMapFromResource(Context context, String fileName) {
        // getIdentifier returns 0 when no raw resource has that name, so the id > 0 test skips
        // loading in that case.
        int id = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
        if (id > 0) {
            try (InputStream is = context.getResources().openRawResource(id)) {
                loadVideoMapFromInputStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole stream one byte at a time and decodes it as UTF-8. It expects a top-level
     * object holding a "sipVideoMaps" array of objects, each passed to SipVideoMap. The old list
     * is cleared only after that array is found; if an element then fails, the list keeps only the
     * entries before it.
     */
    private void loadVideoMapFromInputStream(InputStream is)
            throws JSONException, IOException, IndexOutOfBoundsException {
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        int c;
        while (-1 != (c = is.read())) {
            bytes.add((byte) c);
        }
        byte[] buff = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            buff[i] = bytes.get(i);
        }
        String jsonString = new String(buff, Charset.forName("UTF-8"));
        JSONObject json = new JSONObject(jsonString);
        JSONArray videoMapsList = json.getJSONArray("sipVideoMaps");
        sipVideoMaps.clear();
        for (int index = 0; index < videoMapsList.length(); index++) {
            sipVideoMaps.add(new SipVideoMap(videoMapsList.getJSONObject(index)));
        }
    }
}
