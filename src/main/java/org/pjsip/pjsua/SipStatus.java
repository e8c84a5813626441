/*
 * Value holder returned by PjsuaService.getStatus: registration state, TCP port, controller
 * present, call active.
 */
package org.pjsip.pjsua;

public class SipStatus {
    boolean status;
    String port;
    boolean serviceStarted;
    boolean onCall;

    SipStatus(boolean status, String port, boolean serviceStarted, boolean onCall) {
        this.status = status;
        this.port = port;
        this.serviceStarted = serviceStarted;
        this.onCall = onCall;
    }
}
