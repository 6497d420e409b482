package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupReceiptDetailsActivity;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;

/**
 * J21: the members of alice's group "Team" read her message (their read receipts go to the stand-in server's
 * mucmessagestatus service): she sees who has read it, and once all have, the message counts as read by all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class GroupReadReceiptsTest {
    private static final String TEXT = "Team, please read this";
    @Test
    public void aliceSeesWhoReadHerGroupMessage() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
        try (Peer bob = new Peer("bob", "bob-pass"); Peer carol = new Peer("carol", "carol-pass")) {
            ChatMessage sent = sendToTeam(host, TEXT, bob, carol);
            String id = sent.getUniqueId();

            read(bob, id);
            assertEquals("{\"bob\":\"read\",\"carol\":\"unread\"}", statuses(id));
            read(carol, id);
            String status = null;
            for (long end = System.currentTimeMillis() + 30000; !"all_read".equals(status) && System.currentTimeMillis() < end; ) {
                host.settle(300);
                status = MessageManager.getInstance().getOneMessageByUniqueId(id).getReadStatus();
            }
            assertEquals("all_read", status);
            assertEquals("{\"bob\":\"read\",\"carol\":\"read\"}", statuses(id));
            String allRead = host.current().getString(app.R.string.all_read); // the receipt under her message opens who has read it
            android.widget.TextView receipt = null;
            for (int i = 0; i < 50 && (receipt = ChatScreenTest.find(host.current().findViewById(app.R.id.chat_list), allRead)) == null; i++) host.settle(200);
            assertNotNull("no receipt reads \"" + allRead + "\"", receipt);
            receipt.performClick();
            assertTrue(host.waitFor(GroupReceiptDetailsActivity.class, 10000));
            android.widget.TextView readCount = host.current().findViewById(app.R.id.read_msg_count_tv);
            for (int i = 0; i < 100 && readCount.getText().length() == 0; i++) host.settle(200);
            assertTrue(readCount.getText().toString(), host.current().findViewById(app.R.id.read_msg_grid).isShown());
            assertFalse("the unread count and grid stand beside the section hidden once all have read", host.current().findViewById(app.R.id.unread_msg_count_tv).isShown());
        }
    }

    /** Alice opens the chat of her group "Team" and sends a text, which reaches both members. */
    static ChatMessage sendToTeam(AppHost host, String text, Peer bob, Peer carol) throws Exception {
        host.settle(3000);
        openTeam(host);
        ChatPeer.send(host, text);
        ChatMessage sent = ChatPeer.waitShown(host, text, "send_message", "success", 60000);
        assertNotNull("the message was not delivered", sent);
        bob.await(sent.getUniqueId());
        carol.await(sent.getUniqueId());
        return sent;
    }

    /** Opens the chat of "Team" from the current screen. */
    static void openTeam(AppHost host) throws Exception {
        Activity main = host.current();
        main.startActivity(new Intent(main, GroupChatActivity.class).putExtra("aim_group", "alice_1765600000000@conference.localhost")
                .putExtra("message.prop.chattype", "group"));
        assertTrue(host.waitFor(GroupChatActivity.class, 20000));
        host.settle(1000);
    }

    /** A member's read receipt as the app sends it (GroupMessageReadReceiptsHandler). */
    private static void read(Peer member, String id) throws Exception {
        member.send("<message id='r" + System.nanoTime() + "' to='mucmessagestatus.localhost'><body>{\"mucroom\":\"alice_1765600000000\",\"messageidlist\":[\""
                + id + "\"]}</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>"
                + "<property><name>message.prop.type</name><value type='string'>message.prop.type.ctrl</value></property>"
                + "<property><name>message.prop.ctrl.msgtype</name><value type='string'>muc_read_receipts</value></property>"
                + "</properties></message>");
        member.await("<received");
    }

    /** Each member's read status, as the group receipt screen asks the server for it. */
    private static String statuses(String id) {
        JSONArray members = MessageManager.getInstance().queryMsgStatusFromServer("alice_1765600000000", id, "read");
        assertNotNull("no answer", members);
        JSONObject byName = new JSONObject(true);
        for (Object o : members) {
            byName.put(((JSONObject) o).getString("username"), ((JSONObject) o).getString("status"));
        }
        return byName.toJSONString();
    }
}
