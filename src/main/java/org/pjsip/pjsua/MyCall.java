/*
 * A call that wires its media when the library reports a media change. For each active stream,
 * audio is routed both ways through the endpoint's sound devices, and incoming video sets vidWin.
 * State changes and media changes are both forwarded to MyApp.observer. That means MyApp.init must
 * have set the observer and endpoint first.
 */
package org.pjsip.pjsua;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * A call of an account. Active audio is connected to the sound device, an incoming video stream
 * gives vidWin, and state and media changes go to the app's observer.
 */
class MyCall extends Call {
    /**
     * Null until an active video stream with an incoming window arrives. With several such
     * streams, the last one in the media list wins.
     */
    VideoWindow vidWin;

    MyCall(MyAccount acc, int callId) {
        super(acc, callId);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        MyApp.observer.notifyCallState(this);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            // getInfo can throw once the call is gone. The method then returns without notifying
            // the observer.
            ci = getInfo();
        } catch (Exception e) {
            return;
        }
        for (int i = 0; i < ci.getMedia().size(); i++) {
            CallMediaInfo cmi = ci.getMedia().get(i);
            // Only active streams are connected. Inactive ones are left untouched.
            if (cmi.getStatus() != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                continue;
            }
            // The media index i in CallInfo matches getMedia(i). The null check skips an index
            // that has no media object.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && getMedia(i) != null) {
                AudioMedia am = AudioMedia.typecastFromMedia(getMedia(i));
                // Remote audio goes to the playback device, and the next line sends the capture
                // device to the remote side, so both directions are connected.
                am.startTransmit(MyApp.ep.audDevManager().getPlaybackDevMedia());
                MyApp.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
            } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO && cmi.getVideoIncomingWindowId() >= 0) {
                vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
            }
        }
        // Sent after the whole loop, so the observer sees vidWin and the audio connections already
        // set.
        MyApp.observer.notifyCallMediaState(this);
    }
}
