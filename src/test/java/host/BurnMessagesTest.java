package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ImagePreviewActivity;
import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.BitmapAnimView;
import app.im.ui.view.DoodleView;
import app.im.ui.view.PhotoPreviewView;

/**
 * Alice's burn text and no-shot pictures ({@link BurnPeer}, her app in a second process) reach bob's app while
 * his chat with her is closed; his messages tab, and that of his app installed afresh ({@link FreshBob}), shows her row
 * with the burn text's placeholder, not its words; opening the chat shows them, each opens once in its viewer (a picture
 * through the effect alice chose on her preview) and is burnt only when that viewer closes; alice's copies go with the burn and
 * stay gone when bob's next text reaches her.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDebug.class, HostBitmap.class})
public class BurnMessagesTest {
    @Test
    public void openingTheChatLeavesBurnMessagesToTheirViewers() throws Exception {
        AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
        Process alice = AppHost.secondApp("host.BurnPeer", "target/burn-peer.log"), fresh = null;
        try {
            NewGroupPeer.await(host, alice, "target/burn-peer.log", BurnPeer.SENT);
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && MessageManager.getInstance()
                    .querySingleMessageList("alice@localhost", 0, 20, "single").stream().filter(m -> "burn_after_read".equals(m.getDestroy())).count() < 3; ) {
                host.settle(300);
            }
            assertEquals("alice's row shows her unopened burn text: " + host.texts(), host.current().getString(R.string.this_is_should_burn_msg), summary(host));
            fresh = AppHost.secondApp(FreshBob.class.getName(), "target/burn-fresh-bob.log", "d41b7e09c6a3f582"); // beside his running app
            assertTrue(fresh.waitFor(300, TimeUnit.SECONDS));
            assertEquals("bob's fresh app failed, see target/burn-fresh-bob.log", 0, fresh.exitValue());
            ChatPeer.openChat(host, "alice@localhost"); // while the chat is closed all came in
            View list = host.current().findViewById(R.id.chat_list);
            for (int i = 0; i < 50 && (row(list, "text") == null || row(list, "image") == null); i++) host.settle(200);
            assertNotNull("the burn text is not in the chat", row(list, "text"));
            assertNotNull("the no-shot picture is not in the chat", row(list, "image"));

            AppHost.tap(row(list, "text"), 0); // the burn bubble, at its place on the screen
            assertTrue("the burn text did not open", host.waitFor(BurnMsgViewActivity.class, 10000));
            assertTrue("the burn text is not shown: " + host.texts(), host.texts().contains(BurnPeer.TEXT));
            host.click(R.id.title_back_btn);
            assertTrue(host.waitFor(ChatActivity.class, 10000));
            for (int i = 0; i < 50 && row(list, "text") != null; i++) host.settle(200);
            assertNull("the burn text was not burnt once read", row(list, "text"));

            for (Class<? extends View> effect : Arrays.asList(BitmapAnimView.class, DoodleView.class)) { // as alice sent them
                host.settle(1000); // the chat opens one burn message a second
                assertNotNull("the no-shot picture went with the text", row(list, "image"));
                String seen = id(row(list, "image"));
                long daemons = cacheDaemons();
                AppHost.tap(row(list, "image"), 0);
                assertTrue("the no-shot picture did not open", host.waitFor(ImagePreviewActivity.class, 10000));
                View screen = host.current().getWindow().getDecorView();
                for (int i = 0; i < 100 && ChatScreenTest.first(screen, effect) == null; i++) host.settle(200);
                assertTrue("the no-shot picture is not shown through " + effect.getSimpleName(), ChatScreenTest.first(screen, effect) != null
                        && ChatScreenTest.first(screen, effect).isShown() && ChatScreenTest.first(screen, PhotoPreviewView.class) == null);
                host.current().onBackPressed();
                assertTrue(host.waitFor(ChatActivity.class, 10000));
                for (int i = 0; i < 50 && seen.equals(id(row(list, "image"))); i++) host.settle(200);
                assertNotEquals("the no-shot picture was not burnt once seen", seen, id(row(list, "image")));
                for (int i = 0; i < 50 && cacheDaemons() > daemons; i++) host.settle(200);
                assertEquals("the eraser's cache thread outlived its viewer", daemons, cacheDaemons());
            }
            assertNull("the no-shot pictures were not burnt once seen", row(list, "image"));
            host.type(R.id.chat_content, BurnPeer.NEXT); // bob's next text: alice's app pulls what it missed
            AppHost.tap(host.current().findViewById(R.id.chat_normal_sendbtn), 0);
            assertNotNull("bob's next text was not sent", ChatPeer.waitShown(host, BurnPeer.NEXT, "send_message", "success", 60000));
            assertTrue(alice.waitFor(120, TimeUnit.SECONDS));
            assertEquals("alice's side failed, see target/burn-peer.log", 0, alice.exitValue());
        } finally {
            alice.destroy();
            if (fresh != null) fresh.destroy();
        }
    }

    /** Bob's app installed afresh on a device of its own: his messages tab shows alice's row with her burn text's
     * placeholder, never its words (the chat stays unopened). */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class FreshBob {
        @Test
        public void freshInstallShowsTheBurnPlaceholder() throws Exception {
            AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
            assertEquals("alice's row shows her burn text: " + host.texts(), host.current().getString(R.string.this_is_should_burn_msg), summary(host));
        }
    }

    /** What alice's row on the messages tab shows of her last message, once it shows her burn text or its placeholder. */
    private static String summary(AppHost host) throws Exception {
        String placeholder = host.current().getString(R.string.this_is_should_burn_msg), shown = null;
        for (int i = 0; i < 150 && !placeholder.equals(shown) && !BurnPeer.TEXT.equals(shown); i++, host.settle(200)) {
            View row = ChatScreenTest.find(host.current().getWindow().getDecorView(), "alice@", null);
            shown = row == null ? null : ((TextView) row.findViewById(R.id.session_content_txt)).getText().toString();
        }
        return shown;
    }

    /** The eraser views' cache threads that are alive. */
    private static long cacheDaemons() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "Cache Daemon".equals(t.getName())).count();
    }

    /** The tappable row of the open chat that shows a received burn message of the type, or null. */
    private static View row(View list, String type) {
        return MediaMessagesTest.find(list, type, "burn_after_read");
    }

    /** The message that the row shows, by its id, or null. */
    private static String id(View row) {
        return row == null ? null : ((ChatMessage) row.getTag()).getUniqueId();
    }
}
