/*
 * Checks the pattern lock in four tests, each starting with the username set and privacy config
 * loaded. draw turns cell numbers into one stroke of touch events at cell centres and then drains
 * the main looper, so the lock's reply can be asserted at once. The unlock test draws a wrong
 * pattern and then the set one. The set-pattern test draws two different strokes. The last two
 * tests cover a lock mode under which PatternLockActivity finishes at once, and the security
 * settings' lock-mode dialog, driven through chooseLockMode.
 */
package ak.im.ui.activity.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.application.AKApplication;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import app.R;
import app.im.sdk.manager.AppConfigManager;

/** The pattern app lock opens only for the pattern that was set, and a new pattern must be drawn twice alike. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockActivityTest {

    /**
     * Runs before each test, so each one starts with the account and its privacy config in place
     * before setting its own lock values.
     */
    @Before
    public void signedIn() {
        AppConfigManager.getInstance().setUsername("tester");
        AppConfigManager.getInstance().loadPrivacyConfig();
    }

    /** Draws the cells (numbered 1..9 row by row) with one finger stroke. */
    private static void draw(View pattern, int... cells) {
        // Splits the view into a 3 × 3 grid, giving each cell a third of the width and a third of
        // the height.
        float cw = pattern.getWidth() / 3f, ch = pattern.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Finds the cell's centre. Cell 6: (5 % 3 + 0.5) × cw = 2.5 cw and (5 / 3 + 0.5) × ch
            // = 1.5 ch, which is the right column, middle row. Cell 1 lands at 0.5 cw, 0.5 ch.
            float x = ((cells[i] - 1) % 3 + 0.5f) * cw, y = ((cells[i] - 1) / 3 + 0.5f) * ch;
            // All events share down time t, and event times t + i keep them in order. The first
            // event is a DOWN and the rest are MOVEs.
            pattern.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length - 1) {
                pattern.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Lets the view's reply run, such as a new message text or the activity finishing, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unlocksOnlyWithTheSetPattern() {
        // "1236" is the stroke 1, 2, 3, 6 that is drawn below.
        AppConfigManager.getInstance().setPatternUnlockCode("1236");
        AppConfigManager.getInstance().setLockMode(1);
        PatternLockActivity lock = Robolectric.buildActivity(PatternLockActivity.class).setup().get();
        assertTrue(AKApplication.appLocked);
        View pattern = lock.findViewById(R.id.pl_pattern);
        // A laid-out view is needed: at zero width, every point from draw would land at 0, 0.
        assertTrue(pattern.getWidth() > 0);

        // Differs from the set code only in its last cell. The lock must stay open and show the
        // unlock error.
        draw(pattern, 1, 2, 3, 5);
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.pl_unlock_error),
                ((TextView) lock.findViewById(R.id.pl_message_text)).getText().toString());

        draw(pattern, 1, 2, 3, 6);
        assertTrue(lock.isFinishing());
        assertFalse(AKApplication.appLocked);
    }

    @Test
    public void patternLockStaysShutWhenAnotherLockModeIsSet() {
        AppConfigManager.getInstance().setLockMode(3);
        // Under lock mode 3 the pattern lock finishes during setup.
        assertTrue(Robolectric.buildActivity(PatternLockActivity.class).setup().get().isFinishing());
    }

    @Test
    public void newPatternMustBeConfirmedAlike() {
        SetPatternActivity set = Robolectric.buildActivity(SetPatternActivity.class).setup().get();
        View pattern = set.findViewById(R.id.pl_pattern);
        TextView message = set.findViewById(R.id.pl_message_text);
        // The first stroke is taken as the new pattern and the screen asks for it again. The next
        // stroke adds cell 6, so it does not match.
        draw(pattern, 7, 5, 3);
        assertEquals(set.getString(R.string.pl_confirm_pattern), message.getText().toString());
        draw(pattern, 7, 5, 3, 6);
        assertEquals(set.getString(R.string.pl_confirm_error), message.getText().toString());
        assertFalse(set.isFinishing());
    }

    /** Picks a row of the lock-mode dialog that the security settings show (ABKey, pattern, close, cancel). */
    private static Intent chooseLockMode(SecuritySettingActivity settings, int row) {
        // Clicks the app-lock row, picks the given row in the latest dialog's list and drains the
        // looper. It returns the next started intent, or null if the choice started nothing.
        settings.findViewById(R.id.app_lock_line).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        rows.performItemClick(rows, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void lockModeChoiceSetsAPatternOrAsksForTheOldOneAndRefusesAnUnboundKey() {
        AppConfigManager.getInstance().setLockMode(3);
        SecuritySettingActivity settings = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        // Clears earlier toasts, so the latest toast comes from this choice.
        ShadowToast.reset();
        // Row 0 starts nothing and gives the error toast.
        assertNull(chooseLockMode(settings, 0));
        assertEquals(settings.getString(R.string.abkey_lock_switch_error), ShadowToast.getTextOfLatestToast());
        assertEquals(SetPatternActivity.class.getName(), chooseLockMode(settings, 1).getComponent().getClassName());

        AppConfigManager.getInstance().setLockMode(1);
        Intent verify = chooseLockMode(settings, 2);
        assertEquals(ModifyPatternToOtherLockActivity.class.getName(), verify.getComponent().getClassName());
        // The chosen new mode travels as the intent extra, with -1 as the default when the extra
        // is missing.
        assertEquals(3, verify.getIntExtra("app_lock_activity_modify_new_mode", -1));
    }
}
