package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.HostDebug;

/**
 * J16: a file sent in a chat is uploaded in chunks to the server's file store and sent to the peer; opened from
 * the chat (a tap on its bubble) it downloads back with the same bytes; a long press on the bubble shows the message's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChatFileTest {
    /** Alice signed in, in the chat with bob. */
    static AppHost openChatWithBob() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        AKeyManager.getInstance().setSecMode("running_switch_on"); // chats send only in security mode (C10)
        host.current().startActivity(new Intent(host.current(), ChatActivity.class)
                .putExtra("aim_user", "bob@localhost").putExtra("message.prop.chattype", "single"));
        assertTrue(host.waitFor(ChatActivity.class, 5000));
        return host;
    }

    /** The message (or else the chat's latest one) once it has the status. */
    static ChatMessage waitForStatus(AppHost host, String uniqueId, String status) throws Exception {
        ChatMessage m = null;
        for (int i = 0; i < 150 && (m == null || !status.equals(m.getStatus())); i++) {
            host.settle(100);
            m = uniqueId == null ? MessageManager.getInstance().getLatestMessageInSession("bob@localhost")
                    : MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        }
        assertEquals(status, m.getStatus());
        return m;
    }

    @Test
    public void sentFileDownloadsBackWithTheSameBytes() throws Exception {
        AppHost host = openChatWithBob();
        ChatActivity chat = (ChatActivity) host.current();
        byte[] bytes = new byte[1500 * 1024]; // more than the server's 1 MB chunk
        new Random(7).nextBytes(bytes);
        File file = new File(chat.getCacheDir(), "report.bin");
        Files.write(file.toPath(), bytes);

        chat.sendFileByPath(file.getAbsolutePath(), "never_burn", null);
        ChatMessage sent = waitForStatus(host, null, "success");
        assertEquals("report.bin", new File(sent.getAttachment().getFilename()).getName());

        assertEquals("" + bytes.length, sent.getAttachment().getSize());

        AppHost.tap(chat.findViewById(app.R.id.btn_right_file), 600); // a long press on the file's bubble: the message's menu
        host.settle(1000);
        assertTrue("the message's menu is not shown", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(new File(sent.getAttachment().getSrcUri()).delete()); // as on the peer's phone: not here yet
        AppHost.tap(chat.findViewById(app.R.id.btn_right_file), 0); // the bubble tapped at its place downloads the file
        File opened = null;
        for (int i = 0; i < 100 && (opened == null || opened.length() < bytes.length); i++) {
            host.settle(100);
            opened = new File(MessageManager.getInstance().getOneMessageByUniqueId(sent.getUniqueId()).getAttachment().getSrcUri());
        }
        assertArrayEquals(bytes, Files.readAllBytes(opened.toPath()));
    }
}
