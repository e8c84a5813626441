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
        if (Endpoint.instance() != null) {
            Endpoint.instance().log("video window " + id + " shows " + getWindow());
        }
    }

    /** The window (an Android Surface) of the handle last given, so that a run can see it. */
    public Object getWindow() {
        return handle == null ? null : handle.getHandle().window;
    }
}
