package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;

/**
 * J19 in a group: alice remote-destroys her message in "Team" (multi-select, Destroy) through the stand-in server's gremotedestroy service:
 * the members' devices (plain XMPP peers) get the destroy, the message leaves the room's history, and once both
 * members' destroy receipts are in, alice's message counts as destroyed by all. A message that alice deletes from
 * its menu leaves her chat, her device and her history on the server (singlechatmessage#delete), not bob's.
 * Bob's texts and the voice that alice plays stay read when she opens the chat again: no second read receipt, no dot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class GroupRemoteDestroyTest {
    private static final String TEXT = "Team, forget this";
    @Test
    public void aliceDestroysHerGroupMessageOnTheMembersDevices() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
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
        }
    }

    /** Bob's plain message to Team, a text or (its body the attachment) a voice; returns its id once the server has taken it. */
    private static String say(Peer bob, String type, String body) throws Exception {
        String id = "b" + System.nanoTime(), props = "";
        String[] p = {"message.prop.id", id, "message.prop.with", "alice_1765600000000@conference.localhost", "message.prop.chattype", "group",
                "message.prop.type", "text".equals(type) ? "message.prop.type.chat" : "message.prop.type.ctrl", "message.prop.security", "plain",
                "text".equals(type) ? "message.prop.im.msgtype" : "message.prop.ctrl.msgtype", type, "message.prop.destroy", "never_burn"};
        for (int i = 0; i < p.length; i += 2) props += "<property><name>" + p[i] + "</name><value type='string'>" + p[i + 1] + "</value></property>";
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
}
