// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private long timeoutSec;
    private boolean registerOnAdd;
    private String registrarUri;
    private long retryIntervalSec;
    public long getTimeoutSec() { return timeoutSec; }
    public void setRegisterOnAdd(boolean v) { registerOnAdd = v; }
    public void setRegistrarUri(String v) { registrarUri = v; }
    public void setRetryIntervalSec(long v) { retryIntervalSec = v; }
    public AccountRegConfig() { timeoutSec = 300; }
}
