/*
 * Seeds two received messages into the signed-in account's local store, then runs the forward flow
 * in three steps. prepareTransmitMsg, called with a bare activity, starts RecentChatListActivity;
 * the test builds that activity from the captured intent and idles the main looper until both
 * conversations are listed. It then clicks the first conversation row and checks the chat intent
 * it starts.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.LocalAccount;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;

/** A message forwarded to a conversation picked from the recent chats opens that chat with the message. */
@RunWith(RobolectricTestRunner.class)
public class RecentChatListActivityTest {
    /**
     * Builds and saves a received single-chat text message. The sender is first added to contacts,
     * named by the part before "@" ("bob@localhost" gives "bob"). The content is "text " plus the
     * id, and the timestamp is stored as a decimal string.
     */
    private static ChatMessage received(String id, String from, long timestamp) {
        User u = new User();
        u.setName(from.split("@")[0]);
        u.setJID(from);
        UserManager.getInstance().addOneUserIntoContacters(u);
        ChatMessage m = new ChatMessage();
        m.setUniqueId(id);
        m.setWith(from);
        m.setFrom(from);
        m.setDir("recv_message");
        m.setChatType("single");
        m.setType("text");
        m.setStatus("success");
        m.setDestroy("never_burn");
        m.setContent("text " + id);
        m.setTimestamp("" + timestamp);
        MessageManager.getInstance().saveIMMessage(m);
        return m;
    }

    @Test
    public void forwardedMessageOpensThePickedChat() throws Exception {
        LocalAccount.signIn("alice");
        // Carol's message is one millisecond newer than bob's, and the test later expects her
        // conversation in the first data row.
        ChatMessage fromBob = received("b1", "bob@localhost", 1781866800001L);
        received("c1", "carol@localhost", 1781866800002L);
        // This activity only serves as the context that prepareTransmitMsg starts the picker from;
        // its next started intent is read back, not launched.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        AkeyChatUtils.prepareTransmitMsg(fromBob, chat);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(RecentChatListActivity.class.getName(), pick.getComponent().getClassName());

        RecentChatListActivity screen = Robolectric.buildActivity(RecentChatListActivity.class, pick).setup().get();
        ListView list = screen.findViewById(R.id.recent_chat_list);
        // Polls up to 250 times, idling the main looper and sleeping 20 ms each time (about 5 s).
        // It stops once the count covers the headers, the footers and the two seeded
        // conversations.
        for (int i = 0; i < 250 && list.getCount() < list.getHeaderViewsCount() + list.getFooterViewsCount() + 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // ListView positions count header views first, so this is the first conversation row.
        int carol = list.getHeaderViewsCount();
        shadowOf(list).performItemClick(carol);
        Intent open = null;
        for (int i = 0; i < 250 && (open = shadowOf(screen).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The chat opens with the picked contact, carol, under "aim_user", not with bob, who sent
        // the message; bob's message b1 rides along under "message.im.key".
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("carol@localhost", open.getStringExtra("aim_user"));
        assertEquals("b1", ((ChatMessage) open.getParcelableExtra("message.im.key")).getUniqueId());
    }
}
