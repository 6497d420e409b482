// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class EpConfig {
    private LogConfig logConfig = new LogConfig();
    private UaConfig uaConfig = new UaConfig();
    public LogConfig getLogConfig() { return logConfig; }
    public UaConfig getUaConfig() { return uaConfig; }
}
