/*
 * Binds carol's software key and turns the passcode on with "135790", then requests SMS codes on
 * the reset screen. A reset with the right security-phone code but a wrong registered-phone code
 * is refused, and the passcode stays on. With both codes read back from StandinServer, the
 * passcode is turned off both locally and on the server. resetWith fills both code fields, taps
 * reset and answers yes in the confirmation dialog.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.im.sdk.manager.AKeyManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/** The key passcode is reset with the SMS codes sent to the security phone and the registered phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ResetAKeyAndPasswordActivityTest {

    private static void resetWith(AppHost host, String secCode, String regCode) throws Exception {
        host.type(R.id.encrypted_phone_input_et, secCode);
        host.type(R.id.reg_phone_input_et, regCode);
        host.click(R.id.reset_akey_password_btn);
        // The short settle lets the confirmation dialog show before the latest dialog is searched
        // for its yes button.
        host.settle(300);
        ManageOnlineSessionsActivityTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.current().getString(R.string.yes)).performClick();
        // The longer settle lets the reset request finish, so the toast read afterwards is its
        // result.
        host.settle(3000);
    }

    @Test
    public void passcodeIsResetWithBothSmsCodes() throws Exception {
        AppHost host = SecuritySettingActivityTest.openSecuritySettings("carol");
        SoftwareKeyBindingTest.bindSoftwareKey(host);
        AKeyManager.getInstance().openOrClosePasscode(((SecuritySettingActivity) host.current()).getIBaseActivity(), true, "135790")
                .blockingFirst();
        assertTrue(SecuritySettingActivityTest.serverPublic().getPasscode());

        host.click(R.id.reset_akey_and_password);
        assertTrue(host.waitFor(ResetAKeyAndPasswordActivity.class, 5000));
        host.click(R.id.send_verification_code);
        // Gives the server time to issue both codes before they are read.
        host.settle(2000);
        String sec = StandinServer.smsCode("securityoperation", "carol");
        String reg = StandinServer.smsCode("securityoperation-registered", "carol");
        // Picks a code that is sure to differ from the right one. If reg is "000000" it sends
        // "111111"; otherwise it sends "000000".
        resetWith(host, sec, "000000".equals(reg) ? "111111" : "000000");
        assertEquals(host.current().getString(R.string.verification_code_no_ok), ShadowToast.getTextOfLatestToast());
        // The refused attempt must leave the passcode on at the server.
        assertTrue(SecuritySettingActivityTest.serverPublic().getPasscode());

        // The same screen is reused, so the second attempt types over the first attempt's codes.
        resetWith(host, sec, reg);
        assertEquals(host.current().getString(R.string.reset_akey_password_succ), ShadowToast.getTextOfLatestToast());
        assertFalse(AKeyManager.getInstance().isPasscodeSwitchOn());
        assertFalse(SecuritySettingActivityTest.serverPublic().getPasscode());
    }
}
