// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

/** The defaults: the transport gets a free port of this machine. */
public class TransportConfig {
}
