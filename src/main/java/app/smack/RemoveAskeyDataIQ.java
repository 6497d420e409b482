/*
 * Asks the server to remove data stored for a given username and reads back an OpBaseResult. The
 * username is sent as a Base64-encoded OfAskeyDataRequestForQR protobuf inside a req element. The
 * nested Provider uses the no-argument constructor, decodes each text event until the closing
 * "removeaskeydata" tag, and exposes the outcome through getResponse.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class RemoveAskeyDataIQ extends IQ {
    private final String logTag = "DeleteAskeyIQ";
    private String username;

    private boolean isRequest;
    private String resultText;
    /**
     * Used by Provider. It does not set type, recipient or sender, and isRequest stays false, so
     * serialization writes a result element instead of a request.
     */
    public RemoveAskeyDataIQ () {
        super("removeaskeydata", "http://akey.im/protocol/xmpp/iq/removeaskeydata");
    }

    public RemoveAskeyDataIQ (String username) {
        super("removeaskeydata", "http://akey.im/protocol/xmpp/iq/removeaskeydata");
        this.isRequest = true;
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender JID is assembled from configuration rather than from the logged-in user. For
        // example, username "name" and domain "host" give "name@host".
        setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        this.username = username;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.OfAskeyDataRequestForQR.Builder b = Akeychat.OfAskeyDataRequestForQR.newBuilder();
            b.setUsername(username);

            String text = Base64Codec.encodeBytes(b.build().toByteArray());

            xml.optElement("req", text);

        }else{
            // Only non-request instances reach this branch, and they write back the text received
            // in the reply.
            xml.optElement("result", resultText);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception  {
        try {

            resultText = parser.getText();

            // resultText is updated before decoding. If decoding fails, response keeps its
            // previous value and the exception is only printed.
            response = Akeychat.OpBaseResult.parseFrom(Base64Codec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.OpBaseResult getResponse() {
        return response;
    }

    private Akeychat.OpBaseResult response;

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            RemoveAskeyDataIQ iq = new RemoveAskeyDataIQ();
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                if(eventType == XmlPullParser.TEXT){

                    iq.parseResult(xmlPullParser);

                }else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("removeaskeydata")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
}
