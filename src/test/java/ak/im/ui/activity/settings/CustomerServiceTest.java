/*
 * From a signed-in session with security mode on, opens Settings and its feedback entry. It checks
 * that the chat opens with customerservice@localhost as the aim_user extra, then sends a text. It
 * polls the message store until the latest message in that session has the success status. Finally
 * it picks Report from that message's menu, confirms the alert dialog and waits for the
 * report-success toast.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ak.im.ui.activity.ChatActivity;
import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.ChatScreenTest;
import host.HostDebug;

/** Settings > Feedback opens the chat with the customer-service account that the server names, a message to it is delivered, and the message's menu reports it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CustomerServiceTest {
    @Test
    public void feedbackChatOpensAndItsMessageIsDelivered() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        AKeyManager.getInstance().setSecMode("running_switch_on"); // chats send only in security mode
        host.current().startActivity(new Intent(host.current(), SettingsActivity.class));
        assertTrue(host.waitFor(SettingsActivity.class, 5000));
        host.click(R.id.feedback_asim_txt);
        assertTrue(host.waitFor(ChatActivity.class, 5000));
        // The aim_user extra names the account the chat is with, so this checks which account the
        // feedback entry chose.
        assertEquals("customerservice@localhost", host.current().getIntent().getStringExtra("aim_user"));
        host.settle(1000);
        host.type(R.id.chat_content, "The app works well.");
        host.click(R.id.chat_normal_sendbtn);
        ChatMessage m = null;
        // Polls at most 150 times at 100 ms, about 15 seconds, and stops early once the latest
        // message in the session is marked success.
        for (int i = 0; i < 150 && (m == null || !"success".equals(m.getStatus())); i++) {
            host.settle(100);
            m = MessageManager.getInstance().getLatestMessageInSession("customerservice@localhost");
        }
        assertEquals("The app works well.", m.getContent());
        assertEquals("success", m.getStatus());

        // the message's menu offers Report (key 10); confirmed, the report goes to the service
        ChatScreenTest.choose(host, ChatScreenTest.find(host.current().findViewById(R.id.chat_list), "The app works well."), 10);
        host.settle(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitForToast(host.current().getString(R.string.report_message_success));
    }
}
