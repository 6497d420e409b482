/*
 * Group state enters through syncGroupsListInfo, which must return 0 for each sync made by the
 * helper, and the tests check what that state drives: the group list screen, member updates, send
 * checks, member-hide limits and the group info screen's name editor. Send checks depend on
 * AKeyManager's security mode, which the after-method turns off so one test's mode does not reach
 * the next. One test parses two server IQ replies with their smack providers instead.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.asim.protobuf.Akeychat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupListActivity;
import ak.im.ui.activity.UserInfoModActivity;
import app.R;
import app.chat.utils.StringUtils2;

/** Groups as the server's sync delivers them, and the sending rules that group chat rests on. */
@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {

    @Before
    public void signedIn() {
        AppConfigManager.getInstance().setUsername("tester");
        AppConfigManager.getInstance().loadPrivacyConfig();
    }

    /**
     * Runs after each test, so a test that switches the mode on leaves it off again.
     */
    @After
    public void plainMode() {
        AKeyManager.getInstance().setSecMode("running_switch_off");
    }

    /**
     * Every room built here has two members, the tester and the given owner, and a subject of
     * "Room " plus its name, which the screens show.
     */
    private static Akeychat.MucRoomInfo.Builder room(String name, String owner) {
        return Akeychat.MucRoomInfo.newBuilder().setMucroommname(name).setOwner(owner).setSubject("Room " + name)
                .addMemberinfolist(Akeychat.MucMemberInfo.newBuilder().setUsername("tester"))
                .addMemberinfolist(Akeychat.MucMemberInfo.newBuilder().setUsername(owner));
    }

    private static void sync(Akeychat.MucRoomInfo.Builder... rooms) {
        // All rooms go into one add-list under version code 7.
        Akeychat.MucRoomSyncResponse.Builder response = Akeychat.MucRoomSyncResponse.newBuilder().setVersioncode(7);
        for (Akeychat.MucRoomInfo.Builder r : rooms) response.addAddMucRooms(r);
        assertEquals(0, GroupManager.getInstance().syncGroupsListInfo(response.build()));
    }

    @Test
    public void syncedGroupsAreListedAndDeletedOnesLeave() throws Exception {
        // listed1 is owned by another user and listed2 by the tester.
        sync(room("listed1", "boss"), room("listed2", "tester"));
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.List<String> texts = new java.util.ArrayList<>();
        collect(list.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Room listed2"));
        assertFalse("the no-groups note beside the groups", list.findViewById(R.id.tv_empty).isShown());
        assertFalse("a Confirm outside the broadcast picker", list.findViewById(R.id.confirm_btn).isShown());
        assertTrue(GroupManager.getInstance().isGroupExist("listed1"));

        app.im.module.Group listed1 = GroupManager.getInstance().getGroupBySimpleName("listed1");
        // The update adds a member with a nickname and turns off members' posting to the board.
        GroupManager.getInstance().updateGroupByMucRoomUpdateInfo(listed1, Akeychat.MucRoomUpdateInfo.newBuilder()
                .setMucroommname("listed1").setMemberSendTopMessage(false)
                .addMemberinfolist(Akeychat.MucMemberUpdateInfo.newBuilder().addAddMucMembers(
                        Akeychat.MucMemberInfo.newBuilder().setUsername("newbie").setNickname("Nick"))).build());
        assertEquals("a new member's group nickname", "Nick", listed1.getMemberByName("newbie").getmNickname());
        // Starts true, so the next assertion also fails if the group is missing from the info
        // list.
        boolean board = true;
        for (Akeychat.MucRoomInfo info : GroupManager.getInstance().getGroupInfoList()) {
            if ("listed1".equals(info.getMucroommname())) board = info.getMemberSendTopMessage();
        }
        assertFalse("members may post to the board although the server forbade it", board);

        // A version 8 sync that deletes listed2; its return value is not checked.
        GroupManager.getInstance().syncGroupsListInfo(Akeychat.MucRoomSyncResponse.newBuilder()
                .setVersioncode(8).addDeleteMucRooms("listed2").build());
        assertFalse(GroupManager.getInstance().isGroupExist("listed2"));
    }

    private static void collect(android.view.View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void sendingIsRefusedOutsideSecurityModeOwnerOnlyAndAudioOnlyRooms() {
        sync(room("banned", "boss").setOnlyOwnerVoice(true), room("audio", "boss").setOnlyAudio(true),
                room("mine", "tester").setOnlyOwnerVoice(true).setOnlyAudio(true), room("open", "boss"));
        // Before the mode is switched on, even an open room refuses a send, with the
        // no-security-mode message.
        assertEquals(StringUtils2.getStrByResId(R.string.no_sec_mode_forbidden_send_msg),
                GroupManager.checkSendGroupMessage("open", "text"));

        AKeyManager.getInstance().setSecMode("running_switch_on");
        // C-S-M-P is what the check returns when sending is allowed, as in the open room here and
        // for audio in the audio-only room below.
        assertEquals("C-S-M-P", GroupManager.checkSendGroupMessage("open", "text"));
        // A group that was never synced gives the not-in-group message.
        assertEquals(StringUtils2.getStrByResId(R.string.you_not_in_group), GroupManager.checkSendGroupMessage("other", "text"));
        // The banned room allows only the owner's voice, and the tester is not its owner.
        assertEquals(StringUtils2.getStrByResId(R.string.group_banned_select_mode), GroupManager.checkSendGroupMessage("banned", "text"));
        assertEquals(StringUtils2.getStrByResId(R.string.group_audio_select_mode), GroupManager.checkSendGroupMessage("audio", "text"));
        assertEquals("C-S-M-P", GroupManager.checkSendGroupMessage("audio", "audio"));
        // The tester owns this room, yet its audio-only rule still refuses an image; ownership
        // does not lift that limit.
        assertEquals(StringUtils2.getStrByResId(R.string.group_audio_select_mode), GroupManager.checkSendGroupMessage("mine", "image"));

        GroupManager groups = GroupManager.getInstance();
        // Ban-mode limits hold for the non-owned owner-only and audio-only rooms, but not for the
        // room the tester owns or the open one.
        assertTrue(groups.isLimitedInBanMode("banned"));
        assertFalse(groups.isLimitedInBanMode("mine"));
        assertTrue(groups.isLimitedInBanMode("audio"));
        assertFalse(groups.isLimitedInBanMode("open"));
    }

    @Test
    public void hiddenMembersAreHiddenFromMembersNotFromOwners() {
        sync(room("hidden", "boss").setMemberHide(true), room("myhidden", "tester").setMemberHide(true));
        GroupManager groups = GroupManager.getInstance();
        // Member hiding limits a member, not the owner, and a group that is not known counts as
        // limited.
        assertTrue(groups.isLimitedByMemberHideProperty("hidden"));
        assertFalse(groups.isLimitedByMemberHideProperty("myhidden"));
        assertTrue("an unknown group is limited", groups.isLimitedByMemberHideProperty("nowhere"));
    }

    /** The server's replies to a member's change of their group nickname and to an owner's answer to join requests read as success when they say so. */
    @Test
    public void repliesSayingSuccessReadAsSuccess() throws Exception {
        // Each reply is parsed from XML text by its matching provider, and isSuccess reads its
        // result element.
        org.xmlpull.v1.XmlPullParser nickname = org.jivesoftware.smack.util.PacketParserUtils.getParserFor("<mucroom xmlns='http://akey.im/protocol/xmpp/iq/mucroom#nickname'>"
                + "<result>success</result><versioncode>3</versioncode><mucroomlistversioncode>8</mucroomlistversioncode></mucroom>");
        assertTrue(((app.smack.MucRoomNicknameIQ) new app.smack.MucRoomNicknameIQ.MucRoomNicknameIQProvider().parse(nickname)).isSuccess());
        org.xmlpull.v1.XmlPullParser reply = org.jivesoftware.smack.util.PacketParserUtils.getParserFor("<mucroom xmlns='http://akey.im/protocol/xmpp/iq/mucroom#reply'><result>success</result>"
                + "<versioncodelist>[{\"roomname\":\"club\",\"versioncode\":4}]</versioncodelist><mucroomlistversioncode>9</mucroomlistversioncode></mucroom>");
        assertTrue(((app.smack.MucRoomReplyIQ) new app.smack.MucRoomReplyIQ.MucRoomReplyIQProvider().parse(reply)).isSuccess());
    }

    /** Group info shows the group; only its owner or a manager may open the name editor. */
    @Test
    public void onlyOwnersEditTheGroupName() {
        sync(room("ownedinfo", "tester"), room("joinedinfo", "boss"));
        // Both groups go through the same steps; only the outcome of tapping the name row differs.
        for (String name : new String[]{"ownedinfo", "joinedinfo"}) {
            android.content.Intent open = new android.content.Intent().putExtra("aim_group", name);
            GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(info.getWindow().getDecorView(), texts);
            assertTrue(texts.toString(), texts.contains("Room " + name));
            // For the owned group the tap must start UserInfoModActivity with mod_type 6; for the
            // joined one nothing is started, so getNextStartedActivity returns null.
            info.findViewById(R.id.group_nick_text).performClick();
            android.content.Intent edit = org.robolectric.Shadows.shadowOf(info).getNextStartedActivity();
            if (name.equals("ownedinfo")) {
                assertEquals(UserInfoModActivity.class.getName(), edit.getComponent().getClassName());
                assertEquals(6, edit.getIntExtra("mod_type", 0));
            } else {
                assertEquals(null, edit);
            }
        }
    }
}
