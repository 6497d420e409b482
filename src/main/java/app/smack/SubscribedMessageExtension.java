/*
 * Message extension carrying a Base64-encoded protobuf SubscribedMessage inside an x element. The
 * provider reads text nodes until the closing x tag and decodes each one with decodeMessage. toXML
 * writes only a short summary of the decoded message, or the object's identity, not the encoded
 * payload.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.util.Base64Codec;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 订阅消息扩展
 */
public class SubscribedMessageExtension implements ExtensionElement
{

	public static String NAMESPACE = "http://jabber.org/protocol/newsubscribe";
	public static String ELEMENTNAME = "x";
	private Akeychat.SubscribedMessage subscribedMessage;

	public Akeychat.SubscribedMessage getSubscribedMessage()
	{
		return subscribedMessage;
	}

	@Override
	public String getElementName()
	{
		return ELEMENTNAME;
	}

	@Override
	public String getNamespace()
	{
		return NAMESPACE;
	}

	@Override
	public String toXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName());
		buf.append(" xmlns=\"").append(getNamespace());
		buf.append("\">");
		if (subscribedMessage != null)
		{
			// Only the type and subscriber fields are written, so the output cannot be parsed back
			// into the message.
			buf.append("type:" + subscribedMessage.getType());
			buf.append(
					",subscriber:" + subscribedMessage.getSubscriber());
			buf.append(",and other info,ni xu yao de hua zi ji qu da yin ba");

		} else
		{
			buf.append("packet hash:" + this);
		}
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}

	public static class SubscribedMessageProvider
			extends
				ExtensionElementProvider<SubscribedMessageExtension>
	{
		@Override
		public SubscribedMessageExtension parse(XmlPullParser parser, int initialDepth)
				throws Exception
		{
			SubscribedMessageExtension r = new SubscribedMessageExtension();
			boolean done = false;
			while (!done)
			{
				try
				{
					int eventType = parser.next();
					// getName is null for text events and is only used in the END_TAG branch.
					String localName = parser.getName();
					if (eventType == XmlPullParser.TEXT)
					{
						r.subscribedMessage = decodeMessage(parser.getText());
					} else if (eventType == XmlPullParser.END_TAG)
					{
						if (localName.equals("x"))
						{
							done = true;
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					// Parser errors are rethrown to the caller after printing. Payload decoding
					// errors are different, because decodeMessage catches them.
					throw e;
				}

			}
			return r;
		}

		private Akeychat.SubscribedMessage decodeMessage(String text) throws Exception
		{
			// The value stays null when decoding fails, so the extension then reports a null
			// getSubscribedMessage and no exception.
			Akeychat.SubscribedMessage subscribedMessage = null;
			try
			{
				byte[] data = Base64Codec.decode(text);
				subscribedMessage = Akeychat.SubscribedMessage.parseFrom(data);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			return subscribedMessage;
		}
	}
}
