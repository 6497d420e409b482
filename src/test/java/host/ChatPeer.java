package host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.UserInfoActivity;
import app.im.module.ChatMessage;
import app.im.module.ProgressValue;

/**
 * Bob's side of {@link ChatExchangeTest}, run in a JVM of its own (one app per process): signs in, waits for
 * alice's message to arrive, sees it in the chat with her and answers (run by StaySignedInTest); {@link Keeper}
 * then keeps what alice deletes on her side (run by ChatExchangeTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChatPeer {
    public static final String QUESTION = "Hello Bob, are you there?";
    public static final String ANSWER = "Yes Alice, here I am.";
    static final String[] LINES = {"Alice's first line.", "Alice's second line.", "Bob's line under his picture.", "That was all, Bob."};

    @Test
    public void bobAnswersAlice() throws Exception {
        answerAlice();
    }

    /** Bob signs in, answers alice's message in their chat and hands back his app. */
    static AppHost answerAlice() throws Exception {
        AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
        ChatMessage question = null;
        for (long end = System.currentTimeMillis() + 240000; question == null && System.currentTimeMillis() < end; ) {
            host.settle(500);
            question = find(app.im.sdk.manager.MessageManager.getInstance().querySingleMessageList("alice@localhost", 0, 20, "single"), QUESTION, "recv_message");
        }
        assertNotNull("alice's message did not arrive", question);
        openChat(host, "alice@localhost");
        assertNotNull("alice's message is not in the chat", waitShown(host, QUESTION, "recv_message", null, 30000));
        send(host, ANSWER);
        assertNotNull("the answer was not delivered", waitShown(host, ANSWER, "send_message", "success", 60000));
        return host;
    }

    /** Bob's side of ChatExchangeTest: he answers alice, then, after her two lines, sends her a picture and a text; once
     * her last line is in (after her deletes), his chat, opened again, still lists her lines, his picture and his text. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class Keeper {
        @Test
        public void bobKeepsWhatAliceDeletes() throws Exception {
            AppHost host = answerAlice();
            assertNotNull("alice's second line did not arrive", waitShown(host, LINES[1], "recv_message", null, 240000));
            app.im.sdk.manager.AKeyManager.getInstance().setSecMode("running_switch_on"); // chats send only in security mode
            org.robolectric.Shadows.shadowOf(host.current().getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            java.io.File picture = MediaPeer.png(new java.io.File(host.current().getCacheDir(), "field.png"), 240, 40);
            MediaPeer.answer(host.current(), app.R.id.image_sml_btn, new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(java.util.Collections.singletonList(picture.getPath()))));
            assertNotNull("the picture was not sent", MediaPeer.waitSent(host, "image", 1));
            send(host, LINES[2]);
            assertNotNull("alice's last line did not arrive", waitShown(host, LINES[3], "recv_message", null, 400000));
            AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0);
            host.settle(1000);
            openChat(host, "alice@localhost");
            for (int i = 0; i < 2; i++) assertNotNull("bob lost " + LINES[i], waitShown(host, LINES[i], "recv_message", null, 10000));
            assertNotNull("bob lost his line", find(shown(host), LINES[2], "send_message"));
            assertTrue("bob lost his picture", shown(host).stream().anyMatch(m -> "image".equals(m.getType())));
            for (int i = 0; i < 1500 && !ChatExchangeTest.GONE.exists(); i++) host.settle(200); // alice's app signs out
            for (String line : ChatExchangeTest.AWAY) {
                send(host, line);
                assertNotNull(line + " was not sent", waitShown(host, line, "send_message", "success", 60000));
            }
        }
    }

    /** Opens the chat with a contact as a user does: the contact's profile, then its chat button. */
    public static void openChat(AppHost host, String jid) throws Exception {
        Activity main = host.current();
        main.startActivity(new Intent(main, UserInfoActivity.class).putExtra("aim_user", jid));
        assertTrue(host.waitFor(UserInfoActivity.class, 20000));
        host.click(app.R.id.btn_chat);
        assertTrue(host.waitFor(ChatActivity.class, 20000));
        host.settle(1000);
    }

    /** Types a text into the chat's input and taps its send button. */
    public static void send(AppHost host, String text) throws Exception {
        host.type(app.R.id.chat_content, text);
        host.click(app.R.id.chat_normal_sendbtn);
    }

    /** The messages that the open chat lists. */
    static List<ChatMessage> shown(AppHost host) {
        List<ChatMessage> list = new ArrayList<>();
        Object adapter = ((BaseChatActivity) host.current()).getAdapter();
        if (adapter == null) return list;
        app.im.ui.view.MessageListAdapter a = (app.im.ui.view.MessageListAdapter) adapter;
        for (int i = 0; i < a.getItemCount(); i++) {
            Object o = a.getItem(i);
            Object v = o instanceof ProgressValue ? ((ProgressValue) o).getValue() : o;
            if (v instanceof ChatMessage) list.add((ChatMessage) v);
        }
        return list;
    }

    /** Waits until the open chat lists a message with the text, direction and (unless null) status. */
    public static ChatMessage waitShown(AppHost host, String text, String dir, String status, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            host.settle(300);
            ChatMessage m = find(shown(host), text, dir);
            if (m != null && (status == null || status.equals(m.getStatus()))) return m;
        }
        return null;
    }

    static ChatMessage find(List<ChatMessage> list, String text, String dir) {
        if (list != null) {
            for (ChatMessage m : list) {
                if (text.equals(m.getContent()) && dir.equals(m.getDir())) return m;
            }
        }
        return null;
    }
}
