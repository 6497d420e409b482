/*
 * Signs carol in, opens the security settings and changes her password from "carol-pass" to
 * "carol-new-1" on the modify-password screen. It waits for the success toast, then checks with
 * two Peer sign-ins that the server refuses the old password and takes the new one.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import host.AppHost;
import host.HostDebug;
import host.Peer;

/** The login password changed from the security settings is the one the server takes; the old one is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class PasswordChangeTest {
    @Test
    public void newPasswordSignsInAndTheOldOneIsRefused() throws Exception {
        AppHost host = SecuritySettingActivityTest.openSecuritySettings("carol");
        host.click(R.id.tv_modify_pwd);
        assertTrue(host.waitFor(ModifyPasswordActivity.class, 5000));
        host.type(R.id.old_password_input_txt, "carol-pass");
        host.type(R.id.new_pwd_1, "carol-new-1");
        host.type(R.id.new_pwd_2, "carol-new-1");
        host.click(R.id.modify_btn);
        // Waiting for this toast keeps the sign-in checks below from running before the change is
        // reported done.
        host.waitForToast(host.current().getString(R.string.password_alter_success));

        boolean refused = false;
        // A refused sign-in shows up as the AssertionError caught below. If the constructor
        // returns, the resource is closed and refused stays false.
        try (Peer old = new Peer("carol", "carol-pass")) {
            // signed in with the old password
        } catch (AssertionError expected) {
            refused = true;
        }
        assertTrue("the old password still signs in", refused);
        // If the new password were refused, the AssertionError would fail the test here; the peer
        // is closed at once.
        new Peer("carol", "carol-new-1").close();
    }
}
