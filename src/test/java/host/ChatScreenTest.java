package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.MiYunClassifyActivity;
import ak.im.ui.activity.MiYunClassifyActivityTest;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.WebViewActivity;
import app.R;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.im.module.OperationContent;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;

/**
 * On a 360x640 dp screen the chat shows its messages between the title bar and the input
 * row, a link to a page gets the page's preview, a link tapped in a message opens the in-app browser, a long-press on a message opens its menu, from which
 * forward leads to the target picker, collect copies the message to the cloud and remote destroy destroys it, and a
 * long-press on a row of the session list opens the session's menu; the cloud's Collection folder lists the collected message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChatScreenTest {
    static final String LINK = "https://example.org/news";

    @Test
    public void chatShowsItsMessagesOpensLinksAndMenus() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        AKeyManager.getInstance().setSecMode("running_switch_on"); // chats send only in security mode
        ChatPeer.openChat(host, "bob@localhost");
        ChatPeer.send(host, LINK);
        ChatMessage sent = null;
        for (long end = System.currentTimeMillis() + 90000; sent == null && System.currentTimeMillis() < end; ) {
            host.settle(300);
            sent = ChatPeer.find(MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 20, "single"), LINK, "send_message");
            sent = sent != null && "success".equals(sent.getStatus()) ? sent : null;
        }
        assertNotNull("the message was not sent", sent);
        ChatPeer.send(host, "https://127.0.0.1:" + Integer.getInteger("standin.httpsPort", 30149) + "/app/page/agreement"); // a page of the stand-in's own
        for (int i = 0; i < 50 && !host.texts().contains("User agreement"); i++) host.settle(200);
        assertTrue("the link has no preview with its page's title", host.texts().contains("User agreement"));
        ChatActivity chat = (ChatActivity) host.current();
        int screen = chat.getWindow().getDecorView().getHeight();
        View list = chat.findViewById(R.id.chat_list);
        assertTrue("the list's height " + list.getHeight() + " of " + screen, list.getHeight() > screen / 2);
        for (int id : new int[]{R.id.chat_content, R.id.chat_normal_sendbtn, R.id.destroy_btn, R.id.video_sml_btn}) {
            int[] at = new int[2];
            chat.findViewById(id).getLocationInWindow(at);
            assertTrue(chat.getResources().getResourceEntryName(id) + " is off the screen",
                    chat.findViewById(id).isShown() && at[1] + chat.findViewById(id).getHeight() <= screen);
        }
        TextView row = find(list, LINK);
        assertNotNull("the message is not drawn", row);

        tap(row);
        assertTrue("the link did not open the in-app browser", host.waitFor(WebViewActivity.class, 5000));
        assertEquals(LINK, host.current().getIntent().getStringExtra("ak-url-k"));
        assertNull("a link's page read the user's data", ((WebViewActivity) host.current()).getCurrentUserInfo());
        host.current().finish();
        assertTrue(host.waitFor(ChatActivity.class, 5000));

        choose(host, find(chat.findViewById(R.id.chat_list), LINK), 3); // forward
        assertTrue("forward did not open the target picker", host.waitFor(RecentChatListActivity.class, 5000));

        host.current().finish();
        assertTrue(host.waitFor(ChatActivity.class, 5000));
        choose(host, find(chat.findViewById(R.id.chat_list), LINK), 12); // collect to the cloud
        ChatMessage collected = null;
        for (int i = 0; i < 50 && collected == null; i++) {
            host.settle(200);
            collected = ChatPeer.find(MessageManager.getInstance().querySingleMessageList("alice@localhost", 0, 20, "single"), LINK, "send_message");
        }
        assertNotNull("the message was not collected to the cloud", collected);
        choose(host, find(chat.findViewById(R.id.chat_list), LINK), 5); // remote destroy
        host.settle(1000);
        assertEquals("on_destroy", MessageManager.getInstance().getOneMessageByUniqueId(sent.getUniqueId()).getStatus());
        for (int i = 0; i < 3 && !(host.current() instanceof MainActivity); i++) { // back from the chat and the profile
            host.current().finish();
            host.settle(500);
        }
        assertTrue(host.waitFor(MainActivity.class, 5000));
        host.settle(1000);
        View session = find(host.current().getWindow().getDecorView(), "alice", null); // the cloud, where the message went
        assertNotNull("the cloud is not in the session list: " + host.texts(), session);
        session.performLongClick(); // the session list's listener shows the menu and answers false
        host.settle(500);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("the session's menu is not shown", menu.isShowing() && menu.findViewById(R.id.del_btn).isShown());
        menu.dismiss();
        session.performClick(); // the cloud's chat, whose key button opens its folders: Collection lists the collected message
        assertTrue(host.waitFor(ChatActivity.class, 5000));
        host.click(R.id.aukey_online_img);
        assertTrue(host.waitFor(MiYunClassifyActivity.class, 5000));
        host.settle(2000);
        MiYunClassifyActivityTest.folder(host, "Collection").performClick();
        assertTrue(host.waitFor(AttachManageActivity.class, 5000));
        for (int i = 0; i < 50 && !host.texts().contains(LINK); i++) host.settle(200);
        assertTrue("the Collection folder does not list the message: " + host.texts(), host.texts().contains(LINK));
        assertFalse("the select mode's delete button shows outside it", host.current().findViewById(R.id.delete_file_btn).isShown());
    }

    /** The list row under v whose name view is tagged with the session with jid. */
    public static View find(View v, String jid, View row) {
        if (v.getId() == R.id.contact_name_txt && v.getTag() instanceof ChatHisBean && ((ChatHisBean) v.getTag()).getWith().startsWith(jid)) return row;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), jid, v instanceof RecyclerView ? ((ViewGroup) v).getChildAt(i) : row);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Long-presses the message's row and picks the menu item of the operation. */
    public static void choose(AppHost host, TextView row, int op) throws Exception {
        host.settle(600);
        assertTrue(row.performLongClick());
        host.settle(1000);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("the message's menu is not shown", menu != null && menu.isShowing());
        ListView items = first(menu.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View item = items.getAdapter().getView(i, null, items);
            if (((OperationContent) item.getTag()).getmOpType() == op) {
                items.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError("the menu has no item " + op);
    }

    /** The text view under v that shows the text. */
    public static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A finger's press and release on the start of the view's text. */
    static void tap(TextView v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getTotalPaddingLeft() + 2, y = v.getTotalPaddingTop() + 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
