// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class LogEntry {
    private int level;
    private String msg;
    public int getLevel() { return level; }
    public String getMsg() { return msg; }
}
