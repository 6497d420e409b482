package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupReceiptDetailsActivity;
import ak.im.ui.activity.settings.ChatSettingActivityTest;
import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;

/**
 * The members of alice's group "Team" read her message (their read receipts go to the stand-in server's
 * mucmessagestatus service): she sees who has read it, and once all have, the message counts as read by all.
 * Back in the chat she sends a picture, then a file: the chat's files button lists them newest first, and her space
 * row on the group's info (an owner's storage management) lists them largest first, with a file of bob's. She deletes her file
 * and bob's there (Select, their rows, "Delete file", Yes): the list leaves select mode, and her file leaves her list, also
 * reopened, her chat and store, bob's devices and the room's history.
 * First, bob's two texts in Team and one to her, which her other device received but nobody read, wait: her new app stores
 * them from its sign-in's preload alone, shows Team '2', bob '1' and the tab '3', and her first open of Team, by its row,
 * sends one read receipt for each of Team's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class GroupReadReceiptsTest {
    private static final String TEXT = "Team, please read this";
    @Test
    public void aliceSeesWhoReadHerGroupMessage() throws Exception {
        StandinServer.ensureRunning(); // the server takes bob's texts before alice's app signs in
        try (Peer bob = new Peer("bob", "bob-pass"); Peer carol = new Peer("carol", "carol-pass"); Peer phone = new Peer("alice", "alice-pass")) {
            String[] waiting = {GroupRemoteDestroyTest.say(bob, "text", "Team, one"), GroupRemoteDestroyTest.say(bob, "text", "Team, two")};
            String told = ak.im.service.StaySignedInTest.tell(bob, "Alice, one"); // and his text to her, which her other device receives too
            for (String w : new String[]{waiting[0], waiting[1], told}) phone.send("<message to='localhost'><received xmlns='http://akey.im/protocol/xmpp/extend/server-receipts' id='" + w + "'/></message>");
            phone.iq("get", "changedmessagesync", ""); // answered after the receipts
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            ak.im.service.StaySignedInTest.assertBadges(host, "1 2"); // bob's and Team's rows count what nobody read
            assertEquals("Team's and the tab's badges", "2 3", GroupRemoteDestroyTest.badges(host));
            tapTeam(host);
            for (int i = 0; i < 100 && !GroupRemoteDestroyTest.receipts("alice", waiting).toString().equals("[1, 1]"); i++) host.settle(300);
            host.settle(3000);
            assertEquals("alice's app's read receipts of bob's waiting texts", "[1, 1]", GroupRemoteDestroyTest.receipts("alice", waiting).toString());
            host.current().finish();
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
            for (int i = 0; i < 100 && !host.current().findViewById(app.R.id.read_msg_grid).isShown(); i++) host.settle(200); // the counts show before the query answers
            assertTrue(readCount.getText().toString(), host.current().findViewById(app.R.id.read_msg_grid).isShown());
            assertFalse("the unread count and grid stand beside the section hidden once all have read", host.current().findViewById(app.R.id.unread_msg_count_tv).isShown());

            host.current().finish();
            assertTrue(host.waitFor(GroupChatActivity.class, 5000));
            host.current().startActivity(new Intent(host.current(), GroupReceiptDetailsActivity.class) // a message gone from the store, as after the process was recreated
                    .putExtra("aim_group", "alice_1765600000000@conference.localhost").putExtra("message.im.key", "gone"));
            assertTrue(host.waitFor(GroupReceiptDetailsActivity.class, 10000));
            host.settle(1000);
            assertFalse("the query's dialog still waits", org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            host.current().finish();
            assertTrue(host.waitFor(GroupChatActivity.class, 5000));
            Activity chat = host.current();
            AKeyManager.getInstance().setSecMode("running_switch_on"); // the files button opens in security mode only
            File picture = MediaPeer.png(new File(chat.getCacheDir(), "sea.png"), 40, 160), minutes = new File(chat.getCacheDir(), "minutes.txt");
            Files.write(minutes.toPath(), "Agenda".getBytes("UTF-8"));
            shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            MediaPeer.answer(chat, app.R.id.image_sml_btn, new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(picture.getPath()))));
            String types = "";
            for (int i = 0; i < 200 && !types.endsWith("image"); i++, host.settle(300)) types = sent(host);
            MediaPeer.answer(chat, app.R.id.iv_tool_file, new Intent().setData(Uri.fromFile(minutes)));
            for (int i = 0; i < 200 && !types.endsWith("image file"); i++, host.settle(300)) types = sent(host);
            assertEquals("text image file", types);
            String image = null; // the picture's row: its size as sent
            ChatMessage file = null;
            for (ChatMessage m : ChatPeer.shown(host)) if ("image".equals(m.getType())) image = chat.getString(app.R.string.img_msg_x, m.getAttachment().getWidth(), m.getAttachment().getHeight()); else if ("file".equals(m.getType())) file = m;
            AppHost.tap(chat.findViewById(app.R.id.attach_manage_img), 0);
            assertEquals("the chat's files button, newest first", "[minutes.txt, " + image + "]", listed(host));
            host.current().finish();
            assertTrue(host.waitFor(GroupChatActivity.class, 5000));
            GroupRemoteDestroyTest.say(bob, "file", "{\"key\":\"bobnotes\",\"srcUri\":\"notes.txt\",\"size\":\"3\",\"audioLength\":0}", // bob's file, as his app sends it once uploaded
                    "message.prop.storage", "{\"keys\":[\"bobnotes\"],\"files\":[\"notes.txt\"],\"size\":3}");
            AppHost.tap(chat.findViewById(app.R.id.user_info), 0); // the group's info, whose space row the owner taps
            assertTrue(host.waitFor(GroupInfoActivity.class, 10000));
            GroupMembersTest.tap(host, host.current().findViewById(app.R.id.group_cap_layout), 0);
            assertEquals("the owner's space row, largest first", "[" + image + ", minutes.txt, notes.txt]", listed(host));
            Activity files = host.current(); // she deletes her file and bob's there: "txt" lists them above the bottom bar; Select, their rows, "Delete file", Yes
            host.type(app.R.id.search_file_et, "txt");
            for (int i = 0; i < 50 && ChatSettingActivityTest.rows(host).size() != 2; i++) host.settle(200);
            ChatSettingActivityTest.delete(host, "minutes.txt", "notes.txt");
            for (int i = 0; i < 100 && !ChatSettingActivityTest.rows(host).equals(Collections.singletonList(image)); i++) host.settle(200);
            assertEquals("the owner's open list", "[" + image + "]", ChatSettingActivityTest.rows(host).toString());
            assertFalse("the list stays in select mode: " + host.texts(), files.findViewById(app.R.id.file_bottom_view).isShown());
            assertTrue("still stored", MessageManager.getInstance().isChatMessageDeleted(file.getUniqueId()));
            String command = ""; // bob's devices get the room's destroy, and the room's history loses the file
            while (!command.contains(">bulk_remote_destroy<") || !command.contains(file.getUniqueId())) command = bob.await("</message>");
            assertFalse("still in the room's history", RemoteDestroyTest.history(bob, "bob_alice_1765600000000").contains(file.getUniqueId()));
            AppHost.tap(files.findViewById(app.R.id.title_back_tv), 0); // the list reopened, then the chat
            assertTrue(host.waitFor(GroupInfoActivity.class, 5000));
            GroupMembersTest.tap(host, host.current().findViewById(app.R.id.group_cap_layout), 0);
            assertEquals("the owner's reopened list", "[" + image + "]", listed(host));
            host.current().finish();
            assertTrue(host.waitFor(GroupInfoActivity.class, 5000));
            host.current().finish();
            assertTrue(host.waitFor(GroupChatActivity.class, 5000));
            assertEquals("the chat's sent messages", "text image", sent(host));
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

    /** The types of the open chat's sent messages that the server has taken, oldest first. */
    private static String sent(AppHost host) {
        StringBuilder b = new StringBuilder();
        for (ChatMessage m : ChatPeer.shown(host)) if ("success".equals(m.getStatus()) && "send_message".equals(m.getDir())) b.append(b.length() > 0 ? " " : "").append(m.getType());
        return b.toString();
    }

    /** The names that the files screen, once opened and loaded, lists from the top. */
    private static String listed(AppHost host) throws Exception {
        assertTrue(host.waitFor(AttachManageActivity.class, 5000));
        for (int i = 0; i < 50 && ak.im.ui.activity.settings.ChatSettingActivityTest.rows(host).size() < 2; i++) host.settle(200);
        return ak.im.ui.activity.settings.ChatSettingActivityTest.rows(host).toString();
    }

    /** Opens the chat of "Team" by a tap on its row in the session list, once the list holds it and has settled. */
    static void tapTeam(AppHost host) throws Exception {
        for (int i = 0; i < 100 && ChatScreenTest.find(host.current().getWindow().getDecorView(), "alice_1765600000000@", null) == null; i++) host.settle(200);
        host.settle(3000); // the session list's counts
        AppHost.tap(ChatScreenTest.find(host.current().getWindow().getDecorView(), "alice_1765600000000@", null), 0);
        assertTrue(host.waitFor(GroupChatActivity.class, 20000));
        host.settle(1000);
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
