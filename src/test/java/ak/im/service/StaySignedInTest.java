package ak.im.service;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.Socket;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.MainActivity;
import app.im.sdk.manager.ConnectionManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/** J04: the app stays signed in: when its connection drops, the core service signs in again by itself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class StaySignedInTest {
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void droppedConnectionSignsInAgain() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.signIn(enterprise, "alice", "alice-pass");
        assertTrue(host.waitFor(MainActivity.class, 60000));
        XMPPTCPConnection first = ConnectionManager.getInstance().getConnection();
        Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(first)).close(); // the network drops under the connection

        XMPPTCPConnection now = first;
        for (int i = 0; i < 300 && (now == first || !now.isAuthenticated()); i++) {
            host.settle(100);
            now = ConnectionManager.getInstance().getConnection();
        }
        assertNotSame(first, now);
        assertTrue(now.isAuthenticated());
        assertTrue(ConnectionManager.getInstance().isEffective());
    }
}
