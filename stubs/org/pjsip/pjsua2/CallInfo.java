// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final boolean remoteVideo;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    /** Once confirmed, the call has active audio, and active video when a video window was set up. */
    CallInfo(int id, pjsip_inv_state state, String remoteUri, boolean remoteVideo, int videoWindowId) {
        this.id = id;
        this.state = state;
        this.remoteUri = remoteUri;
        this.remoteVideo = remoteVideo;
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, -1));
            if (videoWindowId >= 0) {
                media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_VIDEO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, videoWindowId));
            }
        }
    }

    public int getId() {
        return id;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    /** The video streams of the remote party's offer. */
    public long getRemVideoCount() {
        return remoteVideo ? 1 : 0;
    }
}
