// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class CallOpParam {
    private CallSetting opt = new CallSetting();
    private pjsip_status_code statusCode;
    public CallSetting getOpt() { return opt; }
    public void setOpt(CallSetting v) { opt = v; }
    public pjsip_status_code getStatusCode() { return statusCode; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
    public CallOpParam() { }
    public CallOpParam(boolean useDefaultCallSetting) { }
}
