package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;

/**
 * J12: two users signed in through the app's own screens exchange a chat message through the stand-in
 * server, end-to-end encrypted, each seeing it delivered: alice here, bob in a second app process ({@link ChatPeer});
 * then alice deletes messages of the chat (issue 69) on her side only: bob's app keeps them.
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
        Process bob = AppHost.secondApp(ChatPeer.Keeper.class.getName(), "target/chat-peer.log");
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            ChatPeer.openChat(host, "bob@localhost");
            ChatPeer.send(host, ChatPeer.QUESTION);
            assertNotNull("the message was not delivered",
                    ChatPeer.waitShown(host, ChatPeer.QUESTION, "send_message", "success", 60000));
            ChatMessage answer = ChatPeer.waitShown(host, ChatPeer.ANSWER, "recv_message", null, 240000);
            assertNotNull("bob's answer did not arrive", answer);
            assertTrue("sent end-to-end encrypted", answer.getSecurity().startsWith("encryption"));
            View row = (View) ChatScreenTest.find(host.current().getWindow().getDecorView(), ChatPeer.ANSWER).getParent().getParent();
            assertFalse("a plain text row shows a reply picture", row.findViewById(R.id.reply_pic).isShown());

            // alice deletes her line and bob's picture from the message menu, her other line and bob's text by
            // multi-select; each leaves her chat and her store, also when the chat is opened again
            for (String line : new String[]{ChatPeer.LINES[0], ChatPeer.LINES[1]}) {
                ChatPeer.send(host, line);
                assertNotNull("the line was not delivered", ChatPeer.waitShown(host, line, "send_message", "success", 60000));
            }
            ChatMessage text = ChatPeer.waitShown(host, ChatPeer.LINES[2], "recv_message", null, 240000);
            assertNotNull("bob's text did not arrive, see target/chat-peer.log", text);
            ChatMessage first = ChatPeer.find(ChatPeer.shown(host), ChatPeer.LINES[0], "send_message");
            ChatMessage second = ChatPeer.find(ChatPeer.shown(host), ChatPeer.LINES[1], "send_message");
            View list = host.current().findViewById(R.id.chat_list);
            menu(host, ChatScreenTest.find(list, ChatPeer.LINES[0]), R.string.delete_local);
            assertGone(host, first);
            View picture = null;
            for (int i = 0; i < 100 && (picture = MediaMessagesTest.find(list, "image", "never_burn")) == null; i++) host.settle(200);
            assertNotNull("bob's picture is not shown", picture);
            menu(host, picture, R.string.delete_local);
            assertGone(host, (ChatMessage) picture.getTag());

            menu(host, ChatScreenTest.find(list, ChatPeer.LINES[1]), R.string.multi_select);
            row = ChatScreenTest.find(list, ChatPeer.LINES[2]);
            while (row.getParent() != list) row = (View) row.getParent();
            AppHost.tap(row, 0); // bob's text selected too
            AppHost.tap(host.current().findViewById(R.id.tv_multi_delete), 0);
            host.settle(500);
            AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.ensure)), 0);
            assertGone(host, second, text);

            AppHost.tap(host.current().findViewById(R.id.title_back_btn), 0);
            host.settle(1000);
            ChatPeer.openChat(host, "bob@localhost");
            host.settle(3000);
            assertGone(host, first, (ChatMessage) picture.getTag(), second, text);
            ChatPeer.send(host, ChatPeer.LINES[3]);
            assertTrue(bob.waitFor(120, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see target/chat-peer.log", 0, bob.exitValue());
        } finally {
            bob.destroy();
        }
    }

    /** Long-presses the bubble at its place and taps the item of the message's menu. */
    static void menu(AppHost host, View bubble, int item) throws Exception {
        AppHost.tap(bubble, 600);
        host.settle(1000);
        AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(item)), 0);
    }

    /** Waits until neither alice's chat nor her store holds the messages. */
    static void assertGone(AppHost host, ChatMessage... gone) throws Exception {
        List<String> left = new ArrayList<>();
        for (int i = 0; i < 50 && (i == 0 || !left.isEmpty()); i++) {
            host.settle(200);
            left.clear();
            for (ChatMessage m : gone) {
                if (ChatPeer.shown(host).stream().anyMatch(s -> s.getUniqueId().equals(m.getUniqueId()))
                        || MessageManager.getInstance().getOneMessageByUniqueId(m.getUniqueId()) != null) left.add(m.getType() + " " + m.getContent());
            }
        }
        assertTrue("still listed or stored: " + left, left.isEmpty());
    }
}
