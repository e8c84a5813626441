// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class TransportConfig {
    private int port;

    /** 0, the default, lets the system pick a free port. */
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
