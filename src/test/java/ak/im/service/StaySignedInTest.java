package ak.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.im.sdk.manager.ConnectionManager;
import host.AppHost;
import host.BotFollowTest;
import host.ChatPeer;
import host.HostDebug;
import host.StandinServer;

/**
 * J04: the app stays signed in: when its connection drops, the core service signs in again by itself on the
 * same connection, so chats, receipts and bot answers are still handled (bob answers from his own app, {@link ChatPeer});
 * when the server is out of reach for a while, it keeps trying and signs in again once the server is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class StaySignedInTest {
    @Test
    public void droppedConnectionSignsInAgain() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
        Process bob = AppHost.secondApp("host.ChatPeer", "target/stay-peer.log");
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            XMPPTCPConnection first = ConnectionManager.getInstance().getConnection();
            Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
            socket.setAccessible(true);
            Socket dropped = (Socket) socket.get(first);
            dropped.close(); // the network drops under the connection

            for (int i = 0; i < 300 && (socket.get(first) == dropped || !ConnectionManager.getInstance().isEffective()); i++) {
                host.settle(100);
            }
            assertSame(first, ConnectionManager.getInstance().getConnection());
            assertTrue(ConnectionManager.getInstance().isEffective());

            assertTrue("the bot did not answer", BotFollowTest.askBot(host, "Where is the canteen?"));
            ChatPeer.openChat(host, "bob@localhost");
            ChatPeer.send(host, ChatPeer.QUESTION);
            assertNotNull("no receipt", ChatPeer.waitShown(host, ChatPeer.QUESTION, "send_message", "success", 60000));
            assertNotNull("bob's answer did not arrive", ChatPeer.waitShown(host, ChatPeer.ANSWER, "recv_message", null, 240000));
            assertTrue(bob.waitFor(60, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see target/stay-peer.log", 0, bob.exitValue());

            StandinServer.stop(); // the server is out of reach for a while: the first attempts to sign in again fail
            for (int i = 0; i < 300 && ConnectionManager.getInstance().isEffective(); i++) host.settle(100);
            assertFalse(ConnectionManager.getInstance().isEffective());
            host.settle(3000);
            StandinServer.ensureRunning();
            for (int i = 0; i < 300 && !ConnectionManager.getInstance().isEffective(); i++) host.settle(100);
            ChatPeer.send(host, "Back again, Bob.");
            assertNotNull("not signed in again", ChatPeer.waitShown(host, "Back again, Bob.", "send_message", "success", 60000));
        } finally {
            bob.destroy();
        }
    }
}
