/*
 * One end-to-end test on a signed-in host with a second connected user. It flips push toggles on
 * the user info and group info screens and reads the server's stored private settings back; in
 * every case checked, the local push status reads the opposite of the server's flag. It then hands
 * push data to the launcher, shares a partner web page into a chat and checks that the peer
 * receives it and that its bubble opens a menu. Finally it opens a share link with an unknown app
 * id and expects a refusal toast.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.asim.protobuf.Akeychat;

import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.settings.PrivacySettingActivityTest;
import ak.im.ui.fragment.ArticleListFragmentTest;
import app.R;
import host.AppHost;
import host.ChatScreenTest;
import host.GroupMembersTest;
import host.HostDebug;
import host.Peer;

/**
 * The push switch of a contact and of a group is kept by the server (and a group's can be turned on again);
 * a pushed chat message handed to the launcher opens that chat; a partner app's web page shared in goes to the
 * contact picked for it, and a share link from an app the server does not know is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class IntentManagerTest {
    /** Whether the server pushes each contact's or group's messages to me. */
    private static Map<String, Boolean> serverPush() {
        // Keys are the text before the first '@', so an id like bob@localhost becomes bob; a later
        // entry with the same key overwrites an earlier one.
        Map<String, Boolean> out = new HashMap<>();
        for (Akeychat.UserPrivateWithBoolean b : PrivacySettingActivityTest.serverPrivate().getWithProperties().getPushstatusList()) {
            out.put(b.getWithId().split("@")[0], b.getValue());
        }
        return out;
    }

    @Test
    public void pushSwitchesAreKeptPushedChatOpensAndPartnerShareIsSent() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");

        host.current().startActivity(new Intent(host.current(), UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
        assertTrue(host.waitFor(UserInfoActivity.class, 5000));
        // One tap turns this contact's push off on the server; the 2 s settle lets the round trip
        // finish.
        host.click(R.id.signalchat_msg_push_toggle_btn);
        host.settle(2000);
        assertEquals(Boolean.FALSE, serverPush().get("bob"));
        // The local flag reads true while the server says false, so the two hold the setting with
        // opposite meaning.
        assertTrue(UserManager.getInstance().getContacterByUserName("bob").getPushStatus());

        host.current().startActivity(new Intent(host.current(), GroupInfoActivity.class).putExtra("aim_group", "alice_1765600000000@conference.localhost"));
        assertTrue(host.waitFor(GroupInfoActivity.class, 5000));
        // The group's switch is tapped twice, turning push off and then on again, and the server
        // is checked after each tap.
        GroupMembersTest.tap(host, host.current().findViewById(R.id.groupchat_msg_push_toggle_btn), 0);
        host.settle(2000);
        assertEquals(Boolean.FALSE, serverPush().get("alice_1765600000000"));
        assertTrue(GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000").getPushStatus());
        GroupMembersTest.tap(host, host.current().findViewById(R.id.groupchat_msg_push_toggle_btn), 0);
        host.settle(2000);
        assertEquals(Boolean.TRUE, serverPush().get("alice_1765600000000"));
        assertFalse(GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000").getPushStatus());

        // The push data is a JSON array whose first object names the message type and whose second
        // holds the body with the sender; the chat it opens gets the sender's full address.
        String pushed = "[{\"asim_message_type\":\"single_chat_message\"},{\"asim_message_body\":{\"sender\":\"bob\"}}]";
        host.current().startActivity(new Intent(host.current(), AKeyLauncherActivity.class).putExtra("pushdata", pushed));
        assertTrue(host.waitFor(ChatActivity.class, 10000));
        assertEquals("bob@localhost", host.current().getIntent().getStringExtra("aim_user"));
        try (Peer bob = new Peer("bob", "bob-pass")) {
            // The page fields are shared by both share intents below; only the app id differs.
            String page = "\"ak_share_content_type\":\"webpage\",\"ak_share_web_title\":\"Site visit\","
                    + "\"ak_share_web_url\":\"https://notes.example/v/7\",\"ak_share_web_des\":\"Notes of the visit\"";
            // A share action sent to MainActivity with a known app id in its hex ak-data leads to
            // the recent-chat picker.
            host.current().startActivity(new Intent("com.view.asim.gov.ak_share_action").setClass(host.current(), MainActivity.class)
                    .putExtra("ak-data", akData("{\"ak_share_app_id\":\"notes01\"," + page + "}")));
            assertTrue(host.waitFor(RecentChatListActivity.class, 10000));
            ArticleListFragmentTest.sendTo(host, "bob");
            assertTrue(host.waitFor(ChatActivity.class, 10000));
            // Blocks until the peer's stream holds the end of a message, then checks that it comes
            // from the signed-in user on any resource and carries the webpage message type.
            String got = bob.await("</message>");
            assertTrue(got, got.contains("from='alice@localhost/") && got.contains("<name>message.prop.im.msgtype</name><value type='string'>webpage</value>"));
            // The last dialog is kept, so the later check proves that a new one appeared.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            // Polls up to 5 seconds for the bubble's title to show.
            for (int i = 0; i < 50 && ChatScreenTest.find(host.current().getWindow().getDecorView(), "Site visit") == null; i++) host.settle(100);
            AppHost.tap(ChatScreenTest.find(host.current().getWindow().getDecorView(), "Site visit"), 600); // the shared page's bubble, pressed at its title, offers the message's menu
            host.settle(1000);
            assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());

            // The same page arrives by a VIEW link with ak-data in the query, but the app id is
            // unknown, so the share is refused with the illegal_app_id toast.
            host.current().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("ak.im://splash/openwith?ak-data="
                    + akData("{\"action\":\"ak-share\",\"ak_share_app_id\":\"nosuch\"," + page + "}"))).setClass(host.current(), MainActivity.class));
            host.waitForToast(host.current().getString(R.string.illegal_app_id));
        }
    }

    /** The ak-data of a partner app's share: the hex of the JSON's Base64. */
    private static String akData(String json) {
        // Each Base64 byte becomes two lowercase hex digits; for example "{}" encodes to "e30=",
        // which becomes "6533303d".
        StringBuilder hex = new StringBuilder();
        for (byte b : Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
