/*
 * Requests deletion of specific messages from a one-to-one chat session, identified by the session
 * ID and a list of sequence numbers. It reads the server's answer as a ChatMessageDeleteResponse.
 * The request goes out as a Base64-encoded ChatMessageDeleteRequest protobuf inside a req element.
 * The nested Provider builds an empty instance through the private constructor, decodes every text
 * event until the closing "singlechatmessage" tag, and exposes the decoded result through
 * getmDelSingleMsgResult.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeleteSingleChatMessageIQ extends IQ {
    private final String logTag = "DelSingleChatMsgExtension";

    private final String sessionId;

    private List<Long> seqNos;

    public Akeychat.ChatMessageDeleteResponse getmDelSingleMsgResult() {
        return mDelSingleMsgResult;
    }

    private Akeychat.ChatMessageDeleteResponse mDelSingleMsgResult;

    /**
     * Used only by Provider. The null session ID and list make serialization write an empty child
     * element.
     */
    private DeleteSingleChatMessageIQ() {
        super("singlechatmessage", "http://akey.im/protocol/xmpp/iq/singlechatmessage#delete");
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = null;
        this.seqNos = null;
    }

    public DeleteSingleChatMessageIQ(String sesId, List<Long> seqNos) {
        super("singlechatmessage", "http://akey.im/protocol/xmpp/iq/singlechatmessage#delete");
        // Both constructors use type get, even for this deleting request.
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = sesId;
        this.seqNos = seqNos;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        // A req element is written only when there is a session ID and at least one sequence
        // number. A null or empty list produces an empty child element.
        if (sessionId != null && seqNos != null && seqNos.size() > 0) {
            Akeychat.ChatMessageDeleteRequest.Builder b = Akeychat.ChatMessageDeleteRequest.newBuilder();
            b.setSessionId(sessionId);
            // Sequence numbers are added in list order, so the list [5, 7] is encoded as 5
            // followed by 7.
            for (int i = 0; i < seqNos.size(); i ++) {
                b.addSeqNos(seqNos.get(i));
            }
            String text = Base64Codec.encodeBytes(b.build().toByteArray());

            xml.optElement("req", text);
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception  {
        String resultText = "";
        try {
            resultText = parser.getText();
            // The text is Base64-decoded and parsed as a protobuf. If that fails, the exception is
            // logged and mDelSingleMsgResult keeps its prior value.
            mDelSingleMsgResult = Akeychat.ChatMessageDeleteResponse.parseFrom(Base64Codec.decode(resultText));
            AppLogger.i(logTag , "parse result text:" + resultText);
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
            return;
        }
    }

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            DeleteSingleChatMessageIQ result = new DeleteSingleChatMessageIQ();
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                // Each text event before the closing tag is decoded, so a later text that decodes
                // successfully replaces an earlier result.
                if(eventType == XmlPullParser.TEXT){

                    result.parseResult(xmlPullParser);

                }else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("singlechatmessage")) {
                        done = true;
                    }
                }
            }
            return result;
        }
    }
}
