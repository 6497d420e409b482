/*
 * Implements the custom ASIM SASL mechanism for Smack. Each server challenge is first checked for
 * an errorinfo JSON block and a reslut reason, and any nonzero error code becomes an
 * AKLoginException. Otherwise the challenge goes to a SaslClientMechanism, created lazily with
 * this object as its callback handler. Its answer is extended with client fields taken from the
 * static AsimConfig and Context, so initContext must run before authentication. handle supplies
 * the authentication id, password and realm that the SASL client asks for.
 */
package app.smack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.util.AKUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLMechanism;

public class SASLAsimMechanism extends SASLMechanism implements SaslCallbackHandler {

    private static enum State {
        INITIAL, RESPONSE_SENT, VALID_SERVER_RESPONSE
    }

    private State state = State.INITIAL;
    String response;
    byte[] challenge;
    int result;
    JSONObject errorInfo;
    String reason;
    SaslClientMechanism saslClient;

    String logTag = "SASLAsimMechanism";
    /**
     * Shared by every instance made through newInstance; set only by initContext.
     */
    private static AsimConfig config;
    private static Context context;

    public static void initContext(Context currentConText, AsimConfig config) {
        SASLAsimMechanism.context = currentConText;
        SASLAsimMechanism.config = config;
    }


    private static boolean verifyServerResponse = true;

    public static void setVerifyServerResponse(boolean verify) {
        verifyServerResponse = verify;
    }

    @Override
    protected void authenticateInternal(CallbackHandler cbh) throws SmackException {
        throw new UnsupportedOperationException("CallbackHandler not (yet) supported");
    }

    @Override
    protected byte[] getAuthenticationText() throws SmackException {
        return null;
    }

    @Override
    public String getName() {
        return "ASIM";
    }

    @Override
    public int getPriority() {
        return 37;
    }

    @Override
    public SASLAsimMechanism newInstance() {
        return new SASLAsimMechanism();
    }

    @Override
    public void checkIfSuccessfulOrThrow() throws SmackException {}


    @Override
    protected byte[] evaluateChallenge(byte[] challenge) throws SmackException {

        // An empty challenge is rejected before any parsing.
        if (challenge.length == 0) {
            throw new SmackException("Initial challenge has zero length");
        }
        this.challenge = challenge;
        String serverText;
        try {
            serverText = new String(challenge, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        // result is nonzero only when the challenge carried errorinfo, so errorInfo is set
        // whenever the branch below runs.
        result = parseServerResponse(serverText);

        Log.i(logTag, "whatTodo:" + result);
        if (result != 0) {
            String errStr = errorInfo.getString("description");
            // 905 is the fallback when reason matches none of the known failure strings; for
            // example reslut="failed-conflict" gives 901, and the thrown message is errorinfo's
            // description.
            int errorCode = 905;
            if (("failed-accountlocked").equals(reason)) {
                errorCode = 403;
            } else if (("failed-notauth").equals(reason)) {
                errorCode = 401;
            } else if (("failed-app-illegal").equals(reason)) {
                errorCode = 900;
            } else if (("failed-conflict").equals(reason)) {
                errorCode = 901;
            } else if (("failed-serverexpires").equals(reason)) {
                errorCode = 902;
            }
            throw new AKLoginException(errorCode, errStr);
        }

        byte[] responseBytes;
        try {
            // The SASL client's failure, rethrown as IllegalStateException, is wrapped back into a
            // SmackException.
            responseBytes = evaluateSaslChallenge(challenge);
        } catch (IllegalStateException e) {
            throw new SmackException(e);
        }
        response = new String(responseBytes);

        // The label is computed from the SASL client's answer alone, before the client fields are
        // appended.
        int checkLabel = LoginCheck.getCheckLabel_(context, response);
        // Appends comma-separated key=value fields; for example resource "phone" and version "10"
        // add ,resource=phone and ,version_code=10, and a null config value is appended as the
        // text null.
        response = response + ",asim-response=" + checkLabel +
                ",resource=" + config.getResource() +
                ",app_plt=" + "Android" +
                ",version_code=" + config.getVersion() +
                ",language=" + AKUtil.getLanguage()+
                ",access_token="+config.getAccessToken();

        // With LDAP enabled the mechanism's password is also sent as alias.
        if (config.isSupportLDAP()) {
            response = response + ",alias=" + password;
        }

        state = State.VALID_SERVER_RESPONSE;
        byte[] bytes = null;
        try {
            bytes = this.response.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Creates the SASL client on the first challenge and reuses it for later challenges of this
     * instance; the client calls back into handle for credentials.
     */
    byte[] evaluateSaslChallenge(byte[] challengeBytes) {
        if (saslClient == null) {

            HashMap<String, String> props = new HashMap<String, String>();
            saslClient = SaslClientFactory.getClient(
                    authenticationId,
                    "xmpp",
                    serviceName.toString(),
                    props,
                    this);
        }

        byte[] responseBytes = null;

        try {
            responseBytes = saslClient.evaluateChallenge(challengeBytes);
        } catch (SaslException e) {
            throw new IllegalStateException(e);
        }
        return responseBytes;
    }

    /**
     * Returns -1 only for a null challenge, otherwise the errorinfo errorcode (0 when errorinfo is
     * absent or has no errorcode), and records reason from the reslut key.
     */
    private int parseServerResponse(String strChallenge) {

        int intReturn = -1;

        if (strChallenge == null) {
            return intReturn;
        }
        int startIndex = 0;
        String demon = ",";

        if (strChallenge.contains("errorinfo=")) {
            // Skips the key plus one character and drops the final character, so errorinfo must be
            // the last field with its JSON inside one delimiter pair; for example a challenge
            // ending errorinfo="{"errorcode":3}" parses {"errorcode":3}.
            startIndex = strChallenge.indexOf("errorinfo=", 0) + "errorinfo=".length() + 1;
            errorInfo = JSONObject.parseObject(strChallenge.substring(startIndex, strChallenge.length() - 1));
        } else {
            errorInfo = null;
        }

        if (!strChallenge.contains(",")) {
            strChallenge += ",";
        }


        String[] splitStr = strChallenge.split(demon);

        int size = splitStr.length;
        if (size > 0) {
            intReturn = errorInfo != null ? errorInfo.getIntValue("errorcode") : 0;

            for (int i = 0; i < splitStr.length; i++) {
                // Each field is split on =, so the key is the text before the first = and the
                // value the text up to the next =.
                String[] valueItem = splitStr[i].split("=");
                if (valueItem.length > 0 && ("reslut").equals(valueItem[0])) {
                    String value = valueItem[1];
                    // Surrounding quotes are removed, so reslut="failed-notauth" and
                    // reslut=failed-notauth both set reason to failed-notauth.
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.replaceAll("\"", "");
                        Log.i(logTag, "value :" + value);
                    }
                    reason = value;
                }
            }
        }
        return intReturn;
    }

    /**
     * Answers the name, password and realm callbacks of the SASL client.
     */
    @Override
    public void handle(Callback[] callbacks)
            throws IOException, UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback) callbacks[i]).setName(authenticationId);
            } else if (callbacks[i] instanceof PasswordCallback) {
                PasswordCallback pwcb = (PasswordCallback) callbacks[i];
                // Prefers the password given to this mechanism and falls back to the connection
                // configuration's password when it is null or empty.
                String password = this.password;
                if (TextUtils.isEmpty(password)) {
                    password = connectionConfiguration.getPassword();
                }
                pwcb.setPassword(password.toCharArray());
            } else if (callbacks[i] instanceof RealmCallback) {
                ((RealmCallback) callbacks[i]).setText(serviceName.toString());
            } else if (callbacks[i] instanceof RealmChoiceCallback) {
                // a realm choice needs no answer
            } else {
                // Any other callback type aborts the handler, with the unanswered callback
                // attached.
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }

    /**
     * Returns true since ASIM supports 'authorization identities'.
     */
    @Override
    public boolean authzidSupported() {
        return true;
    }


    /**
     * Fluent holder for the client fields appended to each response; obtained from newBuilder
     * because the constructor is private, then passed to initContext.
     */
    public static class AsimConfig {

        String version;
        String resource;
        boolean ldapSupported;
        String accessToken;

        public String getVersion() {
            return version;
        }

        public AsimConfig setVersion(String version) {
            this.version = version;
            return this;
        }

        public String getResource() {
            return resource;
        }

        public AsimConfig setResource(String resource) {
            this.resource = resource;
            return this;
        }

        public AsimConfig supportLDAP(boolean bool) {
            this.ldapSupported = bool;
            return this;
        }

        public boolean isSupportLDAP() {
            return this.ldapSupported;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public AsimConfig setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public static AsimConfig newBuilder(){
            return new AsimConfig();
        }

        private AsimConfig(){
        }

    }
}
