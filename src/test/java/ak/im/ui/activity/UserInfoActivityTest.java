package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;
import app.im.module.User;
import app.im.sdk.manager.SignedIn;
import app.im.sdk.manager.UserManager;

/** J41: a contact's profile starts a chat with them. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Test
    public void contactProfileStartsChat() {
        SignedIn.as("tester");
        UserManager.getInstance().initLocalFriends();
        User alice = new User();
        alice.setName("alice");
        alice.setJID("alice@example.test");
        alice.setNickName("Alice");
        UserManager.getInstance().addOneUserIntoContacters(alice);

        Intent open = new Intent().putExtra("aim_user", "alice@example.test");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        info.findViewById(R.id.btn_chat).performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice@example.test", chat.getStringExtra("aim_user"));
    }
}
