package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J23 and J28: text shared from another app, and the app's own notification intent, go on to the main screen; an intent for another app does not. */
@RunWith(RobolectricTestRunner.class)
public class JumpActivityTest {
    private static Intent jump(Intent intent) {
        JumpActivity screen = Robolectric.buildActivity(JumpActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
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
        main = jump(new Intent().putExtra("anVtcF9pbnRlbnQ=", chat));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        purpose = main.getParcelableExtra("enter_main_activity_purpose_key");
        assertEquals("bob@localhost", purpose.getStringExtra("aim_user"));

        Intent foreign = new Intent().setComponent(new ComponentName("com.example.other", "com.example.other.Steal"));
        assertNull(jump(new Intent().putExtra("anVtcF9pbnRlbnQ=", foreign)));
    }
}
