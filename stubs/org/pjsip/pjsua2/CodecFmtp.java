// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class CodecFmtp {
    private String name;
    private String val;
    public String getName() { return name; }
    public String getVal() { return val; }
}
