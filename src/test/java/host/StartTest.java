package host;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;

/** The app starts from its own launcher, and a user of the stand-in server signs in and reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class StartTest {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (listening()) return; // one is running already (the README's command)
        server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "standin.server.Main")
                .redirectErrorStream(true).redirectOutput(new File("target/standin-server.log")).start();
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("the stand-in server did not start");
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 30149)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.destroy();
    }

    @Test
    public void launcherShowsSignInAndSignInReachesMainScreen() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        assertTrue(host.current() instanceof AKeyLauncherActivity);
        assertTrue(host.texts().contains(host.current().getString(app.R.string.choose_server)));
        host.signIn("127.0.0.1", "alice", "alice-pass");
        assertTrue(host.waitFor(MainActivity.class, 60000));
    }
}
