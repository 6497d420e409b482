/*
 * Drives the full app through AppHost. It sends one message in the chat with bob and a later one
 * in a group, then checks that the conversation list shows both with the newest first. It pins the
 * older conversation from its long-press menu and waits for that row to move to the top, then
 * deletes it from the same menu. Finally it opens a separate connection as the same account,
 * decodes the server's Base64 changed-message sync reply as a protobuf, and checks that no session
 * with bob is listed.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import app.im.module.ChatHisBean;
import host.AppHost;
import host.ChatPeer;
import host.HostDebug;
import host.Peer;

/** A pinned conversation goes first in the conversation list; one deleted from it leaves the server's history too, so a new sign-in gets it no more. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class DeleteConversationTest {
    @Test
    public void deletedConversationIsGoneAfterANewSignIn() throws Exception {
        // Signs in with security mode on and opens the chat with bob, since chats send only in
        // that mode.
        AppHost host = ChatFileTest.openChatWithBob();
        host.settle(1000);
        host.type(R.id.chat_content, "soon gone");
        host.click(R.id.chat_normal_sendbtn);
        // With a null id, the session's latest message is polled until its status is "success".
        ChatFileTest.waitForStatus(host, null, "success");
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        host.current().startActivity(new Intent(host.current(), GroupChatActivity.class)
                .putExtra("aim_group", "alice_1765600000000@conference.localhost").putExtra("message.prop.chattype", "group"));
        // The group chat gets a longer wait than the other screens.
        assertTrue(host.waitFor(GroupChatActivity.class, 20000));
        host.settle(1000);
        host.type(R.id.chat_content, "newer");
        host.click(R.id.chat_normal_sendbtn);
        assertNotNull(ChatPeer.waitShown(host, "newer", "send_message", "success", 60000));
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        RecyclerView list = host.current().findViewById(R.id.recycler_view);
        // Polls for up to 100 × 100 ms until two rows are laid out.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) host.settle(100);
        assertEquals(2, list.getAdapter().getItemCount());
        // The group message was sent last, so its row comes first; with() keeps only the part
        // before "@".
        assertEquals("alice_1765600000000", with(list, 0)); // the newest first

        // A 600 ms press counts as a long press; row 1 is the conversation with bob.
        AppHost.tap(list.getChildAt(1), 600); // a long press shows the row's menu and opens no chat
        host.settle(300);
        // The main screen is still current, so the long press opened no chat.
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_stick), 0); // a pinned conversation goes before newer ones
        // Pinning moves bob's row above the newer group row; this polls until it is at index 0.
        for (int i = 0; i < 100 && !"bob".equals(with(list, 0)); i++) host.settle(100);
        assertEquals("bob", with(list, 0));

        // Bob's row is now index 0, so this long press opens its menu for deletion.
        AppHost.tap(list.getChildAt(0), 600);
        host.settle(300);
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.del_btn), 0);
        // The list drops from two rows to one once the deletion is applied.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 1; i++) host.settle(100);
        assertEquals(1, list.getAdapter().getItemCount());

        // A connection of its own, apart from the app's, so the server's record is read directly.
        try (Peer again = new Peer("alice", "alice-pass")) { // a new sign-in: the server lists no session with bob
            // The iq reply is Base64 text; trim removes the surrounding whitespace before
            // decoding, and the bytes are parsed as a ChangedMessageSyncResponse.
            Akeychat.ChangedMessageSyncResponse sessions = Akeychat.ChangedMessageSyncResponse.parseFrom(
                    Base64.getDecoder().decode(again.iq("get", "changedmessagesync", "").trim()));
            // The check scans the whole printed response, so the pair's session key must be absent
            // from every field.
            assertFalse(sessions.toString(), sessions.toString().contains("alice_bob"));
        }
    }

    /**
     * Reads the ChatHisBean set as the tag of the row's name view and returns its getWith() up to
     * the first "@". The row argument is a child index among laid-out rows, not an adapter
     * position.
     */
    private static String with(RecyclerView list, int row) {
        return ((ChatHisBean) list.getChildAt(row).findViewById(R.id.contact_name_txt).getTag()).getWith().split("@")[0];
    }
}
