/*
 * Fetches messages from one chat session. The three-argument constructor stores the session id, a
 * message sequence number and a length, and getIQChildElementBuilder sends them as a Base64
 * protobuf in a get IQ. The provider builds a bare instance, decodes each text event through
 * parseResponse into a ChatSessionMessageGetResponse, and stops at the closing sessionmessage tag.
 * Callers read the decoded result with getmResponse, which stays null if nothing decoded.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SessionMessageGetIq extends IQ {

    private boolean requestMode;
    private String responseText;
    private String sessionId;
    private long messageSeqNo;
    /**
     * Sent as the protobuf's len field without range checks; zero or negative values pass through
     * unchanged.
     */
    private long length;

    private Akeychat.ChatSessionMessageGetResponse response;

    public Akeychat.ChatSessionMessageGetResponse getmResponse() {
        return response;
    }

    public SessionMessageGetIq(String sessionId, long messageSeqNo, long length) {
        super("sessionmessage", "http://akey.im/protocol/xmpp/iq/sessionmessage");
        // Marks the instance as a request; parsed instances keep false and take the else branch.
        requestMode = true;

        this.sessionId = sessionId;
        this.messageSeqNo = messageSeqNo;
        this.length = length;

        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public SessionMessageGetIq() {
        super("sessionmessage", "http://akey.im/protocol/xmpp/iq/sessionmessage");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (requestMode) {

            Akeychat.ChatSessionMessageGetRequest.Builder builder = Akeychat.ChatSessionMessageGetRequest.newBuilder();

            // Generated protobuf setters reject null, so sessionId must be non-null when the IQ is
            // serialized.
            builder.setSessionId(this.sessionId);
            builder.setMessageSeqNo(this.messageSeqNo);
            builder.setLen(this.length);

            Akeychat.ChatSessionMessageGetRequest rawRequest = builder.build();
            byte[] data = rawRequest.toByteArray();
            String base64Text = Base64Codec.encodeBytes(data);

            xml.optElement("req", base64Text);

        } else {
        	
            // Parsed instances serialize a fixed text under result, not the received responseText.
            xml.optElement("result", "pull some messages ");
        }

        return xml;
    }
    
    /**
     * responseText is set before decoding, so it keeps the raw text even when Base64 or protobuf
     * parsing fails. That failure is printed and response stays null.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			responseText = parser.getText();
			byte[] data = Base64Codec.decode(responseText);
       	    response = Akeychat.ChatSessionMessageGetResponse.parseFrom(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

    public static class SessionMessageGetProvider extends IQProvider {
        public SessionMessageGetProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			
            // A fresh instance per reply, so response starts null and is filled only by a
            // successful parseResponse.
            SessionMessageGetIq iqPacket = new SessionMessageGetIq();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                	iqPacket.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("sessionmessage")) {
                    done = true;
                }
            }
                       

            return iqPacket;

        }
    }
}
