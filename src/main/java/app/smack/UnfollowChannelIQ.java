/*
 * Builds the set-type IQ that sends an unsubscribe request for a channel and parses the server's
 * protobuf reply. It is addressed from the current user's JID to the configured XMPP domain. A
 * request encodes the channel id in a protobuf request and sends it as base64 in a req element.
 * The provider creates a reply instance through the private constructor and passes each text node
 * inside the element to parseResult until the closing unsubscribechannel tag.
 */
package app.smack;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 取消关注
 */

public class UnfollowChannelIQ extends IQ {

    private final String logTag = "UnfollowChannelIQ";
    Akeychat.UnSubscribeChannelResponse response;
    private final String channelId;
    private String result;
    /**
     * Set only by the public constructor; it chooses between writing the encoded request and
     * writing the stored result text.
     */
    private boolean request;

    /**
     * Used by the provider for replies. It still looks up the server domain and the current user,
     * so parsing needs those managers to be ready.
     */
    private UnfollowChannelIQ() {
        super("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        channelId = null;
    }

    public UnfollowChannelIQ(String channelId) { //取消关注
        super("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.channelId = channelId;
        request = true;
    }

    public Akeychat.UnSubscribeChannelResponse getmProtoResponse() {
        return response;
    }

    public String getResult() {
        return result;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (request) {
            Akeychat.UnSubscribeChannelRequest.Builder request = Akeychat.UnSubscribeChannelRequest.newBuilder();
            // The channel id goes into the protobuf field named inner id.
            request.setInnerId(channelId);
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
            // Decoding or parsing errors are logged and leave response null, while result keeps
            // the raw text; with several text nodes the last one wins.
            response = Akeychat.UnSubscribeChannelResponse.parseFrom(Base64Codec.decode(result));
            AppLogger.i(logTag, "start parse result unfollow:" + result);
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class UnfollowChannelIQProvider extends IQProvider {

        public UnfollowChannelIQProvider() {
        }

        public IQ parse(XmlPullParser parser, int initialDepth)
                throws Exception {
            UnfollowChannelIQ extension = new UnfollowChannelIQ();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    extension.parseResult(parser);
                }


                if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("unsubscribechannel")) {
                    done = true;
                }
            }

            return extension;
        }
    }
}
