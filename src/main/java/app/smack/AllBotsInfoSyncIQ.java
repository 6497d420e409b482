/*
 * Builds and parses the allbotsinfosync IQ exchange. The two-argument constructor makes a get
 * request that carries a list of bots. getIQChildElementBuilder packs that list into an
 * AllBotsInfoSyncRequest protobuf and writes its bytes Base64-encoded in a req element. On the
 * reply side, AllBotsInfoSyncProvider creates an empty instance and passes each text node inside
 * the element to parseResult. parseResult decodes the text into an AllBotsInfoSyncResponse, which
 * getSyncResponse returns.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.util.Base64Codec;

/**
 * direction = c2s <br>
 * 
 * @see Akeychat.AllBotsInfoSyncRequest
 * @see Akeychat.AllBotsInfoSyncResponse
 * */
public class AllBotsInfoSyncIQ extends ProtocolIQ {

	/**
	 * True only for instances made by the request constructor; parsed replies leave it false, so
	 * they write no req element.
	 */
	private boolean isRequest;

	Akeychat.AllBotsInfoSyncResponse syncResponse;

	private String resultText;

	private List<Akeychat.BotSyncInfo> botList;

	private final String TAG = "AllBotSyncIQ";

	public AllBotsInfoSyncIQ() {
		super("allbotsinfosync", "http://akey.im/protocol/xmpp/iq/allbotsinfosync", null);
	}

	public AllBotsInfoSyncIQ(List<Akeychat.BotSyncInfo> botList, JidPair callback) {
		super("allbotsinfosync", "http://akey.im/protocol/xmpp/iq/allbotsinfosync", callback);
		this.setType(Type.get);
		this.isRequest = true;
		this.botList = botList;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
		buf.append(">");
		if (this.isRequest) {
			Akeychat.AllBotsInfoSyncRequest.Builder builder = Akeychat.AllBotsInfoSyncRequest.newBuilder();
			builder.addAllMyBot(botList);
			buf.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
		}
		return buf;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			resultText = parser.getText();
			// A failed Base64 or protobuf decode falls into the catch below and sets syncResponse
			// to null.
			syncResponse = Akeychat.AllBotsInfoSyncResponse.parseFrom(Base64Codec.decode(resultText));
		} catch (Exception e) {
			syncResponse = null;
			e.printStackTrace();
		}
	}

	public static class AllBotsInfoSyncProvider extends IQProvider {

		public AllBotsInfoSyncProvider() {
			super();
		}

		@Override
		public IQ parse(XmlPullParser parser, int arg1) throws Exception {
			AllBotsInfoSyncIQ iq = new AllBotsInfoSyncIQ();
			boolean isContinueParsing = false;
			// Loops until the closing allbotsinfosync tag. Each text node replaces the previous
			// parse result, so the last text node decides what getSyncResponse returns.
			while (!isContinueParsing) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResult(parser);
				} else {
					if (eventType == XmlPullParser.END_TAG && parser.getName().equals("allbotsinfosync")) {
						isContinueParsing = true;
					}
				}
			}
			return iq;
		}
	}

	public Akeychat.AllBotsInfoSyncResponse getSyncResponse() {
		return syncResponse;
	}
}
