/*
 * Drives the passcode keypad by pressing its buttons, finding each digit by the label a key shows,
 * because the keys are shuffled. The first test checks that three digits plus confirm are not
 * accepted, while six digits finish the screen with RESULT_OK and the code as the passcode extra.
 * The second test opens the screen in set-up mode and follows it to the confirm-again screen.
 * There a different repeat gives result code 1, and the same repeat gives RESULT_OK with the code.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.R;
import app.im.sdk.manager.AppConfigManager;

/** The security passcode keypad (shuffled digits, 4 to 6 of them) and the passcode entered twice. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {
    private static final int[] KEYS = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
            R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};

    @Before
    public void signedIn() {
        AppConfigManager.getInstance().setUsername("tester");
    }

    /** Presses the keys that show these digits, wherever the shuffled keypad put them. */
    private static void type(Activity screen, String digits) {
        // For each digit, every key is scanned and the one whose label equals it is clicked; a
        // digit with no matching key is skipped without any failure.
        for (char d : digits.toCharArray()) {
            for (int id : KEYS) {
                Button key = screen.findViewById(id);
                if (key.getText().toString().equals(String.valueOf(d))) key.performClick();
            }
        }
    }

    @Test
    public void passcodeOfFourToSixDigitsIsHandedBack() {
        ActivityController<PasscodeActivity> c = Robolectric.buildActivity(PasscodeActivity.class).setup();
        PasscodeActivity screen = c.get();
        type(screen, "905");
        screen.findViewById(R.id.confirm).performClick();
        assertFalse("three digits are too short", screen.isFinishing());
        // The earlier 905 is kept after the rejected confirm, so three more digits make 905127,
        // and the screen then finishes without another confirm.
        type(screen, "127");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("905127", shadowOf(screen).getResultIntent().getStringExtra("passcode"));
        c.destroy();
    }

    @Test
    public void newPasscodeIsAskedTwiceAndMustMatch() {
        Intent open = new Intent().putExtra("open_passcode", "open");
        ActivityController<PasscodeActivity> c = Robolectric.buildActivity(PasscodeActivity.class, open).setup();
        PasscodeActivity first = c.get();
        type(first, "246810");
        // In set-up mode six digits start the confirm-again screen, and its intent is reused
        // below.
        Intent again = shadowOf(first).getNextStartedActivity();
        assertEquals(DoublePasscodeActivity.class.getName(), again.getComponent().getClassName());
        c.destroy();

        // Each attempt builds a fresh screen from the same intent, so the second try does not see
        // the digits of the first.
        ActivityController<DoublePasscodeActivity> wrong = Robolectric.buildActivity(DoublePasscodeActivity.class, again).setup();
        type(wrong.get(), "246811");
        assertEquals(1, shadowOf(wrong.get()).getResultCode());
        wrong.destroy();

        ActivityController<DoublePasscodeActivity> right = Robolectric.buildActivity(DoublePasscodeActivity.class, again).setup();
        type(right.get(), "246810");
        assertEquals(Activity.RESULT_OK, shadowOf(right.get()).getResultCode());
        assertEquals("246810", shadowOf(right.get()).getResultIntent().getStringExtra("passcode"));
        right.destroy();
    }
}
