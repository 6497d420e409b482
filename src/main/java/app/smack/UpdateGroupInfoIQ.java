/*
 * Builds the set-type IQ that changes properties of a group, named by its simple name, and parses
 * the server's protobuf reply. Callers pass parallel key and value arrays. When the stanza is
 * serialized, each known key sets one field of a protobuf request, with booleans parsed from their
 * string values. The request is sent base64-encoded in a req element. The provider creates a reply
 * instance and hands each text node inside the element to parseResult until the closing mucroom
 * tag.
 */
package app.smack;

import app.util.Base64Codec;
import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UpdateGroupInfoIQ extends IQ {
    private final String logTag = "UpdateGroupInfoExtension";
    private final String groupName;
    /**
     * True only for instances from the public constructor; the private one, used for replies,
     * leaves keys and values null.
     */
    boolean request;
    private String[] keys;
    private String[] values;
    private Akeychat.MucRoomSetPropertiesResponse updateResult;


    private UpdateGroupInfoIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew");
        groupName = null;
    }

    /**
     * Both arrays must be non-null and aligned by index: value i belongs to key i, and a
     * group_manager key also reads the value after it.
     */
    public UpdateGroupInfoIQ(String groupName, String[] keys, String[] values) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew");
        setType(Type.set);
        this.request = true;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.groupName = groupName;
        if (keys == null || values == null) {
            throw new RuntimeException("akeychat-illegal arguments,p:" + keys + ",v:" + values);
        }
        this.keys = keys;
        this.values = values;
    }

    public Akeychat.MucRoomSetPropertiesResponse getmUpdateResult() {
        return updateResult;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (request) {
            Akeychat.MucRoomSetPropertiesRequest.Builder builder = Akeychat.MucRoomSetPropertiesRequest.newBuilder();
            builder.setMucroommname(groupName);
            // Index into values, advanced once per key so the two arrays stay aligned.
            int i = 0;
            for (String key : keys) {
                if ("subject".equals(key)) {
                    builder.setSubject(values[i]);
                } else if ("news".equals(key)) {
                    builder.setNews(values[i]);
                } else if ("security".equals(key)) {

                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other value, including null, gives false.
                    builder.setSecurity(Boolean.parseBoolean(values[i]));
                } else if ("avatarUrl".equals(key)) {
                    builder.setAvatarUrl(values[i]);
                } else if ("only_owner_voice".equals(key)) {
                    builder.setOnlyOwnerVoice(Boolean.parseBoolean(values[i]));
                } else if ("only_audio".equals(key)) {
                    builder.setOnlyAudio(Boolean.parseBoolean(values[i]));
                } else if ("akeyid".equals(key)) {
                    builder.setAkeyid(values[i]);
                } else if ("akeyidsearchswitch".equals(key)) {
                    builder.setAkeyidsearch(Boolean.parseBoolean(values[i]));
                } else if ("screenshot_punish".equals(key)) {
                    builder.setScreenshotPunish(Boolean.parseBoolean(values[i]));
                } else if ("public_group".equals(key)) {
                    builder.setIsPublic(Boolean.parseBoolean(values[i]));
                } else if ("black_board".equals(key)) {
                    builder.setMemberSendTopMessage(Boolean.parseBoolean(values[i]));
                } else if ("group_manager".equals(key)) {
                    // The manager list is rebuilt from the locally cached group, so the request
                    // carries the whole resulting list of managers.
                    Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
                    if (group == null) {
                        // With no cached group the key is skipped, and the index still advances so
                        // later keys stay aligned.
                        i++;
                        continue;
                    }

                    List<String> managerList = new ArrayList<>();
                    //允许从列表中去除
                    for (String managerJid : group.getmGroupManagerMap().keySet()) {
                        // values[i] is a manager JID, and values[i+1] is "true" to add it or
                        // anything else to remove it. Example: with managers {a, b}, values [b,
                        // false] gives [a], and values [c, true] gives [a, b, c]. The flag is then
                        // also matched as the value of the next key, so that key only has an
                        // effect if it is one of the keys above.
                        if (!Boolean.parseBoolean(values[i + 1])) {
                            if (managerJid.equals(values[i])) {
                                continue;
                            }
                        }
                        managerList.add(managerJid);
                    }

                    // Adding a JID that is already a manager puts it in the list twice.
                    if (Boolean.parseBoolean(values[i + 1])) {
                        managerList.add(values[i]);
                    }

                    // The empty flag tells the server an empty list is intended, since protobuf
                    // cannot tell an empty repeated field from an unset one.
                    if (managerList.size() < 1) {
                        builder.setEmptyMucroomManagers(true);
                    } else {
                        builder.setEmptyMucroomManagers(false);
                    }

                    for (String manager : managerList) {
                        builder.addMucroomManagers(manager);
                    }

                } else if ("join_direct".equals(key)) {
                    builder.setAutoRequestAgree(Boolean.parseBoolean(values[i]));
                } else if ("remoteDestroyAllowed".equals(key)) {
                    builder.setRemoteDestroyAllowed(Boolean.parseBoolean(values[i]));
                } else if ("memberHide".equals(key)) {
                    builder.setMemberHide(Boolean.parseBoolean(values[i]));
                }
                // Unknown keys fall through and only advance the index.
                i++;

            }

            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            xml.optElement("result", updateResult);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws
            Exception {
        try {
            String result = parser.getText();

            // On failure updateResult stays null; the log line below runs only after a successful
            // parse.
            updateResult = Akeychat.MucRoomSetPropertiesResponse.parseFrom(Base64Codec.decode(result));
            AppLogger.i(logTag, "update reuslt:" + updateResult.getListversioncode() + ",txt:" + result + ",return code:" + updateResult.getResult().getReturnCode());
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class UpdateGroupInfoIQProvider extends IQProvider {
        public UpdateGroupInfoIQProvider() {
        }


        public IQ parse(XmlPullParser parser, int initialDepth)
                throws Exception {
            UpdateGroupInfoIQ extension = new UpdateGroupInfoIQ();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    extension.parseResult(parser);
                }
                if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("mucroom")) {
                    done = true;
                }
            }

            return extension;
        }
    }
}
