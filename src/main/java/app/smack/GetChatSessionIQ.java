/*
 * Requests one chat session by id and reads the server's reply in the same IQ type. The sessionId
 * constructor builds a get IQ from username@domain to the XMPP domain. getIQChildElementBuilder
 * then wraps a Base64-encoded protobuf ChatSessionRequest in a req element. The no-arg constructor
 * serves the Provider, which hands each text node under the element to parseResult. parseResult
 * decodes that text into the ChatSessionResponse returned by getResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;
import app.chat.utils.AppLogger;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetChatSessionIQ extends IQ {
    /**
     * True only through the sessionId constructor; it decides whether a req element is written, so
     * reply instances serialize with an empty child.
     */
    private boolean isRequest;
    private String sessionId;
    private String rawResponse;
    public Akeychat.ChatSessionResponse getResponse() {
        return response;
    }

    private Akeychat.ChatSessionResponse response;
    private final String tag = "GetOneChatSession";

    public GetChatSessionIQ() {
        super("getchatsession", "http://akey.im/protocol/xmpp/iq/getchatsession");
    }

    public GetChatSessionIQ(final String sessionId) {
        super("getchatsession", "http://akey.im/protocol/xmpp/iq/getchatsession");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // From is the bare address username@domain, with no resource part.
        this.setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        isRequest = true;
        this.sessionId = sessionId;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Ends the child element's start tag so that the req element appended next is nested
        // inside it.
        xml.append(">");
        if (isRequest) {
            Akeychat.ChatSessionRequest.Builder builder = Akeychat.ChatSessionRequest.newBuilder();
            builder.setSessionId(sessionId);
            // The request is binary protobuf carried as Base64 text, the same encoding parseResult
            // expects in replies.
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }

        return xml;
    }

    /**
     * Any Base64 or protobuf failure sets response to null, so a null from getResponse means the
     * reply text could not be read.
     */
    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            rawResponse = parser.getText();
            response = Akeychat.ChatSessionResponse.parseFrom(Base64Codec.decode(rawResponse));
            AppLogger.i(tag, "we get result:" + rawResponse + ",response;" + response.getChatSession().toString());
        } catch (Exception e) {
            response = null;
            e.printStackTrace();
        }
    }


    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            GetChatSessionIQ iQ = new GetChatSessionIQ();
            boolean done = false;
            String eleName;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    //single chat session
                    iQ.parseResult(xmlPullParser);
                    // Text nodes skip the name lookup; only end tags are compared with the IQ
                    // element name.
                    continue;
                } else {
                    eleName = xmlPullParser.getName();
                    if (eventType == XmlPullParser.END_TAG) {
                        // Parsing ends on the closing getchatsession tag, leaving the parser
                        // positioned on that end tag.
                        if (eleName.equals("getchatsession")) {
                            done = true;
                        }
                    }
                }
            }
            return iQ;
        }
    }
}
