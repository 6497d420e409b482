/*
 * Builds and parses the XMPP IQ that asks the server to create a group chat room, and carries the
 * server's reply back as the same type. The public constructor taking a Group and a reason
 * produces a request whose child element holds one JSON document describing the new room. The
 * nested Provider creates an empty instance through the private constructor and fills in the
 * result text, the group and list version codes and a Base64 protobuf key bundle, based on which
 * child elements the reply contains. On a parsed instance the group is null, so serializing it
 * writes back whichever reply fields were set instead of the JSON request.
 */
package app.smack;

import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.util.Base64Codec;

import com.asim.protobuf.Akeychat;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CreateGroupIQ extends IQ {
    private final String logTag = "CreateGroupextension";

    /**
     * -1 means "not set": serialization leaves out the matching element when the value is -1, and
     * the parse helpers overwrite it only after Long.parseLong succeeds, so a missing or
     * unreadable element leaves -1 in place.
     */
    private long groupVersionCode = -1;

    private long listVersionCode = -1;

    public long getmGroupVersionCode() {
        return groupVersionCode;
    }

    public void setmGroupVersionCode(long groupVersionCode) {
        this.groupVersionCode = groupVersionCode;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    public void setmListVersionCode(long listVersionCode) {
        this.listVersionCode = listVersionCode;
    }

    private final String successValue = "success";

    /**
     * Set either by the single-String constructor or by parseResult from the reply's result
     * element; while it is null, no result element is written.
     */
    private String createResult;

    private final Group group;

    private final String reason;

    public Akeychat.E2EKeysPrivateBundle getKeyBundle() {
        return keyBundle;
    }

    public void setKeyBundle(Akeychat.E2EKeysPrivateBundle keyBundle) {
        this.keyBundle = keyBundle;
    }

    private Akeychat.E2EKeysPrivateBundle keyBundle;

    /**
     * Used only by Provider. Group and reason stay null, so getIQChildElementBuilder takes the
     * branch that writes reply fields rather than the JSON request.
     */
    private CreateGroupIQ () {
        super("create", "http://akey.im/protocol/xmpp/iq/mucroom");
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        group = null;
        reason = null;
    }

    public CreateGroupIQ(Group group, String reason){
        super("create", "http://akey.im/protocol/xmpp/iq/mucroom");
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.group = group;
        this.reason = reason;
    }

    /**
     * Carries only a result string. Because group is null, serialization writes a result element
     * plus any version codes that have been set, never a req element.
     */
    public CreateGroupIQ(String operateResult){
        super("create", "http://akey.im/protocol/xmpp/iq/mucroom");
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        group = null;
        reason = null;
        this.createResult = operateResult;
    }

    public String getmCreateResult () {
        return this.createResult;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag of the child element so the elements written below become its
        // children.
        xml.append(">");
        if (group != null) {
            JSONObject groupJson = new JSONObject();

            try {
                groupJson.put("reason", this.reason);

                JSONObject descripJson = new JSONObject();
                descripJson.put("news", this.group.getNews());
                descripJson.put("avatarUrl", this.group.getAvatarUrl());
                // The security flag is sent as one of two string values rather than as a boolean.
                if (this.group.isSecurity()) {
                    descripJson.put("security", "security_group");
                }else{
                    descripJson.put("security", "plain_group");
                }
                // Both flags are turned into text before being sent, so isOnlyAudio() returning
                // false is sent as the string "false". remoteDestroyAllowed further down, by
                // contrast, is a real JSON boolean.
                descripJson.put("only_owner_voice", "" + this.group.isOnlyOwnerVoice());
                descripJson.put("only_audio", ""+this.group.isOnlyAudio());
                // The description object is stored as its string form. The receiver therefore gets
                // an escaped JSON string under "description", not a nested object.
                groupJson.put("description", descripJson.toString());

                groupJson.put("name", this.group.getSimpleName());
                groupJson.put("members", new JSONArray(this.group.getMemberListName()));
                groupJson.put("subject", this.group.getNickName());
                groupJson.put("remoteDestroyAllowed", true);

                // Sent as text, in the same way as the description flags, e.g. "true".
                groupJson.put("isPublic", ""+this.group.isPubilcGroup());

            } catch (JSONException e) {
                e.printStackTrace();
                AppLogger.w(logTag, "illegal group params,create group failed." );
            }

            // The whole request travels as the JSON text of groupJson inside a single req element.
            xml.optElement("req", groupJson.toString());
        }else{
            // Each reply field is written only if it was set: the version codes when they are not
            // -1, and the result when it is not null.
            if (groupVersionCode != -1) {
                xml.optElement("versioncode", groupVersionCode);
            }
            if (listVersionCode != -1) {
                xml.optElement("mucroomlistversioncode", listVersionCode);
            }
            if (createResult != null) {
                xml.optElement("result", createResult);
            }
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception  {
        String createResultTemp = "";
        try {
            // nextText returns the element's text content and leaves the parser on the element's
            // end tag. If it fails, the method returns and keeps the earlier value.
            createResultTemp = parser.nextText();
        } catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse results" + e.getMessage());
            return;
        }
        this.createResult = createResultTemp;
    }

    protected void parseGroupVersionCode (XmlPullParser parser) throws Exception {
        long groupVersionTemp = 0;
        try {
            // For example, the text "42" stores 42. The text "abc" throws NumberFormatException,
            // which is caught, and the field keeps its previous value (-1 on a fresh instance).
            groupVersionTemp = Long.parseLong(parser.nextText());
        }catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse g-v-c:" + e.getMessage());
            return;
        }
        this.groupVersionCode = groupVersionTemp;
    }

    protected void parseListVersionCode (XmlPullParser parser) throws Exception {
        long listVersionTemp = 0;
        try {
            listVersionTemp = Long.parseLong(parser.nextText());
        }catch (Exception e) {
            AppLogger.w(logTag, "encounter excp in parse m-l-v-c:" + e.getMessage());
            return;
        }
        this.listVersionCode = listVersionTemp;
    }

    protected void parseKeyBundle(XmlPullParser parser) {
        try {
            String textContent = parser.nextText();
            // The element text is Base64-decoded and then parsed as a protobuf bundle. If either
            // step fails, the exception is printed and keyBundle stays as it was, which is null
            // for an instance built by Provider.
            this.keyBundle = Akeychat.E2EKeysPrivateBundle.parseFrom(Base64Codec.decode(textContent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Provider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int i) throws Exception {
            CreateGroupIQ createGroupIQ = new CreateGroupIQ();
            AppLogger.i(createGroupIQ.logTag, "start parse iq result in CreateGroupextension");
            boolean done = false;
            // Start tags that match none of the four names are stepped past without action. The
            // helpers consume each child's text up to its end tag, so the only end tag that stops
            // the loop is the closing "create".
            while (!done) {
                int eventType = xmlPullParser.next();
                if(eventType == XmlPullParser.START_TAG){
                    String name = xmlPullParser.getName();
                    if ("result".equals(name)) {
                        createGroupIQ.parseResult(xmlPullParser);
                    }else if ("versioncode".equals(name)) {
                        createGroupIQ.parseGroupVersionCode(xmlPullParser);
                    }else if ("mucroomlistversioncode".equals(name)) {
                        createGroupIQ.parseListVersionCode(xmlPullParser);
                    }else if ("muckeybundle".equals(name)) {
                        createGroupIQ.parseKeyBundle(xmlPullParser);
                    }
                }else if (eventType == XmlPullParser.END_TAG){
                    if (xmlPullParser.getName().equals("create")) {
                        done = true;
                    }
                }
            }
            AppLogger.i(createGroupIQ.logTag, "end parse iq result in create group ext:" + createGroupIQ.getChildElementXML());
            return createGroupIQ;
        }
    }
}
