// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private long retryIntervalSec;
    private long timeoutSec = 300;

    public void setRegistrarUri(String uri) {
        registrarUri = uri;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setRetryIntervalSec(long sec) {
        retryIntervalSec = sec;
    }

    public long getTimeoutSec() {
        return timeoutSec;
    }
}
