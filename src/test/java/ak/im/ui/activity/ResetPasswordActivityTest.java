/*
 * Starts the server once for the class and points a fresh, signed-out app at its enterprise. The
 * reset screen is then driven three times: an unregistered number gets the not-registered toast,
 * and a code that differs from the real one is refused with the screen left open. The real code,
 * read back from the server, returns the app to the launcher. lookUp then checks both passwords
 * through the app's own account query, run off the test thread.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * A forgotten password is reset by SMS from the sign-in screen. A number that has no account gets no code, a
 * wrong code is refused, and after the reset the new password is the account's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ResetPasswordActivityTest {
    /**
     * The value returned by ensureRunning and handed to chooseServer.
     */
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    /** The app server's answer to the app's account look-up with this password (0: it is the account's). */
    private static int lookUp(AppHost host, String password) throws Exception {
        // The query runs on its own single-thread executor because blockingFirst blocks. Meanwhile
        // the test thread keeps settling the host in 100 ms steps until the future completes. The
        // user name is fixed as "u13800000004", the same form passed to smsCode.
        Future<Integer> f = Executors.newSingleThreadExecutor()
                .submit(() -> UserManager.queryUserName("u13800000004", password).blockingFirst().returnCode);
        while (!f.isDone()) host.settle(100);
        return f.get();
    }

    @Test
    public void passwordIsResetBySmsCode() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.chooseServer(enterprise);
        host.click(R.id.forget_password_txt);
        assertTrue(host.waitFor(ResetPasswordActivity.class, 5000));
        host.type(R.id.reset_user_name, "13800000009");
        host.click(R.id.get_sms_code_txt);
        host.waitForToast(host.current().getString(R.string.user_do_not_register));

        host.settle(1100);
        host.type(R.id.reset_user_name, "13800000004");
        host.click(R.id.get_sms_code_txt);
        View getCode = host.current().findViewById(R.id.get_sms_code_txt);
        // The button turning disabled is taken as the sign that the code was requested; the wait
        // is capped at 100 settles of 100 ms.
        for (int i = 0; i < 100 && getCode.isEnabled(); i++) host.settle(100); // the code is on its way
        String code = StandinServer.smsCode("reset", "u13800000004");
        // Picks a code sure to differ from the real one: "000000", or "111111" if "000000" is the
        // real code.
        host.type(R.id.verify_code_edit_text, "000000".equals(code) ? "111111" : "000000");
        host.type(R.id.pwd_txt, "dave-pass2");
        host.type(R.id.pwd_txt_again, "dave-pass2");
        for (int id : new int[] {R.id.pwd_txt, R.id.pwd_txt_again}) assertTrue("the new password is hidden as typed", ((android.widget.EditText) host.current().findViewById(id)).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        host.click(R.id.ensure_reset_psd_btn);
        host.waitForToast("wrong sms code");
        assertFalse(host.current().isFinishing());

        host.type(R.id.verify_code_edit_text, code);
        host.click(R.id.ensure_reset_psd_btn);
        assertTrue(host.waitFor(AKeyLauncherActivity.class, 10000));
        assertEquals(host.current().getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast());
        // Return code 1 for the old password and 0 for the new one shows that the reset replaced
        // it.
        assertEquals(1, lookUp(host, "dave-pass"));
        assertEquals(0, lookUp(host, "dave-pass2"));
    }
}
