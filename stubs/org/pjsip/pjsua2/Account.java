// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

/**
 * An account of the stand-in stack. There is no SIP server behind it: a registration with a
 * registrar URI succeeds at once and is reported through onRegState.
 */
public class Account {
    private AccountConfig cfg;
    private boolean regIsActive;
    private pjsip_status_code regStatus;

    public void create(AccountConfig cfg) throws Exception {
        if (!cfg.getIdUri().startsWith("sip:")) {
            throw new Exception("Invalid account URI " + cfg.getIdUri());
        }
        this.cfg = cfg;
        Endpoint.instance().accounts.add(this);
    }

    public void setRegistration(boolean renew) throws Exception {
        if (!cfg.getRegConfig().getRegistrarUri().startsWith("sip:")) {
            throw new Exception("Account " + cfg.getIdUri() + " has no registrar");
        }
        regStatus = pjsip_status_code.PJSIP_SC_OK;
        regIsActive = renew;
        long expiration = renew ? cfg.getRegConfig().getTimeoutSec() : 0;
        Endpoint.instance().log(cfg.getIdUri() + " registration at " + cfg.getRegConfig().getRegistrarUri()
                + ": 200 OK, expires " + expiration);
        onRegState(new OnRegStateParam(regStatus, "OK", expiration));
    }

    public AccountInfo getInfo() throws Exception {
        return new AccountInfo(regIsActive, regStatus);
    }

    boolean isRegistered() {
        return regIsActive;
    }

    public void delete() {
        regIsActive = false;
        Endpoint.instance().accounts.remove(this);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}
