// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final pjmedia_type type;
    private final pjsua_call_media_status status;

    CallMediaInfo(pjmedia_type type, pjsua_call_media_status status) {
        this.type = type;
        this.status = status;
    }

    public pjmedia_type getType() {
        return type;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }

    /** The remote parties here send no video, so there is never an incoming video window. */
    public int getVideoIncomingWindowId() {
        return -1;
    }
}
