/*
 * Pairs a phone number with a request id; the no-argument constructor leaves both null until the
 * setters fill them.
 */
package app.im.module;

public class PhoneRequest {
    private String phoneNum;
    private String reqId;

    public PhoneRequest(String phoneNum,String reqId) {
        this.phoneNum = phoneNum;
        this.reqId = reqId;
    }

    public PhoneRequest() { }

    public String getmPhoneNum() {
        return phoneNum;
    }

    public void setmPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
}
