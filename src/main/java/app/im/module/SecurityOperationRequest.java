/*
 * Builds and parses the securityoperation IQ exchanged with the XMPP server. Outgoing requests
 * come from two constructors: a set that carries seccode, regcode and a request id, or a get that
 * carries an operation type, each serialized as JSON inside a req element. Replies are read by
 * SecurityOperationProvider, which creates an instance through the no-argument constructor and
 * feeds each text node to parseElementText. JSON text yields the reqid, and other text containing
 * "success" sets the success flag. The request flag decides which role getIQChildElementBuilder
 * serializes.
 */
package app.im.module;

import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

public class SecurityOperationRequest extends IQ {


    private String seccode, regcode;
    private String operationType;
    private boolean success = false;
    /**
     * True for instances built to be sent; false for parsed replies, which then serialize only the
     * success flag.
     */
    boolean request;
    /**
     * Stays empty for the get constructor; a parsed reply replaces it with the JSON reqid, or with
     * null if that key is absent.
     */
    private String reqId = "";

    public SecurityOperationRequest() {
        super("securityoperation", "http://akey.im/protocol/xmpp/iq/securityoperation");
    }

    public SecurityOperationRequest(String seccode, String regcode, String reqid) {
        super("securityoperation", "http://akey.im/protocol/xmpp/iq/securityoperation");
        this.seccode = seccode;
        this.regcode = regcode;
        this.reqId = reqid;
        setType(Type.set);
        request = true;
        try {

            // If the configured domain fails stringprep, the exception is only printed and the IQ
            // gets no recipient.
            setTo(JidCreate.domainBareFrom(AppConfigManager
                    .getInstance().getServer().getXmppDomain()));
        } catch (XmppStringprepException ex) {
            ex.printStackTrace();
        }
    }

    public SecurityOperationRequest(String operationtype) {
        super("securityoperation", "http://akey.im/protocol/xmpp/iq/securityoperation");
        this.operationType = operationtype;
        setType(Type.get);

        // Passes the domain string directly instead of going through JidCreate.
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        request = true;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening element tag before the child content is written.
        xml.append(">");
        if (request) {
            if (getType() == Type.set) {
                appendSetRequest(xml);
            } else {
                appendGetRequest(xml);
            }
        } else {
            // The reply form writes the literal text true or false.
            xml.append(success + "");
        }
        return xml;
    }

    public IQChildElementXmlStringBuilder appendSetRequest(IQChildElementXmlStringBuilder xml) {
        JSONObject js = new JSONObject();

        try {
            // org.json drops a key whose value is null, so a null code is left out of the JSON
            // rather than sent as null.
            js.put("seccode", seccode);
            js.put("regcode", regcode);
            js.put("reqid", reqId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is never null, so the req element is always written, even as {} when every
        // value was null.
        xml.optElement("req", js.toString());
        return xml;
    }

    public IQChildElementXmlStringBuilder appendGetRequest(IQChildElementXmlStringBuilder xml) {
        JSONObject js = new JSONObject();
        try {
            js.put("operationtype", operationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        xml.optElement("req", js.toString());
        return xml;
    }

    public static class SecurityOperationProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth)
                throws Exception {
            SecurityOperationRequest so = new SecurityOperationRequest();

            AppLogger.i("SecurityOperationRequest", "parset :" + parser.toString());
            boolean done = false;
            // Walks forward through the events until the closing securityoperation tag; text
            // anywhere inside, including in nested elements, goes to parseElementText.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    so.parseElementText(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("securityoperation")) {
                        done = true;
                    }
                }
            }
            return so;
        }
    }

    protected void parseElementText(XmlPullParser parser) throws Exception {
        try {

            String elementText = parser.getText();
            // A single "{" anywhere sends the text down the JSON path; text without one is checked
            // for the word success.
            if (elementText.contains("{")) {
                parseJsonText(elementText);
            } else {
                parseSuccessText(elementText);
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so a bad text node leaves the reply's fields
            // unchanged and the parse loop continues.
            e.printStackTrace();
        }
    }

    protected void parseSuccessText(String elementText) {
        try {
            // Matches any text that contains success as a substring; once set, the flag is never
            // cleared by later text.
            if (elementText.contains("success")) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void parseJsonText(String elementText) throws Exception {

        try {
            parseResultsJson(elementText);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getReqId() {
        return reqId;
    }

    private void parseResultsJson(String elementText) {
        AppLogger.i("SecurityOperationRequest", "parseResultsJson :" + elementText);
        com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSONObject.parseObject(elementText);
        // fastjson returns null for a missing reqid key, and that null replaces the earlier value.
        reqId = obj.getString("reqid");
        AppLogger.i("SecurityOperationRequest", "parseResultsJson end " + reqId);
    }

    /**
     * For example, "ab-12" gives true, while "ab12" or null gives false.
     */
    public static boolean checkReqid(String reqid) {
        if (reqid != null && reqid.contains("-")) {
            return true;
        }
        return false;
    }

    public static class ErrorResult {

        private String errorMsg = "";
        private String description = "";
        private int returnCode;

        public String getErrormsg() {

            return errorMsg;
        }

        public void setErrormsg(String errormsg) {
            this.errorMsg = errormsg;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getReturn_code() {
            return returnCode;
        }

        public void setReturn_code(int return_code) {
            this.returnCode = return_code;
        }

        /**
         * Null or empty input returns the defaults: empty strings and a return code of 0.
         * Otherwise missing string keys become null, and a missing return_code becomes 0 through
         * getIntValue.
         */
        public static ErrorResult parseJson(String json) {
            ErrorResult err = new ErrorResult();
            if (json == null || json.isEmpty()) {
                return err;
            }

            com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSONObject.parseObject(json);
            err.description = obj.getString("description");
            err.errorMsg = obj.getString("errormsg");
            err.returnCode = obj.getIntValue("return_code");
            return err;
        }

    }
}
