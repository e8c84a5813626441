// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class VideoWindow {
    private final int id;
    private VideoWindowHandle handle;

    public VideoWindow(int id) {
        this.id = id;
    }

    public void setWindow(VideoWindowHandle handle) {
        this.handle = handle;
    }
}
