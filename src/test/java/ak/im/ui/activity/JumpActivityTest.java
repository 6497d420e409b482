/*
 * Checks how JumpActivity routes incoming intents. jump builds the activity with an intent,
 * requires it to finish, and returns the next activity it started. Shared text, and a wrapped
 * intent naming one of the app's own screens, both forward to MainActivity with the original
 * carried under "enter_main_activity_purpose_key". A wrapped intent naming another package starts
 * nothing. The second test raises a real message notification from bob and fires its content
 * intent.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ak.im.LocalAccount;
import host.AppHost;
import host.HostDebug;
import host.Peer;

/**
 * Text shared from another app, and the app's own notification intent, go on to the main screen; an intent
 * for another app does not; a new message's notification tapped while signed in opens its chat, and Back from it
 * returns to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JumpActivityTest {
    private static Intent jump(Intent intent) {
        // setup runs create, start and resume, so any routing done in those callbacks has already
        // happened when isFinishing is checked.
        JumpActivity screen = Robolectric.buildActivity(JumpActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        // Returns the recorded start, or null when JumpActivity started no activity.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void sharesAndOwnIntentsGoToTheMainScreenForeignOnesNot() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        Intent main = jump(share);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Intent purpose = main.getParcelableExtra("enter_main_activity_purpose_key");
        assertEquals("look at this", purpose.getStringExtra(Intent.EXTRA_TEXT));

        Intent chat = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("aim_user", "bob@localhost");
        // The chat intent is wrapped under an extra key; MainActivity must receive it as its
        // purpose with aim_user intact.
        main = jump(new Intent().putExtra("anVtcF9pbnRlbnQ=", chat));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        purpose = main.getParcelableExtra("enter_main_activity_purpose_key");
        assertEquals("bob@localhost", purpose.getStringExtra("aim_user"));

        Intent foreign = new Intent().setComponent(new ComponentName("com.example.other", "com.example.other.Steal"));
        // The same wrapper naming a component in another package must lead to no started activity
        // at all.
        assertNull(jump(new Intent().putExtra("anVtcF9pbnRlbnQ=", foreign)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public void notificationTappedWhileSignedInOpensTheChatAndBackReturns() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        NotificationManager nm = (NotificationManager) host.current().getSystemService(Context.NOTIFICATION_SERVICE);
        try (Peer bob = new Peer("bob", "bob-pass")) {
            bob.send(LocalAccount.text("j1", "are you in?", 1).toXML().toString()); // a plain text to alice
            // Polls for up to 20 s for the notification tagged message_notice_tag with id 2. The
            // peer is closed once the notification shows or the wait ends.
            for (int i = 0; i < 200 && shadowOf(nm).getNotification("message_notice_tag", 2) == null; i++) host.settle(100);
        }
        // If no notification arrived, getNotification returns null and this line throws.
        shadowOf(nm).getNotification("message_notice_tag", 2).contentIntent.send(); // the user taps it
        assertTrue(host.waitFor(ChatActivity.class, 10000));
        assertEquals("bob@localhost", host.current().getIntent().getStringExtra("aim_user"));
        host.current().onBackPressed();
        host.settle(1000);
        // If this fails, the message names whichever activity is current.
        assertTrue("Back left " + host.current(), host.current() instanceof MainActivity);
    }
}
