// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class WindowHandle {
    Object window;

    public void setWindow(Object window) {
        this.window = window;
    }
}
