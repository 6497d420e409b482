package ak.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.view.View;
import android.widget.TextView;

import ak.im.LocalAccount;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.settings.SettingsActivity;
import app.im.sdk.manager.ConnectionManager;
import host.AppHost;
import host.BotFollowTest;
import host.ChatPeer;
import host.ChatScreenTest;
import host.GroupMembersTest;
import host.GroupRemoteDestroyTest;
import host.HostDebug;
import host.NewGroupPeer;
import host.Peer;
import host.StandinServer;

/**
 * The app stays signed in: when its connection drops, the core service signs in again by itself on the
 * same connection, so chats, receipts and bot answers are still handled (bob answers from his own app, {@link ChatPeer});
 * when the server is out of reach for a while, it keeps trying and signs in again once the server is back.
 * The unread badges that the app holds when its connection drops, or when it signs out and is started again on its
 * kept data, stay, and what came while it was away adds to them (not her own text from her phone). Once her other device
 * ({@link OtherDevice}) opens bob's chat and Team, their badges and the tab's leave her app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class StaySignedInTest {
    private static final String OTHER = "target/stay-other-alice.log";
    @Test
    public void droppedConnectionSignsInAgain() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
        Process bob = AppHost.secondApp("host.ChatPeer", "target/stay-peer.log");
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            try (Peer raw = new Peer("bob", "bob-pass")) { // bob's texts, as a raw client, to alice and Team
                tell(raw, "u01");
                tell(raw, "u02");
                GroupRemoteDestroyTest.say(raw, "text", "v01");
                assertBadges(host, "2 1");
                drop(host, () -> new String[]{tell(raw, "u03"), GroupRemoteDestroyTest.say(raw, "text", "v02"), fromPhone("w01")}); // her own text does not count
                assertBadges(host, "3 2");
                drop(host, () -> null); // nothing new
                assertBadges(host, "3 2");
                host.openSideMenu(); // she signs out from the settings: her app keeps its data and its process ends
                AppHost.tap(host.current().findViewById(app.R.id.start_settings_layout), 0);
                assertTrue(host.waitFor(SettingsActivity.class, 5000));
                AppHost.tap(host.current().findViewById(app.R.id.logout_btn), 0);
                AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(app.R.string.confirm)), 0);
                host.settle(8000);
                host.processEnded();
                tell(raw, "u04");
                GroupRemoteDestroyTest.say(raw, "text", "v03");
                host.launch(); // started again, the app's form keeps her server and account, not her password
                host.settle(2000);
                host.type(app.R.id.pwd_txt, "alice-pass");
                AppHost.tap(host.current().findViewById(app.R.id.login_btn), 0);
                assertTrue(host.waitFor(MainActivity.class, 90000));
                assertBadges(host, "4 3");
                Process other = AppHost.secondApp(OtherDevice.class.getName(), OTHER, "5e0c8a3f1b7d2964"); // her other device reads both chats
                NewGroupPeer.await(host, other, OTHER, "OK (1 test)");
                assertBadges(host, "none none");
                assertFalse("the tab's badge", host.current().findViewById(app.R.id.message_paopao_txt).isShown());
            }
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

    /** Alice's other device, a process of its own: opens bob's chat and Team by their rows in its session list. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class OtherDevice {
        @Test
        public void opensBothChats() throws Exception {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            host.settle(3000);
            for (String with : new String[]{"bob@", "alice_1765600000000@conference"}) {
                for (int i = 0; i < 100 && ChatScreenTest.find(host.current().getWindow().getDecorView(), with, null) == null; i++) host.settle(200);
                AppHost.tap(ChatScreenTest.find(host.current().getWindow().getDecorView(), with, null), 0);
                assertTrue(host.waitFor(ak.im.ui.activity.BaseChatActivity.class, 20000));
                host.settle(2000);
                AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0);
                assertTrue(host.waitFor(MainActivity.class, 5000));
            }
        }
    }

    /** The network drops under the app's connection; {@code meanwhile} runs while it is down; returns once the app has signed in again on the same connection. */
    private static void drop(AppHost host, Callable<?> meanwhile) throws Exception {
        XMPPTCPConnection first = ConnectionManager.getInstance().getConnection();
        Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        Socket dropped = (Socket) socket.get(first);
        dropped.close();
        meanwhile.call();
        for (int i = 0; i < 300 && (socket.get(first) == dropped || !ConnectionManager.getInstance().isEffective()); i++) {
            host.settle(100);
        }
        assertSame(first, ConnectionManager.getInstance().getConnection());
        assertTrue(ConnectionManager.getInstance().isEffective());
    }

    /** Bob's plain text to alice as a raw client; returns its id once the server has taken it. */
    public static String tell(Peer bob, String body) throws Exception {
        String id = "u" + System.nanoTime();
        Message m = LocalAccount.text(id, body, 1);
        m.setStanzaId(id); // her app's delivery receipt names it
        bob.send(m.toXML().toString());
        bob.await("_" + id + "'"); // the server's receipt
        return id;
    }

    /** Alice's text to bob from her phone, a raw client beside this app; returns its id once the server has taken it. */
    private static String fromPhone(String body) throws Exception {
        try (Peer phone = new Peer("alice", "alice-pass")) {
            String id = "w" + System.nanoTime();
            Message m = LocalAccount.chat("alice@localhost/peer", "bob@localhost", body, "message.prop.id", id, "message.prop.type", "message.prop.type.chat",
                    "message.prop.security", "plain", "message.prop.chattype", "single", "message.prop.with", "bob@localhost", "message.prop.im.msgtype", "text");
            m.setStanzaId(id);
            phone.send(m.toXML().toString());
            phone.await("_" + id + "'");
            return id;
        }
    }

    /** Bob's and Team's badges on the messages tab ("none" when hidden), once they are as expected (or 30 s) and 3 s later. */
    public static void assertBadges(AppHost host, String expected) throws Exception {
        for (int i = 0; i < 150 && !expected.equals(badges(host)); i++) host.settle(200);
        host.settle(3000);
        assertEquals("bob's and Team's badges", expected, badges(host));
    }

    private static String badges(AppHost host) {
        String shown = "";
        for (String with : new String[]{"bob@", "alice_1765600000000@conference"}) {
            View row = ChatScreenTest.find(host.current().getWindow().getDecorView(), with, null);
            TextView badge = row == null ? null : row.findViewById(app.R.id.unread_count_txt);
            shown += badge == null ? " no-row" : badge.isShown() ? " " + badge.getText() : " none";
        }
        return shown.trim();
    }
}
