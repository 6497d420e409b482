/*
 * Signs in as alice, makes one bot known to BotManager through a sync response and saves one
 * received text from that bot, so the conversation list opens with exactly one row. MainActivity
 * is then built and the test waits for that row, because the list fills asynchronously. It posts a
 * BotEvent for the bot on the event bus and expects the list to be empty once the main looper has
 * run.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.event.BotEvent;
import ak.im.LocalAccount;
import app.R;
import app.chat.utils.EventBusUtils;
import app.im.module.ChatMessage;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.MessageManager;

/** The conversation with a bot leaves the conversation list when the bot is unfollowed. */
@RunWith(RobolectricTestRunner.class)
public class SessionFragmentTest {

    /**
     * Polls at most 250 times with 20 ms sleeps, about 5 s in all, and drains the main looper on
     * each pass so posted adapter updates can land. It returns the count it last saw, whether it
     * reached atLeast or not, so a timeout shows up as the real count in the caller's
     * assertEquals.
     */
    private static int rows(RecyclerView list, int atLeast) throws InterruptedException {
        for (int i = 0; i < 250 && list.getAdapter().getItemCount() < atLeast; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getAdapter().getItemCount();
    }

    @Test
    public void unfollowedBotsConversationLeavesTheList() throws Exception {
        LocalAccount.signIn("alice");
        // helper1 is the bot's inner id, and it is the part of the message's address before
        // "@bot.localhost".
        BotManager.getSingleton().handleSyncBotInfoResponse(Akeychat.AllBotsInfoSyncResponse.newBuilder()
                .addAddBots(Akeychat.BotInfo.newBuilder().setInnerId("helper1").setName("Help Bot").setVersioncode(1)).build());
        ChatMessage m = new ChatMessage();
        m.setUniqueId("h1");
        m.setWith("helper1@bot.localhost");
        m.setFrom("helper1@bot.localhost");
        m.setDir("recv_message");
        m.setChatType("bot");
        m.setType("text");
        m.setStatus("success");
        m.setContent("hello");
        m.setTimestamp("1781866800001");
        MessageManager.getInstance().saveIMMessage(m);

        // setup() runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals(1, rows(list, 1));
        // as BotPresenterImpl and BotManager announce an unfollowed bot
        EventBusUtils.sendEvent(new BotEvent("helper1", "vadfasf"));
        // Runs the work the event posted, so the removal has reached the adapter before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
