package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.ui.activity.UserListActivity;
import app.R;
import app.im.module.GroupUser;
import app.im.sdk.manager.GroupManager;

/**
 * From the group settings, each control tapped at its place after a swipe: alice, owner of "Team", kicks bob by
 * a long press on his avatar and hands the group to carol (mucroomownerchange), and carol hears of it; then alice,
 * a member now, quits, and her app drops the group when the room's presence with the reason "quit" comes.
 * First, a text of bob's that alice marks from its menu after it was sent is what Team's attention list shows, until she cancels it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class GroupMembersTest {
    @Test
    public void ownershipPassesToCarolAndTheQuittingMembersAppDropsTheGroup() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
        try (Peer carol = new Peer("carol", "carol-pass"); Peer bob = new Peer("bob", "bob-pass")) {
            GroupRemoteDestroyTest.say(bob, "text", "Team, plain"); // Team's row is listed once it has a text
            GroupReadReceiptsTest.tapTeam(host);
            GroupRemoteDestroyTest.say(bob, "text", "Team, mark this");
            assertNotNull(ChatPeer.waitShown(host, "Team, mark this", "recv_message", null, 20000));
            for (int item : new int[] {R.string.switch_to_atten_msg, R.string.cancel_atten_msg}) { // marked, the attention list; cancelled, the list reopened
                ChatExchangeTest.menu(host, ChatScreenTest.find(host.current().getWindow().getDecorView(), "Team, mark this"), item);
                host.settle(2000);
                for (int i = item == R.string.switch_to_atten_msg ? 1 : 2; i > 0; i--, host.settle(3000)) AppHost.tap(host.current().findViewById(R.id.blackboard_switch_img), 0);
                assertEquals(item == R.string.switch_to_atten_msg ? "[Team, mark this]" : "[]",
                        ChatPeer.shown(host).stream().map(m -> m.getContent()).collect(java.util.stream.Collectors.toList()).toString());
            }
            assertTrue(GroupRenamePeer.openInfo(host, "Team"));
            GridView grid = host.current().findViewById(R.id.group_element_grid);
            assertEquals("the members' grid shows each cell: alice, bob, carol, invite", 4, grid.getChildCount());
            for (int i = 0; i < 4; i++) assertTrue(grid.getChildAt(i).getHeight() > 0 && grid.getChildAt(i).getBottom() <= grid.getHeight());
            java.util.Set<String> labels = new java.util.HashSet<>(); // the text beside each switch in its row
            for (int id : new int[] {R.id.groupchat_msg_push_toggle_btn, R.id.groupchat_screenshotpunish_toggle_btn, R.id.groupchat_msg_banned_toggle_btn,
                    R.id.groupchat_msg_black_board_toggle_btn, R.id.groupchat_msg_audio_toggle_btn, R.id.allow_search_by_akey_id,
                    R.id.groupchat_public_group_toggle_btn, R.id.tb_join_direct, R.id.switch_btn_mem_hide, R.id.tb_allow_remote_destroy}) {
                labels.add(ak.im.ui.activity.settings.PrivacySettingActivityTest.label(host.current().findViewById(id)));
            }
            assertEquals("ten switches, each with its own label: " + labels, 10, labels.size());
            for (int i = 0; i < 4; i++) { // a long press on bob's avatar offers to kick him
                View avatar = grid.getChildAt(i).findViewById(R.id.group_element_avatar_img);
                if (avatar.getTag("aim_user".hashCode()) instanceof GroupUser && "bob".equals(((GroupUser) avatar.getTag("aim_user".hashCode())).getName())) tap(host, avatar, 600);
            }
            AppHost.tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.kick_member)), 0);
            confirm(host);
            for (int i = 0; i < 100 && GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000").getMemberByName("bob") != null; i++) host.settle(100);
            assertNull("bob is still a member", GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000").getMemberByName("bob"));
            tap(host, host.current().findViewById(R.id.transfer_group_owner_layout), 0);
            assertTrue(host.waitFor(UserListActivity.class, 10000));
            host.settle(1000);
            ListView list = host.current().findViewById(R.id.contacts_list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object m = list.getAdapter().getItem(i);
                if (m instanceof GroupUser && "carol".equals(((GroupUser) m).getName())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
            confirm(host);
            for (int i = 0; i < 100 && !"carol".equals(GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000").getOwner()); i++) host.settle(100);
            assertEquals("carol", GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000").getOwner());
            String update = carol.await("muc#roomupdate");
            assertTrue(update, update.contains("from='alice_1765600000000@conference.localhost/alice'"));

            assertTrue(GroupRenamePeer.openInfo(host, "Team"));
            tap(host, host.current().findViewById(R.id.exit_group_btn), 0);
            confirm(host);
            for (int i = 0; i < 200 && GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000") != null; i++) host.settle(100);
            assertNull("alice's app still holds the group", GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000"));
        }
    }

    /** Taps the latest dialog's "yes". */
    static void confirm(AppHost host) throws Exception {
        host.settle(500);
        android.view.View yes = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.yes));
        assertTrue("no dialog with yes", yes != null);
        AppHost.tap(yes, 0);
        host.settle(1000);
    }

    /** Swipes the group settings until the control stands on the screen, and taps it there (held for the given time). */
    public static void tap(AppHost host, View v, long holdMillis) throws Exception {
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        host.settle(300);
        AppHost.tap(v, holdMillis);
    }

    public static android.view.View find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
