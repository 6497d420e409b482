package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.UserInfoActivity;
import app.R;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * J77: a push about a contact's message, tapped in the notification (launcher data) or handed over by the push
 * service, opens the chat with that contact; a contact's push switch is kept by the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class IntentManagerTest {
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void pushOpensTheChatAndThePushSwitchIsKept() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.signIn(enterprise, "alice", "alice-pass");
        assertTrue(host.waitFor(MainActivity.class, 60000));

        host.current().startActivity(new Intent(host.current(), AKeyLauncherActivity.class).putExtra("pushdata",
                "[{\"asim_message_type\":\"single_chat_message\",\"asim_message_body\":{\"sender\":\"bob\"}}]"));
        assertTrue(host.waitFor(ChatActivity.class, 5000));
        assertEquals("bob@localhost", host.current().getIntent().getStringExtra("aim_user"));
        host.current().finish();
        host.settle(500);
        IntentManager.getSingleton().handleIntent(host.current(), "single_chat_message", JSONObject.parseObject("{\"sender\":\"bob\"}"));
        assertTrue(host.waitFor(ChatActivity.class, 5000));
        assertEquals("bob@localhost", host.current().getIntent().getStringExtra("aim_user"));

        host.current().startActivity(new Intent(host.current(), UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
        assertTrue(host.waitFor(UserInfoActivity.class, 5000));
        boolean before = UserManager.getInstance().getUserIncontacters("bob@localhost").getPushStatus();
        host.click(R.id.signalchat_msg_push_toggle_btn);
        host.settle(2000);
        UserManager.getInstance().initLocalFriends(); // what the database kept once the server confirmed
        assertEquals(!before, UserManager.getInstance().getUserIncontacters("bob@localhost").getPushStatus());
        assertFalse(host.current().isFinishing());
    }
}
