package host;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import app.im.sdk.manager.ConnectionManager;

/** The app starts from its own launcher, and a user of the stand-in server signs in and reaches the main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class StartTest {
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void launcherShowsSignInAndSignInReachesMainScreen() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        assertTrue(host.current() instanceof AKeyLauncherActivity);
        assertTrue(host.texts().contains(host.current().getString(app.R.string.choose_server)));
        host.signIn(enterprise, "alice", "alice-pass");
        assertTrue(host.waitFor(MainActivity.class, 60000));
        android.view.View tab = host.current().findViewById(app.R.id.tab_contacts_layout); // the tabs lie whole on the screen
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        assertTrue(tab.isShown() && at[1] + tab.getHeight() <= host.current().getWindow().getDecorView().getHeight());
        assertTrue(ConnectionManager.getInstance().getConnection().isSecureConnection()); // STARTTLS as the server offers it
    }
}
