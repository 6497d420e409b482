/*
 * Parses the multi-user-chat user extension into a MUCUser. The parse loop routes each recognised
 * start tag to a sub-parser: status, item, destroy, password, invite or decline. Each sub-parser
 * consumes its own element before control returns to the loop. Items are built by parseItem as
 * MucItemWithVersion objects, which also carry two extra version strings read from child elements.
 * Tag names not listed are skipped, but their children are still visited.
 */
package app.smack;

import java.io.IOException;

import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCParserUtils;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Resourcepart;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses MUC extended user packets. Contains the following namespace:
 * <i>http://jabber.org/protocol/muc#user</i>
 */
public class ExtendedMucUserProvider extends MUCUserProvider {

	public ExtendedMucUserProvider() {
		super();
	}

	/**
	 * Parses an MUCUser packet (extension sub-packet).
	 *
	 * @param parser the XML parser, positioned at the start of an MUC sub-element.
	 * @param initialDepth the initialDepth at which the MUC element is located.
	 * @return a MUCUser packet (extension sub-packet).
	 * @throws XmlPullParserException if a parsing exception occurs.
	 * @throws IOException if reading from the parser fails.
	 */
	@Override
	public MUCUser parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		MUCUser mucUser = new MUCUser();

		// Each case must leave the parser inside or at the end of its element, so that an end tag
		// at initialDepth can only be the extension's own closing tag.
		outerloop: while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				// The switch has no default, so an unrecognised start tag is ignored. A known tag
				// nested inside it would still be handled as if it were a direct child.
				switch (parser.getName()) {
				case "status": {
					// The code attribute is passed through as a string, and MUCUser collects
					// status codes, so several status children all accumulate.
					mucUser.addStatusCode(MUCUser.Status.create(parser.getAttributeValue("", "code")));
					break;
				}
				case "item": {
					mucUser.setItem(parseItem(parser));
					break;
				}
				case "destroy": {
					mucUser.setDestroy(MUCParserUtils.parseDestroy(parser));
					break;
				}
				case "password": {
					mucUser.setPassword(parser.nextText());
					break;
				}
				case "invite": {
					mucUser.setInvite(parseInvite(parser));
					break;
				}
				case "decline": {
					mucUser.setDecline(parseDecline(parser));
					break;
				}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Depth is compared rather than the tag name, because nested elements such as item
				// also close with end tags.
				if (parser.getDepth() == initialDepth) {
					break outerloop;
				}
			}
		}

		return mucUser;
	}

	private static MUCUser.Invite parseInvite(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Get the addresses of this invitation.
		EntityBareJid to = ParserUtils.getBareJidAttribute(parser, "to");
		// The inviter may carry a resource, so it is read as a full entity JID, while the room
		// target is a bare JID.
		EntityJid from = ParserUtils.getEntityJidAttribute(parser, "from");
		// Reason for the invitation
		String reason = null;
		// Only a reason child is kept; the loop stops at the first end tag named invite.
		outerloop: while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				switch (parser.getName()) {
				case "reason":
					reason = parser.nextText();
					break;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				switch (parser.getName()) {
				case "invite":
					break outerloop;
				default:
					break;
				}
			}
		}
		return new MUCUser.Invite(reason, from, to);
	}

	private static MUCUser.Decline parseDecline(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Get the addresses of this decline.
        EntityBareJid toJid = ParserUtils.getBareJidAttribute(parser, "to");
        // Unlike parseInvite, both ends of a decline are read as bare JIDs.
        EntityBareJid fromJid = ParserUtils.getBareJidAttribute(parser, "from");
        String reason = null;
        // This loop mirrors the invite loop, but it stops at the decline end tag.
        outerloop: while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                case "reason":
                    reason = parser.nextText();
                    break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                switch (parser.getName()) {
                case "decline":
                    break outerloop;
                default:
                    break;
                }
            }
        }
        return new MUCUser.Decline(reason, fromJid, toJid);
    }

	public static MUCItem parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The item start tag's own depth is recorded, so the loop below stops at the matching end
		// tag whatever the caller's depth.
		int initialDepth = parser.getDepth();
		MUCAffiliation affiliation = MUCAffiliation.fromString(parser.getAttributeValue("", "affiliation"));
		Resourcepart nick = ParserUtils.getResourcepartAttribute(parser, "nick");
		MUCRole role = MUCRole.fromString(parser.getAttributeValue("", "role"));
		Jid jid = ParserUtils.getJidAttribute(parser);

		String reason = null;
		Jid actor = null;
		Resourcepart actorNickname = null;
        // Both version strings default to "" rather than null, so an item without these children
        // still reports a non-null value to setVersionCode and setMucRoomListVersionCode.
        String versionCode = "";
        String mucRoomListVersionCode  = "";
                
		outerloop: while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				switch (parser.getName()) {
				case "reason": {
					reason = parser.nextText();
					break;
				}
				case "actor": {
					actor = ParserUtils.getJidAttribute(parser);
					// Actor nick is optional; actorNickname stays null when the attribute is
					// absent.
					String actorNicknameString = parser.getAttributeValue("", "nick");
					if (actorNicknameString != null)
						actorNickname = Resourcepart.from(actorNicknameString);
					break;
				}
                // These two child elements go beyond the standard item content and are read as
                // plain text.
                case "versioncode":{
                    versionCode = parser.nextText();
                    break;
                }
                case "mucroomlistversioncode": {
                    mucRoomListVersionCode = parser.nextText();
                    break;
                }
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// For a self-closing item, the next event is already this end tag at the recorded
				// depth, so no children are read.
				if (parser.getDepth() == initialDepth) {
					break outerloop;
				}
			}
		}
		// Every parsed item comes back as MucItemWithVersion, so callers can downcast results from
		// this parser to read the version fields.
		MucItemWithVersion mucItemWithVersion =  new MucItemWithVersion(affiliation, role, actor, reason, jid, nick,
				actorNickname);
        mucItemWithVersion.setVersionCode(versionCode);
        mucItemWithVersion.setMucRoomListVersionCode(mucRoomListVersionCode);
        return mucItemWithVersion;
	}

}
