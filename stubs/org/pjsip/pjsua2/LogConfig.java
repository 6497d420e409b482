// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class LogConfig {
    private long decor;
    private long consoleLevel;
    private long level;
    private LogWriter writer = new LogWriter();
    public long getDecor() { return decor; }
    public void setDecor(long v) { decor = v; }
    public void setConsoleLevel(long v) { consoleLevel = v; }
    public void setLevel(long v) { level = v; }
    public void setWriter(LogWriter v) { writer = v; }
}
