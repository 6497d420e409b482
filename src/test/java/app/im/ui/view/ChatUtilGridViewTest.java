/*
 * Opens a single chat with bob, adds the report and duty-log actions to the chat's operation grid
 * and lays the grid out. It then clicks each action by its label and inspects the intents that
 * were started. The report intent starts WebViewActivity, whose web view must load the bare path
 * with no extra headers. Finally the page's share targets are requested; they come back as a
 * JavaScript call whose second quoted argument is hex-encoded Base64 of a JSON object holding
 * users and groups.
 */
package app.im.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import com.alibaba.fastjson.JSONObject;

import ak.im.LocalAccount;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.WebViewActivity;
import app.R;
import app.util.Base64Codec;

/**
 * A chat's report and duty-log actions open their pages under AKApplication.defaultString (empty here, so the
 * paths alone) in the in-app browser, without the access token; the page's share targets are the chat's
 * peer, handed to the page at once (no chooser).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatUtilGridViewTest {

    /** The action's cell (the view tagged with its item), found by its label. */
    public static View item(View v, String label) {
        // On a match, the walk climbs parents until it reaches the view whose tag is an OpItem, so
        // the click lands on the cell that holds the label.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            while (!(v.getTag() instanceof ChatUtilGridView.OpItem)) v = (View) v.getParent();
            return v;
        }
        // Children are searched depth first, and the first cell found wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = item(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        // null means no view in this subtree shows the label.
        return null;
    }

    @Test
    public void reportAndDutyLogOpenTheirPagesForTheChat() throws Exception {
        LocalAccount.signIn("alice");
        LocalAccount.contact("bob", "Bob");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("aim_user", "bob@localhost").putExtra("message.prop.chattype", "single");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Drains the main looper so the chat screen's posted set-up is done before the grid is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        ChatUtilGridView grid = chat.findViewById(R.id.ll_add_operation);
        grid.addSomeOP(new ArrayList<>(Arrays.asList(ChatUtilGridView.ZM_REPORT, ChatUtilGridView.ZM_LOG)));
        grid.setVisibility(View.VISIBLE);
        // An unmeasured grid gives its cells no bounds; measuring at exactly 1080 wide and at most
        // 1920 high, then laying it out, sizes them before they are searched and clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());

        item(grid, chat.getString(R.string.zm_log)).performClick();
        // The next started activity is read right after each click, so the two intents are not
        // confused.
        assertEquals("/message/duty-log/index", shadowOf(chat).getNextStartedActivity().getStringExtra("ak-url-k"));
        item(grid, chat.getString(R.string.zm_new_report)).performClick();
        Intent report = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("/message/report/index", report.getStringExtra("ak-url-k"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, report).setup().get();
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webView));
        assertEquals("/message/report/index", page.getLastLoadedUrl());
        // ShadowWebView records null here when loadUrl was called without a header map.
        assertNull(page.getLastAdditionalHttpHeaders());
        web.getShareTargetsInfo();
        // The page's reply is posted, so the looper is drained before the last loaded URL, now the
        // JavaScript call, is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = page.getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript: handleAction(\"ak_selected_u_g_list\","));
        // Splitting on double quotes puts the action name at index 1 and the payload at index 3.
        String hex = js.split("\"")[3];
        byte[] b64 = new byte[hex.length() / 2];
        // Each pair of hex digits becomes one byte; for example "41" gives 65.
        for (int i = 0; i < b64.length; i++) b64[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The bytes form UTF-8 Base64 text, which Base64Codec decodes into the UTF-8 JSON of the
        // targets.
        JSONObject targets = JSONObject.parseObject(new String(Base64Codec.decode(new String(b64, "UTF-8")), "UTF-8"));
        assertNotNull(targets.getJSONObject("users")); // the peer's name is asked of the server, absent here
        assertNotNull(targets.getJSONObject("groups"));
    }
}
