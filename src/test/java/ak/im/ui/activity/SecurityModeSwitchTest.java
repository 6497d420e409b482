/*
 * Binds the software key in carol's security settings, turns its passcode on through AKeyManager
 * directly, and checks that the server's public profile records it. On the main screen a plain tap
 * on the key button turns security off. Turning it back on goes through switchOnWith, which fails
 * with a wrong passcode and succeeds with the one set.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ak.im.ui.activity.settings.PasscodeActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import ak.im.ui.activity.settings.SecuritySettingActivityTest;
import ak.im.ui.activity.settings.SoftwareKeyBindingTest;
import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import host.AppHost;
import host.HostDebug;

/** With the software key bound and its passcode on, security mode is switched off, and on again with the passcode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SecurityModeSwitchTest {

    /** Taps the key button; the passcode screen opens, and Android hands its passcode back to the main screen. */
    private static void switchOnWith(AppHost host, String passcode) throws Exception {
        // The main screen is kept before leaving it, because the result is later delivered to this
        // same instance.
        Activity main = host.current();
        host.click(R.id.aukey_online_img);
        assertTrue(host.waitFor(PasscodeActivity.class, 5000));
        // The passcode screen is closed without input; the passcode reaches the main screen only
        // through the result delivered below.
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        // Delivers by reflection the result the passcode screen would send back: request code 40,
        // RESULT_OK, and the passcode under "passcode".
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "onActivityResult", ClassParameter.from(int.class, 40),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().putExtra("passcode", passcode)));
        host.settle(3000);
    }

    @Test
    public void securityModeNeedsTheKeyPasscode() throws Exception {
        AppHost host = SecuritySettingActivityTest.openSecuritySettings("carol");
        SoftwareKeyBindingTest.bindSoftwareKey(host);
        IBaseActivity screen = ((SecuritySettingActivity) host.current()).getIBaseActivity();
        // The call turns the passcode on with "135790" and is awaited with blockingFirst; its
        // message must be the open_passcode_succ string.
        assertEquals(host.current().getString(R.string.open_passcode_succ),
                AKeyManager.getInstance().openOrClosePasscode(screen, true, "135790").blockingFirst());
        assertTrue(SecuritySettingActivityTest.serverPublic().getPasscode());
        if (AppConfigManager.getInstance().isSecModeSwitchHide()) { // hidden until the user shows it here
            host.click(R.id.sec_mode_switch_hide_tbn);
            host.settle(2000);
        }
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        // The key button must be visible on the main screen before the test taps it.
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.aukey_online_img).getVisibility());

        assertTrue(AKeyManager.isSecurity()); // the binding switched it on
        host.click(R.id.aukey_online_img);
        host.settle(2000);
        assertFalse(AKeyManager.isSecurity());
        // "000000" differs from the passcode set above, so the toast reports setup_passcode_failed
        // and security stays off.
        switchOnWith(host, "000000");
        assertEquals(host.current().getString(R.string.setup_passcode_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AKeyManager.isSecurity());
        // With the passcode set above, the same path turns security mode back on.
        switchOnWith(host, "135790");
        assertTrue(AKeyManager.isSecurity());
    }
}
