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
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.asim.protobuf.Akeychat;

import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.ChatImagePreviewActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.settings.ChatSettingActivityTest;
import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;

/**
 * In a group: alice remote-destroys her message in "Team" (multi-select, Destroy) through the stand-in server's gremotedestroy service:
 * the members' devices (plain XMPP peers) get the destroy, the message leaves the room's history, and once both
 * members' destroy receipts are in, alice's message counts as destroyed by all. A message that alice deletes from
 * its menu leaves her chat, her device and her history on the server (singlechatmessage#delete), not bob's.
 * Of three files that she then sends there, bob deletes one in his own app ({@link Bob}); she keeps it. When she, the owner,
 * deletes all three from the group info's space row, his app hides the other two although it no longer holds the first.
 * While she is away from Team, bob's mark of one of his texts for special attention, and its cancel, leave Team's badge and the tab's at his three.
 * Bob's texts and the voice that alice plays stay read when she opens the chat again: no second read receipt, no dot.
 * A text and a picture that alice sends while bob's app is away from Team get one read receipt each from his app.
 * Two texts and a picture that carol sends while bob's app is stopped and alice's receives them show Team's badge '3'
 * on bob's fresh install ({@link FreshBob}), and its first open sends one read receipt for each.
 * A destroy that alice asks for as her connection drops waits to be sent again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class GroupRemoteDestroyTest {
    private static final String TEXT = "Team, forget this", FILE = "plan.txt", LOG = "target/group-destroy-peer.log", READY = "bob is in Team", DELETED = "bob deleted plan.txt";
    private static final String AWAY = "bob is away from Team", LATER = "Team, read this once", FRESH = "target/group-destroy-fresh-bob.log";
    private static final String TEAM = "alice_1765600000000@conference.localhost";
    private static final String[] WAITING = {"Team, first while bob is away", "Team, second while bob is away"};
    private static final String[] NAMES = {FILE, "memo.txt", "list.txt"};
    @Test
    public void aliceDestroysHerGroupMessageOnTheMembersDevices() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
        Process bobsApp = AppHost.secondApp(Bob.class.getName(), LOG), fresh = null;
        try (Peer bob = new Peer("bob", "bob-pass"); Peer carol = new Peer("carol", "carol-pass")) {
            ChatMessage sent = GroupReadReceiptsTest.sendToTeam(host, TEXT, bob, carol);
            String id = sent.getUniqueId();
            assertTrue("kept in the room's history", RemoteDestroyTest.history(bob, "bob_alice_1765600000000").contains(id));

            RemoteDestroyTest.destroyByMultiSelect(host, id);
            for (Peer member : new Peer[]{bob, carol}) {
                String command = "";
                while (!command.contains(">remote_destroy<")) {
                    host.settle(200);
                    command = member.await("</message>");
                }
                assertTrue(command, command.contains("from='alice_1765600000000@conference.localhost/alice'") && command.contains(id));
            }
            assertFalse("still in the room's history", RemoteDestroyTest.history(bob, "bob_alice_1765600000000").contains(id));

            for (Peer member : new Peer[]{bob, carol}) {
                member.send("<message type='chat' id='r" + System.nanoTime() + "' to='gremotedestroy.localhost'><body>{\"mucroom\":\"alice_1765600000000\",\"messageid\":\""
                        + id + "\"}</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>"
                        + "<property><name>message.prop.type</name><value type='string'>message.prop.type.ctrl</value></property>"
                        + "<property><name>message.prop.ctrl.msgtype</name><value type='string'>muc_remote_destroy_receipts</value></property>"
                        + "</properties></message>");
            }
            String status = null;
            for (long end = System.currentTimeMillis() + 30000; !"all_remote_destroyed".equals(status) && System.currentTimeMillis() < end; ) {
                host.settle(300);
                status = MessageManager.getInstance().getOneMessageByUniqueId(id).getReadStatus();
            }
            assertEquals("all_remote_destroyed", status);
            assertEquals("on_destroy", MessageManager.getInstance().getOneMessageByUniqueId(id).getStatus());

            ChatPeer.send(host, "Team, skip this"); // alice deletes her next message from its menu: it leaves her side only
            ChatMessage skipped = ChatPeer.waitShown(host, "Team, skip this", "send_message", "success", 60000);
            ChatExchangeTest.menu(host, ChatScreenTest.find(host.current().getWindow().getDecorView(), "Team, skip this"), app.R.string.delete_local);
            ChatExchangeTest.assertGone(host, skipped);
            AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0); // the chat reopened
            host.settle(1000);
            GroupReadReceiptsTest.openTeam(host);
            host.settle(2000);
            ChatExchangeTest.assertGone(host, skipped);
            assertTrue("bob's history lost it", RemoteDestroyTest.history(bob, "bob_alice_1765600000000").contains(skipped.getUniqueId()));

            AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0); // alice leaves Team; bob sends two texts and a voice
            host.settle(1000);
            String[] ids = {say(bob, "text", "Alice, one"), say(bob, "text", "Alice, two"), say(bob, "audio", "{\"key\":\"bobvoice\",\"audioLength\":2}")};
            for (String cancel : new String[]{"", "false", "true"}) { // bob marks "Alice, two" for special attention from his bubble's menu and cancels it: her badges stay
                if (!cancel.isEmpty()) bob.iq("set", "attentionmessagemanagement", Base64.getEncoder().encodeToString(Akeychat.AttentionMessageManagementRequest.newBuilder().setSessionId("bob_alice_1765600000000")
                        .addSeqNos(MessageManager.getInstance().getOneMessageByUniqueId(ids[1]).getmSeqNO()).setCancel(Boolean.parseBoolean(cancel)).build().toByteArray()));
                for (int i = 0; i < 100 && !"3 3".equals(badges(host)); i++) host.settle(200);
                host.settle(4000); // her app refreshes Team's session a second after the presence
                assertEquals("Team's and the tab's badges, cancel: " + cancel, "3 3", badges(host));
            }
            GroupReadReceiptsTest.openTeam(host); // the texts are read as shown, the voice once played
            read(host, ids[0], ids[1]);
            ChatMessage voice = MessageManager.getInstance().getOneMessageByUniqueId(ids[2]);
            assertEquals("unread", voice.getReadStatus());
            assertTrue(host.current().findViewById(app.R.id.unread_msg_img).isShown());
            File clip = new File(voice.getAttachment().getSrcUri()); // as downloaded
            clip.getParentFile().mkdirs();
            Files.write(clip.toPath(), Microphone.SOUND);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
            AppHost.tap(host.current().findViewById(app.R.id.rl_left_audio), 0);
            read(host, ids[2]);
            host.settle(2000);
            int receipts = StandinServer.log().split("from alice to mucmessagestatus").length;
            for (int i = 0; i < 2; i++) { // alice leaves Team and opens it again, twice
                AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0);
                host.settle(1000);
                GroupReadReceiptsTest.openTeam(host);
                host.settle(3000);
            }
            assertFalse("the played voice's dot is back", host.current().findViewById(app.R.id.unread_msg_img).isShown());
            assertEquals("read receipts sent again", receipts, StandinServer.log().split("from alice to mucmessagestatus").length);

            NewGroupPeer.await(host, bobsApp, LOG, AWAY); // alice sends a text and a picture while bob's app is away from Team
            Activity chat = host.current();
            shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            ChatPeer.send(host, LATER);
            MediaPeer.answer(chat, app.R.id.image_sml_btn, new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Arrays.asList(MediaPeer.png(new File(chat.getCacheDir(), "sea.png"), 40, 160).getPath()))));
            NewGroupPeer.await(host, bobsApp, LOG, READY); // alice sends three files in Team, the first of which bob's app deletes on its side
            for (String name : NAMES) {
                File f = new File(chat.getCacheDir(), name);
                Files.write(f.toPath(), name.getBytes("UTF-8"));
                MediaPeer.answer(chat, app.R.id.iv_tool_file, new Intent().setData(Uri.fromFile(f)));
            }
            NewGroupPeer.await(host, bobsApp, LOG, DELETED);
            host.settle(2000);
            ChatMessage file = shown(host, FILE);
            assertTrue("alice lost her file", file != null && MessageManager.getInstance().getOneMessageByUniqueId(file.getUniqueId()) != null);
            AppHost.tap(chat.findViewById(app.R.id.user_info), 0); // she, the owner, deletes the three from the group info's space row
            assertTrue(host.waitFor(GroupInfoActivity.class, 10000));
            GroupMembersTest.tap(host, host.current().findViewById(app.R.id.group_cap_layout), 0);
            assertTrue(host.waitFor(AttachManageActivity.class, 5000));
            for (int i = 0; i < 50 && !ChatSettingActivityTest.rows(host).containsAll(Arrays.asList(NAMES)); i++) host.settle(200);
            ChatSettingActivityTest.delete(host, NAMES);
            NewGroupPeer.await(host, bobsApp, LOG, "OK (1 test)"); // bob's side passed
            assertTrue(bobsApp.waitFor(60, TimeUnit.SECONDS)); // bob's app stopped, alice's runs: carol sends two texts and a picture
            for (String text : WAITING) say(carol, "text", text);
            say(carol, "image", "{\"key\":\"carolsea\",\"thumbKey\":\"carolseathumb\",\"width\":\"40\",\"height\":\"160\",\"size\":\"100\",\"audioLength\":0}");
            for (int i = 0; i < 100 && waiting().size() < 3; i++) host.settle(300);
            host.settle(2000); // alice's app's delivery receipts go out
            fresh = AppHost.secondApp(FreshBob.class.getName(), FRESH, "d27e5c0b8a3f6914");
            NewGroupPeer.await(host, fresh, FRESH, "OK (1 test)");

            app.im.sdk.manager.ConnectionManager.getInstance().getConnection().instantShutdown(); // alice's connection drops as she destroys "Team, skip this": the request waits to be sent again
            new ak.handler.GroupRemoteDestroyMessageHandler(skipped).execute();
            java.lang.reflect.Field queue = ak.handler.MessageReliabilityWorker.class.getDeclaredField("offlineQueue");
            queue.setAccessible(true);
            boolean waiting = false;
            for (int i = 0; i < 50 && !waiting; i++, Thread.sleep(100)) {
                waiting = new ArrayList<>((java.util.Collection<?>) queue.get(ak.handler.MessageReliabilityWorker.getInstance())).stream()
                        .map(q -> ((org.jivesoftware.smack.packet.Stanza) q).toXML().toString())
                        .anyMatch(q -> q.contains(">remote_destroy<") && q.contains("messageid") && q.contains(skipped.getUniqueId()));
            }
            assertTrue("the destroy request was lost with the connection", waiting);
        } finally {
            bobsApp.destroy();
            if (fresh != null) fresh.destroy();
        }
    }

    /** Team's badge and the messages tab's ("none" when hidden). */
    static String badges(AppHost host) {
        View row = ChatScreenTest.find(host.current().getWindow().getDecorView(), TEAM, null);
        return Arrays.stream(new View[]{row == null ? null : row.findViewById(app.R.id.unread_count_txt), host.current().findViewById(app.R.id.message_paopao_txt)})
                .map(b -> b == null ? "no-row" : b.isShown() ? ((TextView) b).getText().toString() : "none").collect(Collectors.joining(" "));
    }

    /** The number of bob's apps' read receipts of each message, in the server's log. */
    private static List<Long> receipts(List<ChatMessage> messages) throws Exception {
        return receipts("bob", messages.stream().map(ChatMessage::getUniqueId).toArray(String[]::new));
    }

    /** The number of the user's apps' read receipts of each message id, in the server's log. */
    static List<Long> receipts(String user, String... ids) throws Exception {
        List<String> log = Arrays.asList(StandinServer.log().split("\n"));
        return Arrays.stream(ids).map(id -> log.stream().filter(l -> l.contains("muc_read_receipts [") && l.contains(id) && l.endsWith(" from " + user)).count()).collect(Collectors.toList());
    }

    /** Carol's texts sent while bob's app was stopped and her picture after them, as far as this app's store holds them. */
    private static List<ChatMessage> waiting() {
        List<ChatMessage> team = MessageManager.getInstance().queryGroupMessageList(TEAM, 0, 50, null, null, null);
        long first = team.stream().filter(m -> WAITING[0].equals(m.getContent())).mapToLong(ChatMessage::getmSeqNO).findFirst().orElse(Long.MAX_VALUE);
        return team.stream().filter(m -> Arrays.asList(WAITING).contains(m.getContent()) || "image".equals(m.getType()) && m.getmSeqNO() > first).collect(Collectors.toList());
    }

    /** Bob's app installed afresh: Team's row counts the three that waited, and its first open sends one read receipt for each. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class FreshBob {
        @Test
        public void freshInstallCountsAndReadsThem() throws Exception {
            AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
            for (int i = 0; i < 100 && ChatScreenTest.find(host.current().getWindow().getDecorView(), TEAM, null) == null; i++) host.settle(200);
            host.settle(3000); // the session list's counts
            View row = ChatScreenTest.find(host.current().getWindow().getDecorView(), TEAM, null);
            assertNotNull("no session row of Team: " + host.texts(), row);
            TextView badge = row.findViewById(app.R.id.unread_count_txt);
            assertEquals("Team's texts and picture while bob's app was stopped", "3", badge.isShown() ? badge.getText().toString() : "none");
            AppHost.tap(row, 0);
            assertTrue(host.waitFor(GroupChatActivity.class, 20000));
            List<ChatMessage> waiting = null;
            for (int i = 0; i < 100 && ((waiting = waiting()).size() < 3 || receipts(waiting).contains(0L)); i++) host.settle(300);
            host.settle(3000);
            assertEquals("bob's fresh app's read receipts of carol's " + waiting.stream().map(ChatMessage::getType).collect(Collectors.toList()), Arrays.asList(1L, 1L, 1L), receipts(waiting));
        }
    }

    /** Bob's plain message to Team, a text or (its body the attachment) a voice or file, with any more properties (name, value); returns its id once the server has taken it. */
    public static String say(Peer bob, String type, String body, String... more) throws Exception {
        String id = "b" + System.nanoTime(), props = "";
        String[] p = {"message.prop.id", id, "message.prop.with", "alice_1765600000000@conference.localhost", "message.prop.chattype", "group",
                "message.prop.type", "text".equals(type) ? "message.prop.type.chat" : "message.prop.type.ctrl", "message.prop.security", "plain",
                "text".equals(type) ? "message.prop.im.msgtype" : "message.prop.ctrl.msgtype", type, "message.prop.destroy", "never_burn"};
        for (String[] q : new String[][]{p, more}) for (int i = 0; i < q.length; i += 2) props += "<property><name>" + q[i] + "</name><value type='string'>" + q[i + 1] + "</value></property>";
        bob.send("<message type='groupchat' id='" + id + "' to='alice_1765600000000@conference.localhost'><body>" + body
                + "</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>" + props + "</properties></message>");
        bob.await("conference.localhost_" + id + "'"); // the server's receipt
        return id;
    }

    /** Waits until alice's app holds the messages as read. */
    private static void read(AppHost host, String... ids) throws Exception {
        ChatMessage m = null;
        for (String id : ids) {
            for (int i = 0; i < 100 && ((m = MessageManager.getInstance().getOneMessageByUniqueId(id)) == null || !"read".equals(m.getReadStatus())); i++) host.settle(200);
            assertEquals(id, "read", m == null ? null : m.getReadStatus());
        }
    }

    /** Bob's side, his own app in a second process: alice's text and picture arrive while he is away from Team; he opens it and
     * the picture's viewer, and each gets one read receipt from his app, also after he reopens Team. Then in Team's chat alice's
     * files arrive; he deletes plan.txt from the chat's files button (select, its row, delete, yes): its row leaves the open list at once, and the file his chat and store.
     * Alice's delete of the three then takes the other two out of his chat and store, also once the chat is reopened. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class Bob {
        @Test
        public void bobDeletesAlicesFile() throws Exception {
            AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
            for (int i = 0; i < 300 && GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000") == null; i++) host.settle(100);
            System.out.println(AWAY);
            List<ChatMessage> later = new ArrayList<>(); // alice's text and picture, which he reads at Team's first open since and in the picture's viewer
            for (long end = System.currentTimeMillis() + 240000; later.size() < 2 && System.currentTimeMillis() < end; host.settle(300)) {
                later = MessageManager.getInstance().queryGroupMessageList("alice_1765600000000@conference.localhost", 0, 50, null, null, null).stream()
                        .filter(m -> LATER.equals(m.getContent()) || "image".equals(m.getType())).collect(Collectors.toList());
            }
            assertEquals("alice's text and picture did not arrive", 2, later.size());
            GroupReadReceiptsTest.openTeam(host);
            AppHost.tap(MediaMessagesTest.find(host.current().findViewById(app.R.id.chat_list), "image", "never_burn"), 0);
            assertTrue("the picture did not open", host.waitFor(ChatImagePreviewActivity.class, 10000));
            host.current().onBackPressed();
            assertTrue(host.waitFor(GroupChatActivity.class, 10000));
            System.out.println(READY);
            List<ChatMessage> sent = new ArrayList<>();
            for (long end = System.currentTimeMillis() + 240000; sent.size() < NAMES.length && System.currentTimeMillis() < end; host.settle(300)) {
                sent = Arrays.stream(NAMES).map(n -> shown(host, n)).filter(Objects::nonNull).collect(Collectors.toList());
            }
            assertEquals("alice's files did not arrive", NAMES.length, sent.size());
            ChatMessage file = sent.get(0);
            AKeyManager.getInstance().setSecMode("running_switch_on"); // the files button opens in security mode only
            AppHost.tap(host.current().findViewById(app.R.id.attach_manage_img), 0);
            assertTrue(host.waitFor(AttachManageActivity.class, 5000));
            for (int i = 0; i < 50 && !ChatSettingActivityTest.rows(host).contains(FILE); i++) host.settle(200);
            Activity files = host.current();
            assertTrue("the files button does not list the file: " + ChatSettingActivityTest.rows(host), ChatSettingActivityTest.rows(host).contains(FILE));
            ChatSettingActivityTest.delete(host, FILE);
            for (int i = 0; i < 50 && ChatSettingActivityTest.rows(host).contains(FILE); i++) host.settle(200);
            assertFalse("the open list still shows the file: " + ChatSettingActivityTest.rows(host), ChatSettingActivityTest.rows(host).contains(FILE));
            AppHost.tap(files.findViewById(app.R.id.title_back_tv), 0);
            assertTrue(host.waitFor(GroupChatActivity.class, 5000));
            ChatExchangeTest.assertGone(host, file);
            System.out.println(DELETED);
            List<ChatMessage> others = sent.subList(1, NAMES.length);
            for (int i = 0; i < 400 && !kept(host, others).isEmpty(); i++) host.settle(300);
            assertEquals("alice's delete left in bob's chat or store", "[]", kept(host, others).toString());
            AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0); // the chat reopened
            host.settle(1000);
            GroupReadReceiptsTest.openTeam(host);
            assertEquals("alice's delete left in bob's reopened chat or store", "[]", kept(host, others).toString());
            host.settle(3000);
            assertEquals("bob's app's read receipts of alice's text and picture, from the first open on", Arrays.asList(1L, 1L), receipts(later));
        }
    }

    /** The open chat's message of alice's file of that name, or null. */
    private static ChatMessage shown(AppHost host, String name) {
        return ChatPeer.shown(host).stream().filter(m -> "file".equals(m.getType()) && m.getAttachment().getFilename().endsWith(name)).findFirst().orElse(null);
    }

    /** The names of those files that bob's open chat still shows or his store still holds unhidden. */
    private static List<String> kept(AppHost host, List<ChatMessage> files) {
        return files.stream().filter(f -> ChatPeer.shown(host).stream().anyMatch(m -> m.getUniqueId().equals(f.getUniqueId()))
                || !MessageManager.getInstance().isChatMessageDeleted(f.getUniqueId())).map(f -> f.getAttachment().getFilename()).collect(Collectors.toList());
    }
}
