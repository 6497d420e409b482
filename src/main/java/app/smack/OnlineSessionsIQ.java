/*
 * Requests the list of the user's online desktop sessions and converts the reply into
 * OnlineSession objects. A request instance writes no payload. The provider creates a non-request
 * instance, passes each text event to parseResponse and stops at the closing desktopsession tag.
 * parseResponse decodes the Base64 protobuf and, on return code 0, fills the session list and
 * count that the two getters expose.
 */
package app.smack;

import app.im.module.OnlineSession;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.OnlineSessionsManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;


import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class OnlineSessionsIQ extends IQ {

    public long getmTotalCount() {
        return totalCount;
    }

    public List<OnlineSession> getmOnlineSessions() {
        return onlineSessions;
    }

    private final String logTag = "QueryOnlineSessionsIQ";
    private Akeychat.DesktopSessionGetResponse response;
    private String resultXml;
    private List<OnlineSession> onlineSessions;
    private long totalCount;
    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public OnlineSessionsIQ(Boolean isRequest) {
        super("desktopsession", "http://messenger.example/protocol/xmpp/iq/onlinedesktopsessions");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.isRequest = isRequest;
    }

    private boolean isRequest;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // A request sends only the closed, empty child element; a parsed instance echoes its raw
        // text as a result element.
        if (!isRequest) {
            if (resultXml != null)
                xml.optElement("result", resultXml);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultXml = parser.getText();
            response = Akeychat.DesktopSessionGetResponse.parseFrom(Base64Codec.decode(resultXml));
            AppLogger.i(logTag, "parse response online sessions:" + response.toString());
            // Any non-zero return code, or a decode failure, leaves onlineSessions null and
            // totalCount 0 on a fresh instance.
            if (response != null && response.getResult().getReturnCode() == 0) {
                // The list is created once and then appended to, so if the provider sees several
                // text events, the sessions from each successful one accumulate.
                if (onlineSessions == null) {
                    onlineSessions = new ArrayList<OnlineSession>();
                }
                // The count is the number of entries in the reply, not the size of the converted
                // list. With 3 entries of which one converts to null, totalCount is 3 while the
                // list holds 2.
                totalCount = response.getDesktopsessionsCount();
                for (Akeychat.DesktopDessionInfo tmp : response.getDesktopsessionsList()) {
                    if (tmp != null) {
                        // A failure converting one entry is printed and skipped, so the rest of
                        // the list is still built.
                        try {
                            OnlineSession session = OnlineSessionsManager.getInstance().generateOneSession(tmp);
                            if (session != null) {
                                onlineSessions.add(session);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class OnlineSessionsProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int actualDepth) throws Exception {
            OnlineSessionsIQ iq = new OnlineSessionsIQ(false);
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("desktopsession")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
}
