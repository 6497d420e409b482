/*
 * Builds an XMPP get query addressed to the server's domain and, on the receiving side, turns the
 * reply's text into an end-to-end key bundle response. The nested provider walks the reply, hands
 * each text event to parseResponse, and stops at the closing keysbundlequery tag. parseResponse
 * Base64-decodes the text and parses the protobuf. Callers read the parsed message through
 * getProtoResponse, which stays null if decoding failed.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

public class KeysBundleQueryIQ extends IQ {

    public Akeychat.E2EKeyBundleQueryResponse getProtoResponse(){
        return response;
    }
    private Akeychat.E2EKeyBundleQueryResponse response;
    private String resultXml;
    public KeysBundleQueryIQ(){
        super("keysbundlequery", "http://messenger.example/protocol/xmpp/iq/keysbundlequery");
        setType(Type.get);
        try {
            // Both JIDs are created in one try block, so a stringprep failure on the server domain
            // also skips setting the sender.
            setTo(JidCreate.from(AppConfigManager.getInstance().getServer().getXmppDomain()));
            setFrom(JidCreate.from(UserManager.getInstance().getUserMe().getJID()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        // Set after addressing; the provider also builds through this constructor, so parsed
        // replies carry true as well.
        isRequest = true;
    }

    private boolean isRequest;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child start tag that IQ leaves open, before anything is written inside it.
        xml.append(">");
        // Requests write no body; only a non-request instance with stored text echoes that text
        // back in a result element.
        if(!isRequest){
            if(resultXml != null){
                xml.optElement("result", resultXml);
            }
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultXml = parser.getText();
            // Any failure here is printed, logged and swallowed, so response keeps its previous
            // value and parse errors never reach the provider.
            response = Akeychat.E2EKeyBundleQueryResponse.parseFrom(Base64Codec.decode(resultXml));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("QueryChannelIQ", "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class KeysBundleQueryProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int actualDepth) throws Exception {
            KeysBundleQueryIQ iq = new KeysBundleQueryIQ();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    if(parser.getName().equals("keysbundlequery")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

}
