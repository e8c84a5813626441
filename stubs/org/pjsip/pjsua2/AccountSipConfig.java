// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public void setAuthCreds(AuthCredInfoVector creds) {
        authCreds = creds;
    }
}
