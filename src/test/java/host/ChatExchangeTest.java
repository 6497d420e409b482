package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
 * Two users signed in through the app's own screens exchange a chat message through the stand-in
 * server, end-to-end encrypted, each seeing it delivered: alice here, bob in a second app process ({@link ChatPeer});
 * then alice deletes messages of the chat on her side only: bob's app keeps them; his app installed afresh
 * ({@link FreshBob}) leaves her open chat's read labels read; she signs out (and her app, offline, refuses a text for a
 * contact whose key bundle it cannot get), bob sends her three texts, and her app
 * installed afresh ({@link Fresh}) counts them once and pages the chat back to its first message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChatExchangeTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    /** Alice's lines before her question, a page of them, which bob's app, signing in after them, receipts together, and
     * her last lines, enough for a screen. */
    static final List<String> EARLY = lines("Early", 12), LATE = lines("Late", 9), AWAY = lines("Away", 3);
    /** Made once alice's app has signed out: bob's app then sends her the AWAY texts, which wait for her fresh install. */
    static final java.io.File GONE = new java.io.File("target/chat-alice-gone");

    @Test
    public void aliceAndBobExchangeAMessage() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
        ChatPeer.openChat(host, "bob@localhost");
        send(host, EARLY);
        send(host, java.util.Collections.singletonList(ChatPeer.QUESTION));
        GONE.delete();
        Process bob = AppHost.secondApp(ChatPeer.Keeper.class.getName(), "target/chat-peer.log");
        Process fresh = null;
        try {
            ChatMessage answer = ChatPeer.waitShown(host, ChatPeer.ANSWER, "recv_message", null, 240000);
            assertNotNull("bob's answer did not arrive", answer);
            assertTrue("sent end-to-end encrypted", answer.getSecurity().startsWith("encryption"));
            View row = (View) ChatScreenTest.find(host.current().getWindow().getDecorView(), ChatPeer.ANSWER).getParent().getParent();
            assertFalse("a plain text row shows a reply picture", row.findViewById(R.id.reply_pic).isShown());

            // alice deletes her line and bob's picture from the message menu, her other line and bob's text by
            // multi-select; each leaves her chat and her store, also when the chat is opened again
            send(host, java.util.Arrays.asList(ChatPeer.LINES[0], ChatPeer.LINES[1]));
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
            // bob's app installed afresh pulls the chat and sends a delivery receipt for each of her texts he had read
            assertTrue("no read label: " + host.texts(), host.texts().contains(host.current().getString(R.string.read_receipts)));
            fresh = AppHost.secondApp(FreshBob.class.getName(), "target/chat-fresh-bob.log", "9c2e5a7b3d1f4608"); // beside his running app
            assertTrue(fresh.waitFor(300, TimeUnit.SECONDS));
            assertEquals("bob's fresh app failed, see target/chat-fresh-bob.log", 0, fresh.exitValue());
            host.settle(5000);
            assertFalse("a read label fell back: " + host.texts(), host.texts().contains(host.current().getString(R.string.recv_receipts)));
            send(host, LATE);
            for (int i = 0; i < 5 && !(host.current() instanceof ak.im.ui.activity.MainActivity); i++) { // alice signs out from the settings
                AppHost.tap(host.current().findViewById(R.id.title_back_btn), 0);
                host.settle(1000);
            }
            host.openSideMenu();
            AppHost.tap(host.current().findViewById(R.id.start_settings_layout), 0);
            assertTrue(host.waitFor(ak.im.ui.activity.settings.SettingsActivity.class, 5000));
            AppHost.tap(host.current().findViewById(R.id.logout_btn), 0);
            AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.confirm)), 0);
            Thread.sleep(3000); // her app is away: signed out (its connection closed), its screens no longer run, as once stopped
            app.im.module.User carol = new app.im.module.User(); // offline, her app cannot get this contact's key bundle
            carol.setName("carol");
            assertNull("a text for a contact without a key bundle is not refused", app.im.sdk.manager.AKeyManager.getInstance().encryptSingleText(carol, "Hello", null, null));
            assertTrue(GONE.createNewFile());
            assertTrue(bob.waitFor(120, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see target/chat-peer.log", 0, bob.exitValue());
            fresh = AppHost.secondApp(Fresh.class.getName(), "target/chat-fresh.log", "3e8a6c1d9f2b4705"); // not bob's device
            assertTrue(fresh.waitFor(400, TimeUnit.SECONDS));
            assertEquals("alice's fresh app failed, see target/chat-fresh.log", 0, fresh.exitValue());
        } finally {
            bob.destroy();
            if (fresh != null) fresh.destroy();
        }
    }

    /** Alice's app installed afresh on another device (a process of its own, no data), after the exchange: her session
     * row with bob shows his chat's last message and a badge of the three texts that waited for her (none once she has
     * read them), and his chat, dragged down to its top until no more loads, pages back to her first line, each message
     * once (those she deleted on her side left out). */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class Fresh {
        @Test
        public void freshInstallPagesBackToTheFirstMessage() throws Exception {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            View row = row(host);
            android.widget.TextView badge = row.findViewById(R.id.unread_count_txt);
            assertEquals("bob's three texts while she was away", "3", badge.isShown() ? badge.getText().toString() : "none");
            app.im.sdk.manager.AKeyManager.getInstance().setSecMode("running_switch_on"); // older pages load only in security mode
            AppHost.tap(row, 0);
            assertTrue(host.waitFor(ak.im.ui.activity.ChatActivity.class, 20000));
            host.settle(3000);
            View list = host.current().findViewById(R.id.chat_list);
            for (int n = -1; n != ChatPeer.shown(host).size(); host.settle(3000)) { // a finger drags the list down and holds still (no fling)
                n = ChatPeer.shown(host).size();
                long t = android.os.SystemClock.uptimeMillis();
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 360, 100, 0));
                for (int y = 120; y <= 1300; y += 20) list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 360, Math.min(y, 1100), 0));
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1320, android.view.MotionEvent.ACTION_UP, 360, 1100, 0));
            }
            List<String> expected = new ArrayList<>(EARLY);
            expected.addAll(java.util.Arrays.asList(ChatPeer.QUESTION, ChatPeer.ANSWER, ChatPeer.LINES[3]));
            expected.addAll(LATE);
            expected.addAll(AWAY);
            List<String> shown = new ArrayList<>();
            for (ChatMessage m : ChatPeer.shown(host)) shown.add(m.getContent());
            assertEquals("the chat back to its first message, each once", expected, shown);
            AppHost.tap(host.current().findViewById(R.id.title_back_btn), 0);
            assertFalse("a read chat shows an unread badge", row(host).findViewById(R.id.unread_count_txt).isShown());
        }

        /** Bob's session row once it shows his last text (and a little later, for the counts of the texts that waited). */
        static View row(AppHost host) throws Exception {
            View row = null;
            String last = AWAY.get(AWAY.size() - 1);
            for (int i = 0; i < 100 && ((row = ChatScreenTest.find(host.current().getWindow().getDecorView(), "bob@", null)) == null
                    || !last.contentEquals(((android.widget.TextView) row.findViewById(R.id.session_content_txt)).getText())); i++) host.settle(200);
            assertNotNull("no session row with bob: " + host.texts(), row);
            assertEquals("bob's row's last message", last, ((android.widget.TextView) row.findViewById(R.id.session_content_txt)).getText().toString());
            host.settle(3000);
            return ChatScreenTest.find(host.current().getWindow().getDecorView(), "bob@", null);
        }
    }

    /** Bob's app installed afresh: its sign-in pulls his chat with alice, her texts in it each answered by a delivery receipt. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class FreshBob {
        @Test
        public void freshInstallPullsTheChat() throws Exception {
            AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
            ChatMessage last = null;
            for (int i = 0; i < 150 && (last = ChatPeer.find(MessageManager.getInstance().querySingleMessageList("alice@localhost", 0, 20, "single"), ChatPeer.LINES[3], "recv_message")) == null; i++) host.settle(200);
            assertNotNull("alice's chat was not pulled", last);
            host.settle(5000); // the receipts go out
        }
    }

    /** Alice sends the lines, each delivered (so stored) before the next. */
    static void send(AppHost host, List<String> lines) throws Exception {
        for (String line : lines) {
            ChatPeer.send(host, line);
            ChatMessage m = null;
            for (int i = 0; i < 300 && (m == null || !"success".equals(m.getStatus())); i++) {
                host.settle(200);
                m = ChatPeer.find(MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 20, "single"), line, "send_message");
            }
            assertEquals(line, "success", m == null ? null : m.getStatus());
        }
    }

    static List<String> lines(String name, int n) {
        return java.util.stream.IntStream.rangeClosed(1, n).mapToObj(i -> name + " line " + i + ".").collect(java.util.stream.Collectors.toList());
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
