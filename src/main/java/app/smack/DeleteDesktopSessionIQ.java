/*
 * Sends a request to delete one desktop session by ID, and parses the server's protobuf reply into
 * an OpBaseResult. The public constructor marks the instance as a delete request. Serialization
 * then writes the session ID as a Base64-encoded SessionID protobuf inside a req element. The
 * nested Provider builds a non-request instance, feeds each text event to parseResult and stops at
 * the closing "desktopsession" tag. A parsed instance serializes its raw result text instead.
 */
package app.smack;

import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;

public class DeleteDesktopSessionIQ extends IQ {
    private final String logTag = "DeleteDesktopSessionIQ";

    private final String sessionId;
    private boolean isDelete;

    /**
     * Used only by Provider. With isDelete false and a null session ID, serialization writes only
     * the received result text.
     */
    private DeleteDesktopSessionIQ() {
        super("desktopsession", "http://akey.im/protocol/xmpp/iq/deletedesktopsession");
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = null;
        this.isDelete = false;
    }

    public DeleteDesktopSessionIQ(String sessionId) {
        super("desktopsession", "http://akey.im/protocol/xmpp/iq/deletedesktopsession");
        // Only this constructor marks the instance as a delete request with type set.
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = sessionId;
        this.isDelete = true;
    }

    public Akeychat.OpBaseResult getmResponse() {
        return this.response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isDelete) {
            String deletingSessionId = this.sessionId;
            // If the session ID is null or empty, no req element is written. The child element
            // stays empty, and the only other effect is a log line.
            if (!TextUtils.isEmpty(deletingSessionId)){
                Akeychat.SessionID.Builder b = Akeychat.SessionID.newBuilder();
                b.setSessionid(deletingSessionId);
                // The session ID travels as a SessionID protobuf that is serialized to bytes and
                // then Base64-encoded as text.
                String text = Base64Codec.encodeBytes(b.build().toByteArray());

                xml.optElement("req", text);
            }else {
                AppLogger.i(logTag, "we set null sessionid");
            }

        }else{
            if (resultText != null) {
                xml.optElement("result", resultText);
            }
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception  {
        try {

            // resultText is assigned before decoding. If Base64 or protobuf parsing then fails,
            // resultText holds the new text while response keeps its previous value, or null if
            // none was parsed.
            resultText = parser.getText();
            response = Akeychat.OpBaseResult.parseFrom(Base64Codec.decode(resultText));
            AppLogger.i(logTag, "parse response response:" + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(logTag, "encounter excp in parse results:" + e.getMessage());
        }
    }

    private String resultText;

    private Akeychat.OpBaseResult response;

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            DeleteDesktopSessionIQ iq = new DeleteDesktopSessionIQ();
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                // Every text event inside the element is handed to parseResult, so the last text
                // that decodes successfully decides the response.
                if(eventType == XmlPullParser.TEXT){

                    iq.parseResult(xmlPullParser);

                }else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("desktopsession")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
}
