/*
 * Builds the password screen for a stored user and password and checks that all three fields mask
 * their input. It then submits three bad combinations and asserts the toast each one gives: a
 * wrong old password, two new entries that differ, and a new password equal to the old one. It
 * also calls checkAKPwd directly on a short password, a digit-free one and a valid one, and checks
 * that the screen stays open after the rejected tries.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.chat.utils.AkeyChatUtils;
import app.im.sdk.manager.AppConfigManager;

/** A new login password is sent only after the old one matches and the new one is typed twice and differs. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {

    /**
     * Fills the old field and both new fields, submits, and returns the latest toast text.
     */
    private static String tryChange(ModifyPasswordActivity screen, String old, String pwd, String again) {
        ((EditText) screen.findViewById(R.id.old_password_input_txt)).setText(old);
        ((EditText) screen.findViewById(R.id.new_pwd_1)).setText(pwd);
        ((EditText) screen.findViewById(R.id.new_pwd_2)).setText(again);
        // Clearing the toasts first keeps a toast from an earlier try from being returned for this
        // one.
        ShadowToast.reset();
        screen.findViewById(R.id.modify_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordChangeRules() {
        AppConfigManager.getInstance().setUsername("tester");
        // This stored password is what the old-password field must match; wrong-pass1 fails
        // against it and old-pass1 passes.
        AppConfigManager.getInstance().setPassword("old-pass1");
        ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        for (int id : new int[] {R.id.old_password_input_txt, R.id.new_pwd_1, R.id.new_pwd_2}) assertTrue(((EditText) screen.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(screen.getString(R.string.old_pwd_mismatch), tryChange(screen, "wrong-pass1", "new-pass12", "new-pass12"));
        assertEquals(screen.getString(R.string.new_pwd_mismatch), tryChange(screen, "old-pass1", "new-pass12", "new-pass13"));
        assertEquals(screen.getString(R.string.new_pwd_old_same), tryChange(screen, "old-pass1", "old-pass1", "old-pass1"));
        assertFalse(AkeyChatUtils.checkAKPwd("short1"));
        assertFalse(AkeyChatUtils.checkAKPwd("no digits here"));
        assertTrue(AkeyChatUtils.checkAKPwd("new-pass12"));
        assertFalse(screen.isFinishing());
    }
}
