package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.HostDebug;

/** J63 and J28: the chat settings show the storage the server counts, keep the notification sound switch on the server, and delete every message here and on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChatSettingActivityTest {
    @Test
    public void storageIsShownAndAllMessagesAreDeleted() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        ChatMessage m = new ChatMessage();
        m.setUniqueId("kept-here");
        m.setWith("bob@localhost");
        m.setFrom("bob@localhost");
        m.setDir("recv_message");
        m.setChatType("single");
        m.setType("text");
        m.setStatus("success");
        m.setContent("hello");
        m.setTimestamp("" + System.currentTimeMillis());
        MessageManager.getInstance().saveIMMessage(m);
        assertEquals(1, MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 10, "single").size());

        host.current().startActivity(new Intent(host.current(), ChatSettingActivity.class));
        assertTrue(host.waitFor(ChatSettingActivity.class, 5000));
        host.settle(2000);
        assertEquals("Capacity 1GB, used 0.0B", ((TextView) host.current().findViewById(R.id.single_cap_tv)).getText().toString());

        app.view.AKSwitchBtn sound = host.current().findViewById(R.id.message_notice_voice_btn);
        assertTrue(sound.isChecked());
        assertEquals(host.current().getString(R.string.notification_sound), PrivacySettingActivityTest.label(sound));
        AppHost.tap(sound, 0); // sound off, here and on the server
        for (int i = 0; i < 50 && app.im.sdk.manager.AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch(); i++) host.settle(100);
        assertFalse(app.im.sdk.manager.AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        assertFalse(sound.isChecked());
        assertFalse(PrivacySettingActivityTest.serverPrivate().getPushsoundswitch());

        host.click(R.id.delete_all_message);
        ManageOnlineSessionsActivityTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.current().getString(R.string.confirm)).performClick();
        host.settle(3000);
        assertEquals(host.current().getString(R.string.delete_all_message_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 10, "single").size());
        AppHost.tap(host.current().findViewById(R.id.single_cap_tv), 0); // the storage line opens storage management
        assertTrue(host.waitFor(ak.im.ui.activity.AttachManageActivity.class, 5000));
    }
}
