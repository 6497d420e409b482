// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private String contactUri;
    private String contentType;
    private String fromUri;
    private String msgBody;
    private String toUri;
    public String getContactUri() { return contactUri; }
    public String getContentType() { return contentType; }
    public String getFromUri() { return fromUri; }
    public String getMsgBody() { return msgBody; }
    public String getToUri() { return toUri; }
}
