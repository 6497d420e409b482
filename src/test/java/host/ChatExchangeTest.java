package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.im.module.ChatMessage;

/**
 * J12: two users signed in through the app's own screens exchange a chat message through the stand-in
 * server, end-to-end encrypted, each seeing it delivered: alice here, bob in a second app process ({@link ChatPeer}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChatExchangeTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    @Test
    public void aliceAndBobExchangeAMessage() throws Exception {
        Process bob = AppHost.secondApp("host.ChatPeer", "target/chat-peer.log");
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            ChatPeer.openChat(host, "bob@localhost");
            ChatPeer.send(host, ChatPeer.QUESTION);
            assertNotNull("the message was not delivered",
                    ChatPeer.waitShown(host, ChatPeer.QUESTION, "send_message", "success", 60000));
            ChatMessage answer = ChatPeer.waitShown(host, ChatPeer.ANSWER, "recv_message", null, 240000);
            assertNotNull("bob's answer did not arrive", answer);
            assertTrue("sent end-to-end encrypted", answer.getSecurity().startsWith("encryption"));
            android.view.View row = (android.view.View) ChatScreenTest.find(host.current().getWindow().getDecorView(), ChatPeer.ANSWER).getParent().getParent();
            assertFalse("a plain text row shows a reply picture", row.findViewById(app.R.id.reply_pic).isShown());
            assertTrue(bob.waitFor(60, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see target/chat-peer.log", 0, bob.exitValue());
        } finally {
            bob.destroy();
        }
    }
}
