/*
 * Checks MessageManager against a local database signed in as alice. Messages saved for one peer
 * through saveIMMessage are read back by offset or by timestamp. A parsed picture stanza gets its
 * files placed under that peer's image folder, and a control stanza of unknown kind parses to
 * null.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ak.im.LocalAccount;
import app.im.module.ChatMessage;

/** How the history of one conversation is paged, where a received picture is kept, and which stanzas are dropped. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    /**
     * Runs before each test, so MessageManager always has a signed-in account and database to
     * write to.
     */
    @Before
    public void signIn() {
        LocalAccount.signIn("alice");
    }

    /**
     * Stores one received single-chat text from bob whose content equals its id, so ids() can name
     * the rows; the status is a parameter so a test can store a hidden message.
     */
    private static void save(String id, long timestamp, String status) {
        ChatMessage m = new ChatMessage();
        m.setUniqueId(id);
        m.setWith("bob@localhost");
        m.setFrom("bob@localhost");
        m.setDir("recv_message");
        m.setChatType("single");
        m.setType("text");
        m.setStatus(status);
        m.setContent(id);
        m.setTimestamp("" + timestamp);
        MessageManager.getInstance().saveIMMessage(m);
    }

    private static List<String> ids(List<ChatMessage> page) {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : page) out.add(m.getUniqueId());
        return out;
    }

    @Test
    public void historyIsPagedFromTheNewestAndHiddenMessagesStayOut() {
        // m1 to m5 get timestamps base+1 to base+5, and h gets base+6, newer than all of them yet
        // expected on no page.
        for (int i = 1; i <= 5; i++) save("m" + i, 1781866800000L + i, "success");
        save("h", 1781866800006L, "hide");
        MessageManager mm = MessageManager.getInstance();
        // Offset 0 with count 2 gives the two newest, m4 and m5, oldest first; offset 2 skips
        // those and gives m2 and m3, with h never counted.
        assertEquals(Arrays.asList("m4", "m5"), ids(mm.querySingleMessageList("bob@localhost", 0, 2, "single")));
        assertEquals(Arrays.asList("m2", "m3"), ids(mm.querySingleMessageList("bob@localhost", 2, 2, "single")));
        // From timestamp base+4 (m4), count -2 takes the two messages older than it, m2 and m3,
        // leaving out m4 itself; count 5 takes newer ones, and only m5 exists besides the hidden
        // h.
        assertEquals(Arrays.asList("m2", "m3"), ids(mm.querySingleMessageList("bob@localhost", "1781866800004", -2, "single")));
        assertEquals(Arrays.asList("m5"), ids(mm.querySingleMessageList("bob@localhost", "1781866800004", 5, "single")));
    }

    /**
     * Builds a control stanza of message type image through LocalAccount.text; its JSON body names
     * the file key and a thumbnail key of the key plus t.
     */
    private static Message picture(String id, String key) throws Exception {
        return LocalAccount.text(id, "{\"key\":\"" + key + "\",\"thumbKey\":\"" + key + "t\",\"mimeType\":\"image/jpeg\","
                + "\"width\":\"8\",\"height\":\"8\",\"size\":\"64\",\"audioLength\":0,\"originTextLen\":0}", 1,
                "message.prop.type", "message.prop.type.ctrl", "message.prop.ctrl.msgtype", "image");
    }

    @Test
    public void receivedPictureFilesStayInTheChatFolderUnknownStanzasAreDropped() throws Exception {
        ChatMessage got = MessageManager.parseSingleChatMessage(picture("i1", "abc"), false);
        assertEquals("image", got.getType());
        // A picture's content is the localised placeholder string, not its JSON body.
        assertEquals(app.chat.utils.StringUtils2.getStrByResId(app.R.string.get_a_picture), got.getContent());
        // Canonical paths are compared so that any . or .. segments in a stored path are resolved
        // before the prefix test.
        String folder = new java.io.File(app.chat.utils.FileUtils.getImagePathByWith("bob@localhost")).getCanonicalPath();
        assertTrue(new java.io.File(got.getAttachment().getSrcUri()).getCanonicalPath().startsWith(folder));
        app.im.module.Attachment reply = new app.im.module.Attachment();
        // A reply built from the picture refers to it by its unique id, i1.
        MessageManager.inflateReplyContent(reply, got);
        assertEquals("i1", reply.getRefUid());

        // A key with parent-directory steps must still resolve, for both the picture and its
        // thumbnail, to a file inside bob's image folder.
        ChatMessage escaping = MessageManager.parseSingleChatMessage(picture("i2", "../../../../shared_prefs/x"), false);
        assertTrue(new java.io.File(escaping.getAttachment().getSrcUri()).getCanonicalPath().startsWith(folder));
        assertTrue(new java.io.File(escaping.getAttachment().getThumbUri()).getCanonicalPath().startsWith(folder));
        // A control stanza whose msgtype the parser does not know gives null rather than a
        // message.
        Message odd = LocalAccount.chat("bob@localhost/phone", "alice@localhost", "x",
                "message.prop.id", "m9", "message.prop.type", "message.prop.type.ctrl", "message.prop.ctrl.msgtype", "nonsense");
        assertNull(MessageManager.parseSingleChatMessage(odd, false));
    }
}
