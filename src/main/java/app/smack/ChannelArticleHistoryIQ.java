/*
 * Builds a get IQ that asks the server for a page of a channel's article history, and turns the
 * reply into a protobuf response. The four-argument constructor stores the channel id, start index
 * and length, and marks the packet as a request. When Smack serializes it,
 * getIQChildElementBuilder packs these values into a protobuf request, Base64-encodes it and
 * writes it into a req element. On receipt, the nested provider creates an empty instance and
 * passes every text node to parseResult. parseResult Base64-decodes the text into the response
 * that getmResponse returns.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;


public class ChannelArticleHistoryIQ extends IQ {
    /**
     * Holds the last raw text handed to parseResult. An instance that is not a request echoes this
     * text back in a result element when serialized.
     */
    private String responseText;
    private Akeychat.ChannelArticleHistoryQueryResponse response;
    private String channelInnerId;
    private long index;
    private long length;
    /**
     * True only for instances built with the four-argument constructor. It selects which branch
     * getIQChildElementBuilder takes.
     */
    private boolean isRequest;

    public Akeychat.ChannelArticleHistoryQueryResponse getmResponse() {
        return response;
    }

    public static class ChannelArticleHistoryProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChannelArticleHistoryIQ iq = new ChannelArticleHistoryIQ();
            boolean done = false;

            // Parse un-till the closing tag of the IQ packet
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The loop stops at the closing tag of the child element, so the provider
                    // reads exactly the IQ payload. Any text node before that tag reaches
                    // parseResult, whitespace included.
                    if (parser.getName().equals("channelarticlehistory")) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }

    public ChannelArticleHistoryIQ(String channelInnerId, long index, long length) {
        super("channelarticlehistory", "http://akey.im/protocol/xmpp/iq/channelarticlehistory");
        setType(Type.get);
        // The packet is addressed to the configured server domain and sent from the current user's
        // JID, so both managers must be ready before this constructor runs.
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.channelInnerId = channelInnerId;
        this.index = index;
        this.length = length;

        isRequest = true;
    }

    public ChannelArticleHistoryIQ() {
        super("channelarticlehistory", "http://akey.im/protocol/xmpp/iq/channelarticlehistory");
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        // Closes the opening child tag written by the base class before the payload elements are
        // appended.
        buf.append(">");

        if (isRequest) {
            Akeychat.ChannelArticleHistoryQueryRequest.Builder request = Akeychat.ChannelArticleHistoryQueryRequest
                    .newBuilder();

            request.setChannelInnerId(channelInnerId);
            request.setIndex(index);
            request.setLen(length);

            buf.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        }
        else {
            if (responseText != null) {
                buf.optElement("result", responseText);
            }
        }

        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // The text is stored before decoding. If decoding fails, response keeps its previous
            // value, which is null when the first attempt fails.
            responseText = parser.getText();
            response = Akeychat.ChannelArticleHistoryQueryResponse.parseFrom(Base64Codec
                    .decode(responseText));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.warn("QueryNewsIQ", "encounter excp in parse results" + e.getMessage());
        }
    }
}
