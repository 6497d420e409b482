package ak.im.service;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.Socket;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.im.sdk.manager.ConnectionManager;
import host.AppHost;
import host.HostDebug;

/** J04: the app stays signed in: when its connection drops, the core service signs in again by itself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class StaySignedInTest {
    @Test
    public void droppedConnectionSignsInAgain() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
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
