package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * The launcher signs in with a phone number by default; the number (spaces and all, country 86) becomes the
 * account name "u" + number. An empty number and a wrong password are refused on the sign-in screen, which
 * stays usable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SignInByPhoneTest {
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void phoneNumberSignsInAfterAWrongPassword() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.chooseServer(enterprise);
        host.type(R.id.pwd_txt, "dave-pass");
        host.click(R.id.login_btn); // no number typed: refused here, nothing is sent or stored
        host.settle(1000);
        assertEquals(host.current().getString(R.string.phone_should_not_be_null), ShadowToast.getTextOfLatestToast());
        assertNull(AppConfigManager.getInstance().getUsername());
        assertTrue(host.current().findViewById(R.id.login_btn).isEnabled());

        host.type(R.id.account_txt, "138 0000 0004");
        host.type(R.id.pwd_txt, "not-the-pass");
        host.click(R.id.login_btn);
        host.waitForToast("wrong user name or password");
        assertTrue(host.current() instanceof AKeyLauncherActivity);
        assertTrue(host.current().findViewById(R.id.login_btn).isEnabled());

        host.type(R.id.pwd_txt, "dave-pass");
        host.click(R.id.login_btn);
        assertTrue(host.waitFor(MainActivity.class, 60000));
        assertEquals("u13800000004", AppConfigManager.getInstance().getUsername());
    }
}
