// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class LogConfig {
    private LogWriter writer;

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    public LogWriter getWriter() {
        return writer;
    }
}
