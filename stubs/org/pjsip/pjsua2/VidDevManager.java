// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

/** No camera here: the capture orientation is only kept. */
public class VidDevManager {
    private pjmedia_orient orient = pjmedia_orient.PJMEDIA_ORIENT_UNKNOWN;

    public void setCaptureOrient(int devId, pjmedia_orient orient, boolean keepDevice) {
        this.orient = orient;
    }
}
