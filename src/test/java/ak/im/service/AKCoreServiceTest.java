/*
 * Signs in a local account with no server, starts the core service under Robolectric and hands
 * parsed stanzas straight to its chat listener, then polls the message store because the handling
 * can finish later. The first two tests check stored texts, unread counts, cards, read and destroy
 * receipts, remote destroy and screenshot tips. The third signs in to a running server, has raw
 * clients send screenshot alerts and reads them off the chat screen; name order makes it run last.
 */
package ak.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.LocalAccount;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import host.AppHost;
import host.ChatPeer;
import host.HostDebug;
import host.Peer;

/** What the server delivers on the chat channel reaches the stored conversation through the core service. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the screen check, whose app stays signed in to the stand-in, runs last
public class AKCoreServiceTest {
    /**
     * Rebuilt before each test, after sign-in, so the managers already hold the account's database
     * when the service is created.
     */
    private AKCoreService service;

    @Before
    public void start() {
        LocalAccount.signIn("alice");
        service = Robolectric.buildService(AKCoreService.class).create().get();
    }

    private void deliver(Message stanza) throws Exception {
        // No connection is involved; the listener is called directly, which is why the tests wait
        // with until afterwards.
        service.chatMessageListener.processStanza(stanza);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 250 polls of 20 ms, about 5 s; on timeout it returns quietly and the assertions
        // that follow report the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
    }

    private static ChatMessage stored(String id) {
        return MessageManager.getInstance().getOneMessageByUniqueId(id);
    }

    @Test
    public void receivedTextIsStoredAndCountedUnread() throws Exception {
        deliver(LocalAccount.text("m1", "hello", 1));
        deliver(LocalAccount.text("m2", "second", 2));
        // A control message of card type whose JSON body names carol by full JID; with sequence
        // number 3 it is the last of the three.
        deliver(LocalAccount.text("k1", "{\"card_type\":\"single\",\"name\":\"carol@localhost\",\"nickname\":\"Carol\"}", 3,
                "message.prop.type", "message.prop.type.ctrl", "message.prop.ctrl.msgtype", "card"));
        // Waiting on k1 alone relies on it being handled after m1 and m2.
        until(() -> stored("k1") != null);

        ChatMessage got = stored("m1");
        assertEquals("hello", got.getContent());
        assertEquals("recv_message", got.getDir());
        assertEquals("bob@localhost", got.getWith());
        // Both texts and the card count as unread, and the card is the conversation's last
        // message.
        assertEquals(3, SessionManager.getInstance().getUnread("bob@localhost"));
        assertEquals("k1", SessionManager.getInstance().getLastMessage("bob@localhost").getUniqueId());
        assertEquals("card", stored("k1").getType());
        // The stored card keeps carol's name without the domain part of the JID in the body.
        assertEquals("carol", stored("k1").getCardInfo().username);
        assertEquals("Carol", stored("k1").getCardInfo().nickname);
    }

    @Test
    public void peerReceiptsDestroysAndScreenshotsChangeTheConversation() throws Exception {
        // Alice's own sent messages, written straight to the store so the receipts below have
        // something to change; s2 burns after reading.
        sent("s1", "never_burn");
        sent("s2", "burn_after_read");
        deliver(LocalAccount.text("r1", "burn me", 1));
        until(() -> stored("r1") != null);

        // The body names the message that was read; c1 is the receipt's own id.
        deliver(LocalAccount.chat("bob@localhost/phone", "alice@localhost", "s1", "message.prop.id", "c1",
                "message.prop.type", "message.prop.type.ctrl", "message.prop.ctrl.msgtype", "read_receipts"));
        // A destroy receipt for s2 removes that sent message.
        deliver(LocalAccount.chat("bob@localhost/phone", "alice@localhost", "s2", "message.prop.id", "s2",
                "message.prop.type", "message.prop.type.ctrl", "message.prop.ctrl.msgtype", "destroy_receipts"));
        // The body names the received message r1 that bob destroys remotely.
        deliver(LocalAccount.chat("bob@localhost/phone", "alice@localhost", "r1", "message.prop.id", "c2",
                "message.prop.type", "message.prop.type.ctrl", "message.prop.ctrl.msgtype", "remote_destroy"));
        // The body names the kind of screenshot; the alert is stored as a tips message under bob.
        deliver(LocalAccount.text("ss1", "single_chat", 2, "message.prop.type", "message.prop.type.ctrl",
                "message.prop.ctrl.msgtype", "screenshot"));
        // All four effects are awaited together since their handling may complete in any order.
        until(() -> stored("ss1") != null && stored("r1") == null && stored("s2") == null
                && "peer_read".equals(stored("s1").getReadStatus()));

        assertEquals("peer_read", stored("s1").getReadStatus());
        assertNull(stored("s2"));
        assertNull(stored("r1"));
        assertEquals("tips", stored("ss1").getType());
        assertEquals("bob@localhost", stored("ss1").getWith());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public void screenshotAlertsReadAsSentences() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        ChatPeer.openChat(host, "bob@localhost");
        try (Peer bob = new Peer("bob", "bob-pass"); Peer alicesPc = new Peer("alice", "alice-pass")) {
            bob.send(shot("alice", "single_chat"));
            alerts(host, 1);
            alicesPc.send(shot("bob", "single_chat")); // her own, from her other device: the app pulls it when bob's next comes
            alicesPc.await("<received");
            bob.send(shot("alice", "burn_message"));
            alerts(host, 2);
        }
        host.current().onBackPressed(); // the pulled one shows once the chat is opened again
        host.settle(500);
        ChatPeer.openChat(host, "bob@localhost");
        // Each alert ends with a time to the minute; the expected order is bob's, her own, then
        // bob's on a burn message.
        String at = " at \\d\\d-\\d\\d \\d\\d:\\d\\d took a screenshot", shown = String.join(" | ", alerts(host, 3));
        assertTrue(shown, shown.matches("Lab - Bob" + at + " \\| You" + at + " \\| Lab - Bob" + at + " of a burn message"));
    }

    /** The screenshot alerts that the chat shows, once there are n (or after 15 s). */
    private static java.util.List<String> alerts(AppHost host, int n) throws Exception {
        java.util.List<String> shown = new java.util.ArrayList<>();
        // Up to 150 rounds of 100 ms, about 15 s, keeping only texts that contain "screenshot" in
        // any case.
        for (int i = 0; i < 150 && shown.size() < n; i++) {
            host.settle(100);
            shown = host.texts();
            shown.removeIf(t -> !t.toLowerCase().contains("screenshot"));
        }
        return shown;
    }

    /** A screenshot alert as another device of the sender sends it to the user's chat (the body names the kind). */
    private static String shot(String to, String body) throws Exception {
        // nanoTime gives each alert its own id across calls.
        String id = "shot" + System.nanoTime();
        Message m = LocalAccount.chat("x@localhost", to + "@localhost", body, "message.prop.id", id, "message.prop.type", "message.prop.type.ctrl",
                "message.prop.ctrl.msgtype", "screenshot", "message.prop.with", to + "@localhost", "message.prop.time", app.chat.utils.TimeUtils.getCurDateStr());
        // The stanza id is set to the same value as the id property.
        m.setStanzaId(id);
        return m.toXML().toString();
    }

    /**
     * Fields describe a text alice sent that succeeded, so receipts and destroys act on an
     * outgoing message.
     */
    private static void sent(String id, String destroy) {
        ChatMessage sent = new ChatMessage();
        sent.setUniqueId(id);
        sent.setDestroy(destroy);
        sent.setFrom("alice@localhost");
        sent.setWith("bob@localhost");
        sent.setDir("send_message");
        sent.setReadStatus("read");
        sent.setChatType("single");
        sent.setType("text");
        sent.setStatus("success");
        sent.setContent("ping");
        sent.setTimestamp("1781866800000");
        MessageManager.getInstance().saveIMMessage(sent);
    }
}
