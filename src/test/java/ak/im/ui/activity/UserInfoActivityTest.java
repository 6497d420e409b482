/*
 * Checks two profiles. The first test signs in as "tester", adds alice to the local contacts and
 * builds UserInfoActivity straight from an intent. It checks that both per-contact switches are
 * shown with their labels, and that the chat button starts ChatActivity for her JID. The second
 * test runs the whole app against the server as carol and opens alice01's profile through the
 * add-friend search. There the chat, call and switch views are all hidden, and the add button is
 * shown fully inside the window.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.settings.PrivacySettingActivityTest;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.SignedIn;
import app.im.sdk.manager.UserManager;
import host.AppHost;

/** A contact's profile starts a chat with them and offers the contact's switches; a stranger's profile offers neither. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Test
    public void contactProfileStartsChat() {
        // Local friends are set up for the signed-in account before alice is added to them.
        SignedIn.as("tester");
        UserManager.getInstance().initLocalFriends();
        User alice = new User();
        alice.setName("alice");
        alice.setJID("alice@example.test");
        alice.setNickName("Alice");
        UserManager.getInstance().addOneUserIntoContacters(alice);

        // "aim_user" carries the JID into the profile. The chat intent checked below uses the same
        // key.
        Intent open = new Intent().putExtra("aim_user", "alice@example.test");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        // Drains posted work so the switches have their final visibility before isShown is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.findViewById(R.id.signalchat_msg_push_toggle_btn).isShown());
        assertTrue(info.findViewById(R.id.signalchat_screenshot_punish_btn).isShown());
        // PrivacySettingActivityTest.label reads the text that a switch row shows, and it is
        // reused here for both rows.
        assertEquals(info.getString(R.string.group_mute_notifications), PrivacySettingActivityTest.label(info.findViewById(R.id.signalchat_msg_push_toggle_btn)));
        assertEquals(info.getString(R.string.screenshot_alerts), PrivacySettingActivityTest.label(info.findViewById(R.id.signalchat_screenshot_punish_btn)));
        info.findViewById(R.id.btn_chat).performClick();
        // Takes the intent the chat button started, which Robolectric queued instead of opening
        // it.
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice@example.test", chat.getStringExtra("aim_user"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
    public void strangersProfileOffersNoChatCallsOrSwitches() throws Exception {
        AppHost host = AppHost.signedIn("carol", "carol-pass");
        host.settle(2000);
        host.click(R.id.more_btn);
        // The add-friend entry lives inside MainActivity's private popupView, so the popup is
        // reached by reflection after more_btn opens it.
        java.lang.reflect.Field popup = MainActivity.class.getDeclaredField("popupView");
        popup.setAccessible(true);
        ((View) popup.get(host.current())).findViewById(R.id.add_friend).performClick();
        assertTrue(host.waitFor(AddUserActivity.class, 5000));
        host.type(R.id.search_user_input, "alice01");
        host.click(R.id.confirm_btn);
        assertTrue(host.waitFor(UserInfoActivity.class, 10000));
        host.settle(2000);
        // The failure message is the id's resource entry name, so a failure says which view was
        // shown.
        for (int id : new int[]{R.id.btn_chat, R.id.btn_video_call, R.id.btn_voip, R.id.signalchat_msg_push_toggle_btn, R.id.signalchat_screenshot_punish_btn}) {
            assertFalse(host.current().getResources().getResourceEntryName(id), host.current().findViewById(id).isShown());
        }
        View add = host.current().findViewById(R.id.adduser_btn);
        // getLocationInWindow writes x into at[0] and y into at[1]. The button's bottom edge,
        // at[1] + height, must not pass the decor view's height. For example, y 1100 plus height
        // 96 gives 1196, which fits a 1280 px tall window.
        int[] at = new int[2];
        add.getLocationInWindow(at);
        assertTrue(add.isShown() && at[1] + add.getHeight() <= host.current().getWindow().getDecorView().getHeight());
    }
}
