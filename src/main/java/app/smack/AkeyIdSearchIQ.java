/*
 * One class serves both directions. The public constructor builds an outgoing get that holds the
 * ID, and the provider builds a reply through the private constructor and fills the contact list.
 * Serialising chooses its branch by whether akeyId is set, so a parsed reply writes its items back
 * with only name and asimid. Parsing collects items at any depth until the IQ's own end tag.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Looks a user up by ID on the search component (akeysearch.DOMAIN, like UserSearchIQ): the
 * request is &lt;akeyid&gt;ID&lt;/akeyid&gt;, the reply has one &lt;item name asimid nick friend/&gt;
 * per match.
 */
public class AkeyIdSearchIQ extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/search#akeyid";

    private String akeyId;
    private final List<ContactInfo> contacts = new ArrayList<ContactInfo>();

    private AkeyIdSearchIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public AkeyIdSearchIQ(String akeyId) {
        super(ELEMENT, NAMESPACE);
        this.akeyId = akeyId;
        setType(Type.get);
        // Addressed to the search component under the configured XMPP domain, not to the domain
        // itself.
        setTo("akeysearch." + AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Filled only on parsed replies, so a request returns an empty list. This is the live list,
     * not a copy.
     */
    public List<ContactInfo> getAsimIdAndPhoneNumbers() {
        return contacts;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // A request carries only the ID; the item branch is reached only by parsed replies, whose
        // akeyId stays null.
        if (akeyId != null) {
            xml.optElement("akeyid", akeyId);
        } else {
            for (ContactInfo info : contacts) {
                xml.halfOpenElement("item");
                xml.optAttribute("name", info.getmName());
                xml.optAttribute("asimid", info.getmAsimId());
                xml.closeEmptyElement();
            }
        }
        return xml;
    }

    public static class AkeyIdSearchProvider extends IQProvider<AkeyIdSearchIQ> {

        @Override
        public AkeyIdSearchIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            AkeyIdSearchIQ iq = new AkeyIdSearchIQ();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    // The empty namespace selects unprefixed attributes; any that an item lacks
                    // come back as null.
                    iq.contacts.add(new ContactInfo(parser.getAttributeValue("", "name"),
                            parser.getAttributeValue("", "asimid"), parser.getAttributeValue("", "nick"),
                            parser.getAttributeValue("", "friend")));
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    // Returns at the end tag at the starting depth, which is this IQ's child
                    // element; end tags of nested items are deeper and pass by.
                    return iq;
                }
            }
        }
    }
}
