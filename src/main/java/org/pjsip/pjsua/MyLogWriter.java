package org.pjsip.pjsua;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/*
 * Subclass to redirect PJSIP log output.
 */
class MyLogWriter extends LogWriter {
    /**
     * Each PJSIP log entry's message goes to standard output as one line.
     */
    public void write(LogEntry entry) {
	System.out.println(entry.getMsg());
    }
}
