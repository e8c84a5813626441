// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class AccountInfo {
    private final boolean regIsActive;
    private final pjsip_status_code regStatus;

    AccountInfo(boolean regIsActive, pjsip_status_code regStatus) {
        this.regIsActive = regIsActive;
        this.regStatus = regStatus;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }

    public pjsip_status_code getRegStatus() {
        return regStatus;
    }

    public void delete() {
    }
}
