package ak.im.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.WebViewActivity;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;
import app.im.module.User;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * The news tab lists the server's top articles; tapping one opens its page on the app server for
 * the signed-in user, and the page's forward sends the article to a contact, whose session row shows its title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ArticleListFragmentTest {
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void topArticleOpensItsPageAndIsForwardedToBob() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.signIn(enterprise, "alice", "alice-pass");
        assertTrue(host.waitFor(MainActivity.class, 60000));
        host.settle(2000);
        host.click(R.id.tab_news_layout);
        RecyclerView list = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; host.settle(300)) {
            list = host.current().findViewById(R.id.rv_article_list);
            if (list != null && list.getAdapter() != null && list.getChildCount() == 3) break; // two articles and the footer
        }
        assertTrue(host.texts().contains("Office move next week"));
        assertTrue(host.texts().contains("Lab open day"));

        View first = list.getChildAt(0);
        assertEquals("n1", ((IMMessage.ArticleMsgInfo) first.getTag()).articleId);
        assertEquals(((TextView) first.findViewById(R.id.tv_title)).getPaint().measureText("Office move next week"), first.findViewById(R.id.tv_title).getWidth(), 1); // the title is as wide as its text, not cut to the picture's width
        first.performClick();
        assertTrue(host.waitFor(WebViewActivity.class, 10000));
        WebView page = host.current().findViewById(R.id.webView);
        // the user name as Base64 ("YWxpY2U="), each of its characters in hex
        assertEquals("https://127.0.0.1:" + Integer.getInteger("standin.httpsPort", 30149) + "/app/show_article?article_id=n1&username=595778705932553d",
                shadowOf(page).getLastLoadedUrl());
        assertTrue(host.texts().toString(), !host.texts().contains("Fl")); // no stray text under the title
        View head = host.current().findViewById(R.id.main_head);
        for (int id : new int[] {R.id.title_back_btn, R.id.iv_close, R.id.iv_other_op}) {
            assertTrue(host.current().findViewById(id).isShown());
            assertEquals(head, host.current().findViewById(id).getParent()); // so a page's ak-cancel-title hides it too
        }
        host.settle(300);
        View screen = host.current().getWindow().getDecorView();
        assertEquals(screen.getHeight() - head.getHeight(), ((View) page.getParent()).getHeight()); // the page has the screen below a one-row head bar

        host.click(R.id.iv_other_op);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_transmit).performClick();
        assertTrue(host.waitFor(RecentChatListActivity.class, 10000));
        sendTo(host, "bob");
        assertTrue(host.waitFor(ChatActivity.class, 20000));
        assertEquals("bob@localhost", host.current().getIntent().getStringExtra("aim_user"));
        ChatMessage sent = null;
        for (long end = System.currentTimeMillis() + 30000; sent == null && System.currentTimeMillis() < end; host.settle(300)) {
            for (ChatMessage m : MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 20, "single")) {
                if ("articles".equals(m.getType()) && "success".equals(m.getStatus())) sent = m; // the server took it
            }
        }
        assertNotNull("the article was not sent", sent);
        assertEquals("n1", ((IMMessage.ArticleMsgInfo) sent.getArticlesInfo().get(0)).articleId);

        // back on the main screen, the row of the chat with bob sums the article up by its title
        for (int i = 0; i < 5 && !(host.current() instanceof MainActivity); i++, host.settle(500)) host.current().onBackPressed();
        host.click(R.id.tab_message_layout);
        host.settle(2000);
        assertTrue(host.texts().toString(), host.texts().contains("[Article] Office move next week"));

        // a page that draws its own title hides the head bar, and with it the title, close and more buttons
        host.click(R.id.tab_news_layout);
        for (int i = 0; i < 100 && (list = host.current().findViewById(R.id.rv_article_list)).getChildCount() < 3; i++) host.settle(100);
        list.getChildAt(1).performClick();
        assertTrue(host.waitFor(WebViewActivity.class, 10000));
        ((WebViewActivity) host.current()).handleJSClickEvent("{\"action\":\"ak-cancel-title\"}");
        host.settle(300);
        for (int id : new int[] {R.id.title_back_btn, R.id.iv_close, R.id.iv_other_op}) assertTrue(!host.current().findViewById(id).isShown());
        assertEquals(screen.getHeight(), ((View) host.current().findViewById(R.id.webView).getParent()).getHeight());
        assertEquals(screen.getHeight(), host.current().findViewById(R.id.fl).getHeight()); // the frame a full-screen video hides holds the page
    }

    /** On the send-to screen: "select a user or group", the user picked in the list that it opens, and confirm. */
    public static void sendTo(AppHost host, String name) throws Exception {
        host.click(R.id.select_a_user_or_group);
        assertTrue(host.waitFor(UserListActivity.class, 10000));
        host.settle(1000);
        pick(host, name);
    }

    /** On the user list: the named user picked, and confirm. */
    public static void pick(AppHost host, String name) {
        ListView users = host.current().findViewById(R.id.contacts_list);
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            Object row = users.getAdapter().getItem(i);
            if (row instanceof User && name.equals(((User) row).getName())) {
                users.performItemClick(users.getAdapter().getView(i, null, users), i, i);
            }
        }
        host.click(R.id.confirm_btn);
    }
}
