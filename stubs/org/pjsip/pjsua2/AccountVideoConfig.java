// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    private boolean autoTransmitOutgoing, autoShowIncoming;
    private int defaultCaptureDevice = -1;

    public void setAutoTransmitOutgoing(boolean on) {
        autoTransmitOutgoing = on;
    }

    public void setAutoShowIncoming(boolean on) {
        autoShowIncoming = on;
    }

    public int getDefaultCaptureDevice() {
        return defaultCaptureDevice;
    }
}
