// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class CodecInfo {
    private String codecId;
    public String getCodecId() { return codecId; }
}
