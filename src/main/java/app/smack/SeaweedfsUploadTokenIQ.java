/*
 * Asks the server for a chunked-upload token for a file of a given size in a chat session and
 * decodes the protobuf reply. The request constructor creates a get IQ to the XMPP domain.
 * getIQChildElementBuilder Base64-encodes a GetSeaweedfsUploadTokenRequest into a req element. The
 * Provider builds a no-arg instance, and parseResult keeps the raw reply text and decodes it into
 * the response returned by getmResponse. Non-request instances serialize that raw text back as a
 * result element.
 */
package app.smack;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import app.util.Base64Codec;
import app.im.sdk.manager.AppConfigManager;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SeaweedfsUploadTokenIQ extends IQ {
    private String result;
    private Akeychat.GetSeaweedfsUploadTokenResponse response;
    private String sessionId;
    private long size;
    private Akeychat.ChatType chatType;
    /**
     * Distinguishes outgoing requests, which write req, from Provider-built replies, which write
     * result.
     */
    private boolean isRequest;

    public SeaweedfsUploadTokenIQ(String sessionId, long size, Akeychat.ChatType chatType) {
        super("seaweedfschunksuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfschunksuploadtoken");
        this.sessionId = sessionId;
        this.size = size;
        isRequest = true;
        this.chatType = chatType;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public SeaweedfsUploadTokenIQ() {
        super("seaweedfschunksuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfschunksuploadtoken");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.GetSeaweedfsUploadTokenRequest.Builder builder = Akeychat.GetSeaweedfsUploadTokenRequest.newBuilder();
            // With a null or empty sessionId the request carries none of the three fields, so size
            // and chat type are dropped as well.
            if (!TextUtils.isEmpty(sessionId)) {
                builder.setSessionId(sessionId);
                builder.setSize(size);
                builder.setType(chatType);
            }

            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            // Echoes the raw Base64 reply text; while result is still null, optElement writes
            // nothing.
            xml.optElement("result", result);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // result keeps the raw text even when decoding fails; response then keeps its previous
            // value, null on a fresh instance.
            result = parser.getText();
            response = Akeychat.GetSeaweedfsUploadTokenResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.GetSeaweedfsUploadTokenResponse getmResponse() {
        return response;
    }


    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            SeaweedfsUploadTokenIQ uploadTokenIQ = new SeaweedfsUploadTokenIQ();
            boolean done = false;
            String eleName;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    uploadTokenIQ.parseResult(xmlPullParser);
                    continue;
                } else {
                    eleName = xmlPullParser.getName();
                    if (eventType == XmlPullParser.END_TAG) {
                        // Parsing ends only at the closing seaweedfschunksuploadtoken tag.
                        if (eleName.equals("seaweedfschunksuploadtoken")) {
                            done = true;
                        }
                    }
                }

            }
            return uploadTokenIQ;
        }
    }
}
