/*
 * Asks the server's XMPP domain for an incremental sync of several kinds of account data and
 * decodes the reply. The request constructor takes a SparseArray that maps a data kind key to the
 * version code the client already holds. getIQChildElementBuilder turns each known key into the
 * matching sub-request of an AllSyncRequest and writes its bytes Base64-encoded in a req element.
 * AllInfoSyncProvider creates a bare instance and passes each text node to parseResult, which
 * decodes an AllSyncResponse that getmAllSyncResponse returns. Unlike AllBotsInfoSyncIQ and
 * AllInfoCheckIQ, it extends IQ directly and takes no callback pair.
 */
package app.smack;

import android.util.SparseArray;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;

/**
 * direction = c2s <br>
 * 
 * see {@link Akeychat.AllSyncResponse} {@link Akeychat.AllSyncRequest}
 * */
public class AllInfoSyncIQ extends IQ {

    private boolean isRequest;

    /**
     * Maps a data kind key to a version code; only keys 1 to 8 reach the request.
     */
    private SparseArray<Long> syncInfo;

    private String resultText;

    private Akeychat.AllSyncResponse syncResponse;

    private final static String TAG = "h";

    public AllInfoSyncIQ() {
        super("allinfosync", "http://akey.im/protocol/xmpp/iq/allinfosync");
    }

    /**
     * Null is rejected with IllegalArgumentException. The target domain is read from
     * AppConfigManager once, here, so a later server change does not affect an instance that
     * already exists.
     */
    public AllInfoSyncIQ(SparseArray<Long> syncInfo) {
        super("allinfosync", "http://akey.im/protocol/xmpp/iq/allinfosync");

        if (syncInfo == null) {
            throw new IllegalArgumentException("sync info shouldnot be null");
        }
        this.isRequest = true;
        this.syncInfo = syncInfo;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.append(">");

        if (isRequest) {
            Akeychat.AllSyncRequest.Builder builder = Akeychat.AllSyncRequest.newBuilder();
            if (syncInfo != null) {
                // Each key wraps its version code in its own sub-request builder. Keys 1, 2, 3 and
                // 6 use SingleObjectSyncRequest, while 4, 5, 7 and 8 use the dedicated friends,
                // MUC rooms, channels and global params requests. Unknown keys are dropped. For
                // example, {1=12, 4=30} yields myPublicSync with versioncode 12 and
                // friendsSyncRequest with versioncode 30.
                for (int i = 0; i < syncInfo.size(); i++) {
                    int key = syncInfo.keyAt(i);
                    switch (key) {
                    case 1:
                        Akeychat.SingleObjectSyncRequest.Builder singleRequestBuilder = Akeychat.SingleObjectSyncRequest.newBuilder();
                        singleRequestBuilder.setVersioncode(syncInfo.get(key));
                        builder.setMyPublicSync(singleRequestBuilder);
                        break;
                    case 2:
                        Akeychat.SingleObjectSyncRequest.Builder pri_singleRequestBuilder = Akeychat.SingleObjectSyncRequest.newBuilder();
                        pri_singleRequestBuilder.setVersioncode(syncInfo.get(key));
                        builder.setMyPrivateSync(pri_singleRequestBuilder);
                        break;
                    case 3:
                        Akeychat.SingleObjectSyncRequest.Builder akey_xiaomi_singleRequestBuilder = Akeychat.SingleObjectSyncRequest.newBuilder();
                        akey_xiaomi_singleRequestBuilder.setVersioncode(syncInfo.get(key));
                        builder.setAkeyXiaomiSync(akey_xiaomi_singleRequestBuilder);
                        break;
                    case 4:
                        Akeychat.FriendsSyncRequest.Builder friendsSyncrequest = Akeychat.FriendsSyncRequest.newBuilder();
                        friendsSyncrequest.setVersioncode(syncInfo.get(key));
                        builder.setFriendsSyncRequest(friendsSyncrequest);
                        break;
                    case 5:
                        Akeychat.MucRoomsSyncRequest.Builder mucRoomsSyncrequest = Akeychat.MucRoomsSyncRequest.newBuilder();
                        mucRoomsSyncrequest.setVersioncode(syncInfo.get(key));
                        builder.setMucroomsSyncRequest(mucRoomsSyncrequest);
                        break;
                    case 6:
                        Akeychat.SingleObjectSyncRequest.Builder _SingleRequestBuilder = Akeychat.SingleObjectSyncRequest.newBuilder();
                        _SingleRequestBuilder.setVersioncode(syncInfo.get(key));
                        builder.setLicenseConfigSync(_SingleRequestBuilder);
                        break;
                    case 7:
                        Akeychat.ChannelsSyncRequest.Builder channels_syncrequest = Akeychat.ChannelsSyncRequest.newBuilder();
                        channels_syncrequest.setVersioncode(syncInfo.get(key));
                        builder.setChannelsSync(channels_syncrequest);
                        break;
                    case 8:
                        Akeychat.GlobalParamsSyncRequest.Builder global_params_syncrequest = Akeychat.GlobalParamsSyncRequest.newBuilder();
                        global_params_syncrequest.setVersioncode(syncInfo.get(key));
                        builder.setGlobalParamsSync(global_params_syncrequest);
                        break;
                    default:
                        break;
                    }
                }
            }

            // An empty array still produces a req element, holding an AllSyncRequest with no
            // sub-requests.
            buf.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            // Parsed replies echo the raw text in a result element.
            buf.optElement("result", resultText);
        }
        return buf;
    }

    public static class AllInfoSyncProvider extends IQProvider {

        public AllInfoSyncProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int arg1) throws Exception {
            AllInfoSyncIQ iq = new AllInfoSyncIQ();
            boolean isContinueParsing = false;
            // Stops at the closing allinfosync tag; every text node before it goes through
            // parseResult.
            while (!isContinueParsing) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else {
                    if (eventType == XmlPullParser.END_TAG && parser.getName().equals("allinfosync")) {
                        isContinueParsing = true;
                    }
                }
            }
            return iq;
        }
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            syncResponse = Akeychat.AllSyncResponse.parseFrom(Base64Codec.decode(resultText));
            // The log reads the channels sub-response. A decode failure is caught below and only
            // printed, leaving syncResponse as it was.
            AppLogger.i(TAG, "we get result:" + ",channel ver_code:" + syncResponse.getChannelsSyncResponse().getVersioncode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.AllSyncResponse getmAllSyncResponse() {
        return syncResponse;
    }

}
