/*
 * Sends an allinfocheck get request naming which kinds of account data the client wants checked,
 * and decodes the Base64 protobuf reply. The public constructor takes a SparseBooleanArray of
 * flags. getIQChildElementBuilder copies those flags into an AllInfoCheckRequest, together with
 * the serialized descriptor of the Akeychat proto file. AllInfoCheckProvider builds an instance
 * through the private constructor and hands each text node to parseResult. parseResult decodes the
 * text into the AllInfoCheckResponse that getmAllCheckResponse returns.
 */
package app.smack;

import android.util.SparseBooleanArray;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;

/**
 * list all info status
 * 
 * */
public class AllInfoCheckIQ extends ProtocolIQ {

    private boolean isRequest;
    private SparseBooleanArray syncInfo;
    private String resultText;

    private Akeychat.AllInfoCheckResponse checkResponse;

    private final static String TAG = "g";

    private AllInfoCheckIQ() {
        super("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck", null);
    }

    /**
     * Rejects a null flag array up front with IllegalArgumentException, so every request instance
     * carries flags.
     */
    public AllInfoCheckIQ(SparseBooleanArray syncInfo, JidPair callback) {
        super("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck", callback);

        if (syncInfo == null) {
            throw new IllegalArgumentException("sync info shouldnot be null");
        }
        this.isRequest = true;
        this.syncInfo = syncInfo;
        this.setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.append(">");
        Akeychat.AllInfoCheckRequest.Builder builder = Akeychat.AllInfoCheckRequest.newBuilder();
        if (null != syncInfo) {
            // The descriptor is attached whenever flags are present, before any flag is copied.
            builder.setFileDescriptorProto(Akeychat.getDescriptor().toProto().toByteString());
            // Keys 1 to 5 each pick one boolean field of the request. Any other key is ignored,
            // and a key absent from the array leaves its field at the protobuf default. For
            // example, flags {1=true, 4=false} set publicInfo to true and friends to false, and
            // leave the other fields untouched.
            for (int i = 0; i < syncInfo.size(); i++) {
                int key = syncInfo.keyAt(i);
                switch (key) {
                case 1:
                    builder.setPublicInfo(syncInfo.get(key));
                    break;
                case 2:
                    builder.setPrivateInfo(syncInfo.get(key));
                    break;
                case 3:
                    builder.setAkeyXiaomiInfo(syncInfo.get(key));
                    break;
                case 4:
                    builder.setFriends(syncInfo.get(key));
                    break;
                case 5:
                    builder.setMucrooms(syncInfo.get(key));
                    break;

                default:
                    break;
                }
            }
        }

        // Parsed replies have isRequest false, so they echo the raw reply text in a result element
        // instead of sending the request.
        if (isRequest) {
            buf.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            buf.optElement("result", resultText);
        }

        return buf;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            // A decode failure is caught below and logged with the raw text. It leaves
            // checkResponse at its previous value, which is null if no earlier text decoded.
            checkResponse = Akeychat.AllInfoCheckResponse.parseFrom(Base64Codec.decode(resultText));
            AppLogger.i(TAG, "we get result:" + checkResponse.toString());
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "encounter exception when parse result:" + resultText);
        }
    }

    public static class AllInfoCheckProvider extends IQProvider {

        public AllInfoCheckProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int arg1) throws Exception {
            AllInfoCheckIQ iq = new AllInfoCheckIQ();
            boolean isContinueParsing = false;
            // Runs until the closing allinfocheck tag. Text nodes are parsed in turn, so a later
            // successful decode replaces an earlier one.
            while (!isContinueParsing) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else {
                    if (eventType == XmlPullParser.END_TAG && parser.getName().equals("allinfocheck")) {
                        isContinueParsing = true;
                    }
                }
            }
            return iq;
        }

    }

    public Akeychat.AllInfoCheckResponse getmAllCheckResponse() {
        return checkResponse;
    }
}
