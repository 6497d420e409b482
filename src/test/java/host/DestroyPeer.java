package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.MainActivity;
import app.im.sdk.manager.MessageManager;

/**
 * Bob's side of {@link RemoteDestroyTest}, run in a JVM of its own (one app per process): signs in (and says so), gets alice's
 * message (and says so on its output), and loses it when she destroys it. Run only by RemoteDestroyTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class DestroyPeer {
    static final String READY = "bob is signed in";
    static final String ARRIVED = "bob holds alice's message";

    @Test
    public void bobLosesAlicesMessage() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.signIn(StandinServer.ensureRunning(), "bob", "bob-pass");
        assertTrue(host.waitFor(MainActivity.class, 90000));
        System.out.println(READY);
        assertTrue("alice's message did not arrive", holds(host, true, 180000));
        System.out.println(ARRIVED);
        assertTrue("alice's message was not destroyed", holds(host, false, 120000));
    }

    /** Waits until bob's store holds alice's message, or no longer does. */
    private static boolean holds(AppHost host, boolean held, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; host.settle(300)) {
            if (held == (null != ChatPeer.find(MessageManager.getInstance().querySingleMessageList("alice@localhost", 0, 20, "single"),
                    RemoteDestroyTest.TEXT, "recv_message"))) {
                return true;
            }
        }
        return false;
    }
}
