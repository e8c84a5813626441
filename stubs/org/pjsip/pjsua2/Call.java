// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

/**
 * A call of the stand-in stack. Its state changes are reported through onCallState and
 * onCallMediaState as they happen; the remote party is played through Endpoint's remote methods.
 */
public class Call {
    private final Account account;
    private int id;
    String remoteUri = "";
    boolean remoteVideo;
    private int videoWindowId = -1;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private final AudioMedia audio = new AudioMedia();
    final StringBuilder receivedDigits = new StringBuilder();

    /** callId -1 makes a new outgoing call; an incoming call passes the id given to onIncomingCall. */
    public Call(Account account, int callId) {
        this.account = account;
        id = callId;
        if (callId >= 0) {
            Endpoint.instance().accept(this);
        }
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() throws Exception {
        return new CallInfo(id, state, remoteUri, remoteVideo, videoWindowId);
    }

    public boolean isActive() {
        return id >= 0 && state != pjsip_inv_state.PJSIP_INV_STATE_NULL
                && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (account == null || !dstUri.startsWith("sip:")) {
            throw new Exception("Invalid call to " + dstUri);
        }
        remoteUri = dstUri;
        id = Endpoint.instance().place(this);
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    public void answer(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            throw new Exception("Call " + id + " cannot be answered in state " + state);
        }
        int code = prm.getStatusCode().swigValue();
        if (code >= 300) {
            hangup(prm);
        } else if (code >= 200) {
            // An empty setting keeps the call's own, which takes the video that the remote party offers.
            CallSetting opt = prm.getOpt();
            if (remoteVideo && (opt.isEmpty() || opt.getVideoCount() > 0)) {
                videoWindowId = Endpoint.instance().openWindow();
            }
            connect();
        } else {
            setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (!isActive()) {
            throw new Exception("Call " + id + " is not active");
        }
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    public void dialDtmf(String digits) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("Call " + id + " has no active media");
        }
        receivedDigits.append(digits);
    }

    public Media getMedia(long index) {
        return index == 0 && state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? audio : null;
    }

    public void delete() {
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    void connect() {
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        onCallMediaState(new OnCallMediaStateParam());
    }

    void setState(pjsip_inv_state newState) {
        state = newState;
        Endpoint.instance().log("Call " + id + " with " + remoteUri + ": " + newState);
        onCallState(new OnCallStateParam());
    }
}
