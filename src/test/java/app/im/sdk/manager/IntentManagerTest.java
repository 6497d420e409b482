package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.asim.protobuf.Akeychat;

import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.settings.PrivacySettingActivityTest;
import app.R;
import host.AppHost;
import host.HostDebug;

/**
 * J77: the push switch of a contact and of a group is kept by the server (and a group's can be turned on again);
 * a pushed chat message handed to the launcher opens that chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class IntentManagerTest {
    /** Whether the server pushes each contact's or group's messages to me. */
    private static Map<String, Boolean> serverPush() {
        Map<String, Boolean> out = new HashMap<>();
        for (Akeychat.UserPrivateWithBoolean b : PrivacySettingActivityTest.serverPrivate().getWithProperties().getPushstatusList()) {
            out.put(b.getWithId().split("@")[0], b.getValue());
        }
        return out;
    }

    @Test
    public void pushSwitchesAreKeptAndPushedChatOpens() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");

        host.current().startActivity(new Intent(host.current(), UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
        assertTrue(host.waitFor(UserInfoActivity.class, 5000));
        host.click(R.id.signalchat_msg_push_toggle_btn);
        host.settle(2000);
        assertEquals(Boolean.FALSE, serverPush().get("bob"));
        assertTrue(UserManager.getInstance().getContacterByUserName("bob").getPushStatus());

        host.current().startActivity(new Intent(host.current(), GroupInfoActivity.class).putExtra("aim_group", "team@conference.localhost"));
        assertTrue(host.waitFor(GroupInfoActivity.class, 5000));
        host.click(R.id.groupchat_msg_push_toggle_btn);
        host.settle(2000);
        assertEquals(Boolean.FALSE, serverPush().get("team"));
        assertTrue(GroupManager.getInstance().getGroupBySimpleName("team").getPushStatus());
        host.click(R.id.groupchat_msg_push_toggle_btn);
        host.settle(2000);
        assertEquals(Boolean.TRUE, serverPush().get("team"));
        assertFalse(GroupManager.getInstance().getGroupBySimpleName("team").getPushStatus());

        String pushed = "[{\"asim_message_type\":\"single_chat_message\"},{\"asim_message_body\":{\"sender\":\"bob\"}}]";
        host.current().startActivity(new Intent(host.current(), AKeyLauncherActivity.class).putExtra("pushdata", pushed));
        assertTrue(host.waitFor(ChatActivity.class, 10000));
        assertEquals("bob@localhost", host.current().getIntent().getStringExtra("aim_user"));
    }
}
