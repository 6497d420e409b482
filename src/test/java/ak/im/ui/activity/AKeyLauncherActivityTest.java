/*
 * Drives the launcher's sign-in screen by posting LoginResult events on the EventBus and checks
 * how each refusal code shows up. Depending on the code, the result is a dialog with a given text,
 * a toast together with an emptied password field, or a start of UserConflictActivity that carries
 * the server's description. refuse posts an event and runs the main looper, so the screen has
 * reacted before any assertion reads it. dialogTexts and collect read back whatever the latest
 * dialog displays.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.smack.LoginResult;
import host.AppHost;
import host.HostDebug;
import de.greenrobot.event.EventBus;

/** The sign-in screen tells the user why the server refused the sign-in, and what to do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class AKeyLauncherActivityTest {

    /**
     * Idling the main looper runs every task the event handler posted, so the dialog, toast or
     * activity start exists before the caller checks for it.
     */
    private static void refuse(int code, String description) {
        EventBus.getDefault().post(new LoginResult(code, description));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        // Only the most recent dialog is read, and an empty list comes back when there is none or
        // it is dismissed, so each check sees the dialog opened by the latest refusal.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Walks the view tree depth first and keeps the text of each visible TextView, which includes
     * buttons, since Button extends TextView; hidden views are skipped so unused parts of a dialog
     * layout do not count.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void refusedSignInShowsTheReason() throws Exception {
        AppHost host = new AppHost(); // past the first-run guide, where the sign-in form shows
        AKeyLauncherActivity launcher = (AKeyLauncherActivity) host.launch();
        host.passGuide();
        refuse(403, null);
        assertTrue(dialogTexts().contains(launcher.getString(R.string.account_lock)));
        // An empty description leads to the same kind of fixed message as a null one.
        refuse(904, "");
        assertTrue(dialogTexts().contains(launcher.getString(R.string.deleted_user)));
        refuse(12, null);
        assertTrue(dialogTexts().contains(launcher.getString(R.string.app_too_old)));

        EditText pwd = launcher.findViewById(R.id.pwd_txt);
        assertTrue("the password starts hidden", pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The tap's effect can be posted rather than run at once, so the looper is idled before
        // the field is checked.
        AppHost.tap(launcher.findViewById(R.id.display_hide_switch), 0); // the switch beside it shows it
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The field is filled first so that the next assertion can show that a 441 refusal empties
        // it.
        pwd.setText("old-pass");
        refuse(441, "password expired");
        assertEquals("password expired", ShadowToast.getTextOfLatestToast());
        assertEquals("", pwd.getText().toString());

        refuse(901, "signed in on a desktop");
        // getNextStartedActivity returns the intent the launcher started and consumes it, so a
        // second call would not see it again.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UserConflictActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("signed in on a desktop", next.getStringExtra("description"));
    }
}
