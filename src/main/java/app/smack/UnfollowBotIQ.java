/*
 * Builds the set-type IQ that sends an unsubscribe request for a bot, identified by an inner id,
 * and parses the server's protobuf reply. An outgoing request carries the protobuf request as
 * base64 in a req element. The provider creates a reply instance through the private constructor.
 * It then passes every text node inside the element to parseResult until the closing
 * unsubscribebot tag.
 */
package app.smack;

import app.util.Base64Codec;
import app.chat.utils.AppLogger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 取消关注
 */

public class UnfollowBotIQ extends ProtocolIQ {

    private final String logTag = "UnfollowBotIQ";
    Akeychat.UnSubscribeBotResponse response;
    private final String innerId;
    private String result;
    /**
     * True only for instances built with the public constructor; it decides whether the child
     * element holds the encoded request or the stored result text.
     */
    private boolean request;

    private UnfollowBotIQ() {
        super("unsubscribebot", "http://akey.im/protocol/xmpp/iq/unsubscribebot", null);
        innerId = null;
    }

    public UnfollowBotIQ(String innerId, JidPair jids) { //取消关注
        super("unsubscribebot", "http://akey.im/protocol/xmpp/iq/unsubscribebot", jids);
        setType(Type.set);
        this.innerId = innerId;
        request = true;
    }

    public Akeychat.UnSubscribeBotResponse getmProtoResponse() {
        return response;
    }

    public String getResult() {
        return result;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag of the child element before any children are appended.
        xml.append(">");
        if (request) {
            Akeychat.UnSubscribeBotRequest.Builder request = Akeychat.UnSubscribeBotRequest.newBuilder();
            request.setInnerId(innerId);
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        } else {
            xml.optElement("result", result);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws
            Exception {
        try {
            result = parser.getText();
            // The text is base64 of the protobuf reply. A decode or parse error is only logged,
            // which leaves response null while result keeps the raw text.
            response = Akeychat.UnSubscribeBotResponse.parseFrom(Base64Codec.decode(result));
            AppLogger.i(logTag, "start parse result unfollow:" + result);
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class UnfollowBotIQProvider extends IQProvider {

        public UnfollowBotIQProvider() {
        }

        public IQ parse(XmlPullParser parser, int initialDepth)
                throws Exception {
            UnfollowBotIQ extension = new UnfollowBotIQ();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                // Each text node overwrites the previous result, so with several nodes the last
                // one wins.
                if (eventType == XmlPullParser.TEXT) {
                    extension.parseResult(parser);
                }


                if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("unsubscribebot")) {
                    done = true;
                }
            }

            return extension;
        }
    }
}
