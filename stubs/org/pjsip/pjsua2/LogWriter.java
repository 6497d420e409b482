// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): log sink, subclassed by the app
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) { }
}
