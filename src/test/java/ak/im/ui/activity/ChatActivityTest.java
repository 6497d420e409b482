/*
 * Signs in an account, adds a contact with a nickname, then builds the chat screen from the same
 * extras a notification uses. It checks that the screen stays open and that its title shows the
 * contact's nickname.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.LocalAccount;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.UserManager;

/** The chat with a contact opens as the notification opens it, titled with the contact's name. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Test
    public void chatWithContactOpens() {
        LocalAccount.signIn("alice");
        User bob = new User();
        bob.setName("bob");
        bob.setJID("bob@localhost");
        bob.setNickName("Bob");
        // The contact is registered before the activity is built, so the screen can resolve the
        // JID from the intent while it starts.
        UserManager.getInstance().addOneUserIntoContacters(bob);
        // "aim_user" carries the contact's full JID, and "message.prop.chattype" set to "single"
        // selects a one-to-one chat.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("aim_user", "bob@localhost").putExtra("message.prop.chattype", "single");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Runs the tasks queued on the main looper during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.isFinishing());
        // The title must be the nickname "Bob", not the account name "bob".
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.user_info_name)).getText().toString());
    }
}
