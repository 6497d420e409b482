/*
 * Registers or unregisters this device for push delivery through a set IQ sent from the user's JID
 * to the server domain. The two-argument constructor records whether to add or remove and the push
 * type. getIQChildElementBuilder then writes a JSON object under req, reading the username and,
 * for one push type, the device token from AppConfigManager at serialization time. The no-arg
 * constructor leaves pushType null, so such an instance sends an empty child element.
 */
package app.smack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import app.chat.utils.StringUtils2;
import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;

public class XiaomiPushIq extends IQ {

    private final String extensionName = "PushClientExtension";

    private final String usernameKey = "username";
    private final String phoneTypeKey = "phonetype";
    private final String operationKey = "operation";

    private final String androidValue = "android";
    private final String addValue = "add";
    private final String removeValue = "remove";

    private String deviceTokenKey = "deviceToken";

    private static String pushServiceTypeKey = "pushServiceType";
    private String pushType;

    private boolean addFlag = false;
    /**
     * Filled during serialization, not in the constructor, and holds the token last read from
     * configuration.
     */
    private String hwPushToken;

    private String pushKitTokenKey = "pushKitDeviceToken";
    private String supportMcuKey = "supportMCU";

    public XiaomiPushIq() {
        super("xiaomipush", "http://akey.im/protocol/xmpp/iq/xiaomipush");
    }

    public XiaomiPushIq(boolean addFlag,String pushType) {
        super("xiaomipush", "http://akey.im/protocol/xmpp/iq/xiaomipush");
        this.pushType = pushType;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

        // The sender JID comes from the configured username through the app's JID helper.
        String from = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
        setFrom(from);

        this.addFlag = addFlag;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        // With a null or empty pushType, the req element is left out entirely, even for a remove.
        if (!TextUtils.isEmpty(pushType)) {
            JSONObject arg = new JSONObject();

            arg.put(usernameKey, AppConfigManager.getInstance().getUsername());

            // An add sends the username, operation add, phonetype android, an empty push-kit token
            // and supportMCU true.
            if (addFlag) {
                arg.put(operationKey, addValue);
                arg.put(phoneTypeKey, androidValue);
                arg.put(pushKitTokenKey, "");
                arg.put(supportMcuKey, true);

                // Only the Huawei push service sends its type and device token.
                if ("huawei".equals(pushType)) {
                    arg.put(pushServiceTypeKey, pushType);
                    hwPushToken = AppConfigManager.getInstance().getHWPushToken();
                    arg.put(deviceTokenKey,hwPushToken);
                }
            } else {
                // A remove sends only the username and operation remove, for example
                // {"username":"ann","operation":"remove"}.
                arg.put(operationKey, removeValue);
            }

            // The JSON object is written as text, so the server receives the JSON string as the
            // req element's content.
            xml.optElement("req", arg.toString());
        }
        return xml;
    }
}
