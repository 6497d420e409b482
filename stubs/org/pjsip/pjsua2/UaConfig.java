// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class UaConfig {
    private StringVector stunServer = new StringVector();
    private String userAgent;
    public void setStunServer(StringVector v) { stunServer = v; }
    public void setUserAgent(String v) { userAgent = v; }
}
