package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NoShotPreviewActivity;
import app.R;
import app.im.sdk.manager.AKeyManager;

/**
 * Alice's side of {@link BurnMessagesTest}, in a JVM of its own: in her chat with bob she picks no-shot and sends two
 * pictures (after a plain text) from the album picker through their no-shot preview, one with its default effect and
 * one with its eraser, then picks burn-after-reading and sends a text, the last message, and says so on her output; once bob has burnt
 * them all, her copies are gone and stay gone when his next text comes. Run only by BurnMessagesTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // labels take their real widths
public class BurnPeer {
    static final String TEXT = "Read this once";
    static final String SENT = "alice sent a burn text and two no-shot pictures";
    static final String HELLO = "Two secrets coming";
    static final String NEXT = "Burnt, both of them";

    @Test
    public void aliceSendsABurnTextAndNoShotPictures() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
        AKeyManager.getInstance().setSecMode("running_switch_on"); // chats send only in security mode
        ChatPeer.openChat(host, "bob@localhost");
        ChatActivity chat = (ChatActivity) host.current();
        chat.startActivity(new Intent(chat, NoShotPreviewActivity.class).putExtra("message.im.key", "gone")); // as after the process was recreated
        host.settle(1000);
        assertTrue("the preview of a message gone from the store stays", host.current() == chat);
        host.type(R.id.chat_content, HELLO); // a plain text first: the chat holds a message from before the burnt ones
        AppHost.tap(chat.findViewById(R.id.chat_normal_sendbtn), 0);
        assertNotNull("the plain text was not sent", ChatPeer.waitShown(host, HELLO, "send_message", "success", 60000));
        mode(host, R.id.no_shot_image);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        noShot(host, MediaPeer.png(new File(chat.getCacheDir(), "dusk.png"), 500, 300), R.id.noshot_default);
        noShot(host, MediaPeer.png(new File(chat.getCacheDir(), "night.png"), 320, 480), R.id.noshot_eraser);
        boolean sent = false;
        for (long end = System.currentTimeMillis() + 60000; !sent && System.currentTimeMillis() < end; host.settle(300)) {
            sent = ChatPeer.shown(host).stream().filter(m -> "image".equals(m.getType()) && "send_message".equals(m.getDir()) && "success".equals(m.getStatus())).count() == 2;
        }
        assertTrue("the no-shot pictures were not sent", sent);
        host.click(R.id.destroy_btn); // back to normal, then burn: the text is the last message
        mode(host, R.id.burn_image);
        ChatPeer.send(host, TEXT);
        assertNotNull("the burn text was not sent", ChatPeer.waitShown(host, TEXT, "send_message", "success", 60000));
        System.out.println(SENT);
        for (long end = System.currentTimeMillis() + 180000; burnt(host) > 0 && System.currentTimeMillis() < end; ) host.settle(300);
        assertEquals("bob's burn receipts did not take alice's copies", 0, burnt(host));
        assertNotNull("bob's next text did not arrive", ChatPeer.waitShown(host, NEXT, "recv_message", null, 120000));
        AppHost.tap(host.current().findViewById(R.id.title_back_btn), 0); // out of the chat and in again: it lists what is stored
        ChatPeer.openChat(host, "bob@localhost");
        assertNotNull("bob's next text is not in the chat", ChatPeer.waitShown(host, NEXT, "recv_message", null, 20000));
        assertEquals("alice's burnt messages came back with bob's next text", 0, burnt(host));
    }

    /** How many of alice's burn and no-shot messages her open chat lists. */
    private static long burnt(AppHost host) {
        return ChatPeer.shown(host).stream().filter(m -> "send_message".equals(m.getDir()) && "burn_after_read".equals(m.getDestroy())).count();
    }

    /** Picks the picture in the album picker and, on its no-shot preview, taps the effect's button and send, both inside the screen. */
    private static void noShot(AppHost host, File picture, int effect) throws Exception {
        MediaPeer.answer(host.current(), R.id.image_sml_btn, new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(picture.getPath()))));
        assertTrue("the picture's no-shot preview did not open", host.waitFor(NoShotPreviewActivity.class, 20000));
        for (int i = 0; i < 100 && !host.current().findViewById(R.id.noshot_send).hasOnClickListeners(); i++) host.settle(200);
        for (int id : new int[] {effect, R.id.noshot_send}) {
            View button = host.current().findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue("the preview's row ends below the screen", at[1] + button.getHeight() <= button.getRootView().getHeight());
            AppHost.tap(button, 0);
        }
        assertTrue(host.waitFor(ChatActivity.class, 20000));
    }

    /** Taps the chat's burn switch and, in the popup it opens, the mode. */
    private static void mode(AppHost host, int mode) throws Exception {
        host.click(R.id.destroy_btn);
        host.settle(300);
        shadowOf(host.current().getApplication()).getLatestPopupWindow().getContentView().findViewById(mode).performClick();
        host.settle(500);
    }
}
