/*
 * Saves received messages from two peers and reads the recent-conversation list, rendered as peer,
 * unread count and last content. It then clears bob's unread messages through SessionManager,
 * waiting because that runs off the test thread. Finally it deletes carol's session, checking the
 * list after each step.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ak.im.LocalAccount;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;

/** The conversation list shows the newest conversation first with its unread count; read and deleted conversations change it. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * Each saved message counts as unread for its peer; its content is "text" plus its id, so the
     * last message can be told apart.
     */
    private static void received(String id, String from, long timestamp) {
        ChatMessage m = new ChatMessage();
        m.setUniqueId(id);
        m.setWith(from);
        m.setFrom(from);
        m.setDir("recv_message");
        m.setChatType("single");
        m.setType("text");
        m.setStatus("success");
        m.setContent("text " + id);
        m.setTimestamp("" + timestamp);
        MessageManager.getInstance().saveIMMessage(m);
    }

    private static List<String> list() {
        List<String> out = new ArrayList<>();
        for (ChatHisBean b : MessageManager.getInstance().getRecentContactsWithLastMsg()) {
            out.add(b.getWith() + " " + b.getUnreadCount() + " " + b.getContent());
        }
        return out;
    }

    @Test
    public void conversationListOrdersCountsMarksReadAndDeletes() throws Exception {
        LocalAccount.signIn("alice");
        received("b1", "bob@localhost", 1781866800001L);
        received("b2", "bob@localhost", 1781866800002L);
        received("c1", "carol@localhost", 1781866800003L);
        // carol's message at base+3 is newer than bob's latest at base+2, so carol comes first;
        // bob has two unread messages and shows b2.
        assertEquals(Arrays.asList("carol@localhost 1 text c1", "bob@localhost 2 text b2"), list());

        // Index 1 is bob, by the order asserted just above.
        ChatHisBean bob = MessageManager.getInstance().getRecentContactsWithLastMsg().get(1);
        SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(bob, "single");
        // Polls up to 250 times at 20 ms, about five seconds, until bob's unread count is zero.
        for (int i = 0; i < 250 && SessionManager.getInstance().getUnread("bob@localhost") != 0; i++) Thread.sleep(20);
        assertEquals(Arrays.asList("carol@localhost 1 text c1", "bob@localhost 0 text b2"), list());

        // Deleting carol's session removes her conversation and leaves bob's entry and count as
        // they were.
        SessionManager.getInstance().deleteLocalSession("carol@localhost");
        assertEquals(Arrays.asList("bob@localhost 0 text b2"), list());
    }
}
