// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class TransportInfo {
    private final pjsip_transport_type_e type;
    private final String localAddress;

    TransportInfo(pjsip_transport_type_e type, String localAddress) {
        this.type = type;
        this.localAddress = localAddress;
    }

    public pjsip_transport_type_e getType() {
        return type;
    }

    public String getLocalAddress() {
        return localAddress;
    }
}
