/*
 * Subscribes the current user to a channel and decodes the server's protobuf answer. The public
 * constructor builds a set IQ from the user's JID to the XMPP domain. getIQChildElementBuilder
 * sends a Base64 SubscribeChannelRequest holding the channel id as its inner id. The private
 * no-arg constructor exists for the Provider, whose parseResult stores the raw reply text and
 * decodes it into the response returned by getmProtoResponse. A reply instance serializes its raw
 * result only when one was parsed.
 */
package app.smack;

import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SubscribeChannelIQ extends IQ {
    /**
     * Package-private; null until a reply decodes, and left unchanged when decoding fails.
     */
    Akeychat.SubscribeChannelResponse response;
    private final String logTag = "FollowChannelIQ";
    private final String channelId;
    private String result;
    private boolean isRequest;

    /**
     * Private so only the Provider creates reply instances; channelId must be assigned because it
     * is final.
     */
    private SubscribeChannelIQ() {
        super("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel");
        channelId = null;
    }

    public SubscribeChannelIQ(final String channelId) {
        super("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // From is whatever the user manager reports as the signed-in user's JID.
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.channelId = channelId;
        isRequest = true;
    }

    public Akeychat.SubscribeChannelResponse getmProtoResponse() {
        return response;
    }

    public String getResult() {
        return result;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.SubscribeChannelRequest.Builder builder = Akeychat.SubscribeChannelRequest.newBuilder();
            // Protobuf setters reject null, so a null channelId makes building the request throw
            // here.
            builder.setInnerId(channelId);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else if (result != null){
            xml.optElement("result", result);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            AppLogger.i(logTag, "start parse result follow:" + result);
            // A failure is logged with its message only, no stack trace, and response is not
            // updated.
            response = Akeychat.SubscribeChannelResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            SubscribeChannelIQ iQ = new SubscribeChannelIQ();
            boolean done = false;
            String eleName;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iQ.parseResult(xmlPullParser);
                    continue;
                } else {
                    eleName = xmlPullParser.getName();
                    if (eventType == XmlPullParser.END_TAG) {
                        // Text nodes skip the name lookup through continue; only the
                        // subscribechannel end tag ends the loop.
                        if (eleName.equals("subscribechannel")) {
                            done = true;
                        }
                    }
                }
            }
            return iQ;
        }
    }
}
