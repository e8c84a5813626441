// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

/**
 * Holds the account's ID URI and its registration, SIP, NAT and video settings; Account.create
 * checks the ID URI, and setRegistration reads the registration settings.
 */
public class AccountConfig {
    private String idUri = "";
    private AccountRegConfig regConfig = new AccountRegConfig();
    private AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();

    public void setIdUri(String uri) {
        idUri = uri;
    }

    public String getIdUri() {
        return idUri;
    }

    public void setRegConfig(AccountRegConfig config) {
        regConfig = config;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public void setSipConfig(AccountSipConfig config) {
        sipConfig = config;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public AccountVideoConfig getVideoConfig() {
        return videoConfig;
    }
}
