package app.im.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.LocalAccount;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.WebViewActivity;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.UserManager;

/** J36: a chat's "report" and "duty log" actions open their web pages for that chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatUtilGridViewTest {

    private static Intent tap(ChatActivity chat, ChatUtilGridView grid, int label) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 720, grid.getMeasuredHeight());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (texts(item).contains(chat.getString(label))) {
                item.performClick();
            }
        }
        return shadowOf(chat).getNextStartedActivity();
    }

    private static String texts(View v) {
        String out = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out += texts(((ViewGroup) v).getChildAt(i));
        return out;
    }

    @Test
    public void reportAndDutyLogOpenTheirPages() {
        LocalAccount.signIn("alice");
        User bob = new User();
        bob.setName("bob");
        bob.setJID("bob@localhost");
        UserManager.getInstance().addOneUserIntoContacters(bob);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("aim_user", "bob@localhost").putExtra("message.prop.chattype", "single")).setup().get();
        ChatUtilGridView grid = chat.findViewById(R.id.ll_add_operation);
        grid.addSomeOP(new ArrayList<>(Arrays.asList(ChatUtilGridView.ZM_REPORT, ChatUtilGridView.ZM_LOG)));

        Intent report = tap(chat, grid, R.string.zm_new_report);
        assertEquals(WebViewActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("ak-url-k").endsWith("/message/report/index"));
        assertEquals("bob", report.getStringExtra("name-key"));
        assertEquals("single", report.getStringExtra("chat_type"));
        assertTrue(tap(chat, grid, R.string.zm_log).getStringExtra("ak-url-k").endsWith("/message/duty-log/index"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, report).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = page.findViewById(R.id.webView);
        assertEquals(report.getStringExtra("ak-url-k"), shadowOf(web).getLastLoadedUrl());
    }
}
