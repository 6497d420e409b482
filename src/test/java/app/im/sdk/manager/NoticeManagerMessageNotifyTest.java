/*
 * Adds bob as a contact, feeds one received text stanza through doRecvSingleTxtOrCardMsg and runs
 * the returned task at once, then waits for the notification that the app posts off the test
 * thread. It checks the notification's title and count text. It then unwraps the content intent: a
 * JumpActivity intent that carries, as a parcelable extra, the ChatActivity intent for bob.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.LocalAccount;
import app.R;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.JumpActivity;
import app.im.module.User;

/** A message from a contact raises a notification that opens the chat with that contact. */
@RunWith(RobolectricTestRunner.class)
public class NoticeManagerMessageNotifyTest {
    @Test
    public void messageFromContactIsNotifiedAndOpensTheChat() throws Exception {
        LocalAccount.signIn("alice");
        User bob = new User();
        bob.setName("bob");
        bob.setJID("bob@localhost");
        bob.setNickName("Bob");
        // Registering bob as a contact gives the notification his nickname, Bob, as its title.
        UserManager.getInstance().addOneUserIntoContacters(bob);

        MessageManager.getInstance().doRecvSingleTxtOrCardMsg(LocalAccount.text("n1", "hi", 1), "bob@localhost").execute();

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 250 rounds of draining the main looper and sleeping 20 ms, about five seconds,
        // stopping as soon as any notification is posted.
        for (int i = 0; i < 250 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The notification is looked up by tag message_notice_tag and id 2; its text is
        // x_new_message formatted with 1 for the single message.
        Notification n = shadowOf(nm).getNotification("message_notice_tag", 2);
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.x_new_message, 1), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent jump = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(JumpActivity.class.getName(), jump.getComponent().getClassName());
        // The chat intent travels inside the jump intent under this extra key.
        Intent chat = jump.getParcelableExtra("anVtcF9pbnRlbnQ=");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob@localhost", chat.getStringExtra("aim_user"));
        // With a default of false, the assertion fails if the extra is absent.
        assertTrue(chat.getBooleanExtra("notice_content_intent_flag", false));
    }
}
