/*
 * Fetches a page of top articles from the server. A request instance holds a start index and
 * length and sends them as a Base64-encoded TopArticleQueryRequest in a req element. The provider
 * builds an empty instance, passes each text event to parseResponse and stops at the closing
 * toparticle tag. The decoded TopArticleQueryResponse is then available from getmResponse.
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

public class TopArticleIQ extends IQ {

    public Akeychat.TopArticleQueryResponse getmResponse() {
        return response;
    }

    private Akeychat.TopArticleQueryResponse response;

    private String resultXml;

    /**
     * Both values go into the request unchanged; for start 0 and len 10, the request carries index
     * 0 and len 10.
     */
    public TopArticleIQ(long start, long len) {
        super("toparticle", "http://messenger.example/protocol/xmpp/iq/toparticle");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        index = start ;
        this.len = len;
        isRequest = true;
    }

    /**
     * Used by the provider; no type or addresses are set, and isRequest stays false.
     */
    public TopArticleIQ() {
        super("toparticle", "http://messenger.example/protocol/xmpp/iq/toparticle");
    }

    private boolean isRequest;
    private long index;
    private long len;

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.TopArticleQueryRequest.Builder builder = Akeychat.TopArticleQueryRequest.newBuilder();
            builder.setIndex(index);
            builder.setLen(len);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else if (resultXml != null) {
            xml.optElement("result", resultXml);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultXml = parser.getText();
            // A decode failure is printed and logged; response keeps its previous value, which is
            // null for a fresh instance.
            response = Akeychat.TopArticleQueryResponse.parseFrom(Base64Codec.decode(resultXml));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("QueryNewsIQ", "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class TopArticleProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int actualDepth) throws Exception {
            TopArticleIQ iq = new TopArticleIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the closing toparticle tag ends the loop; closing tags of nested
                    // elements are passed over.
                    if (parser.getName().equals("toparticle")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
}
