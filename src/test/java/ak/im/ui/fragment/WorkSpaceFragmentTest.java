/*
 * Drives a signed-in app host through the workspace tab's life and then through an app opened from
 * it. A sync that closes the workspace hides the tab, and a later sync with it still closed leaves
 * the pager where it was. Reopening inserts the tab at place 1 and pushes contacts and news one
 * place up. A listed app then opens in the web view activity, and the test checks the loaded page,
 * the access-token header and each bridge call the page may make: profile, location, share-target
 * picking, image opening and closing. The test object is registered with the event bus only while
 * it counts syncs.
 */
package ak.im.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import ak.event.WorkspaceChangedEvent;
import ak.im.ui.activity.ContactOrgArchFragment;
import ak.im.ui.activity.ImageActivity;
import ak.im.ui.activity.SessionFragment;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.WebViewActivity;
import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.ui.view.TabsAdapter;
import app.util.Base64Codec;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * The workspace tab that the server opens, also after the main screen is built, lists the server's apps; an app
 * opens in the in-app browser with the access token, and the page's bridge hands it my profile, my location and chosen
 * share targets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class WorkSpaceFragmentTest {
    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string exactly; it returns null when none matches, so callers poll until the view appears.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** What the page gets: hex of the Base64 of a JSON text. */
    private static JSONObject decode(String hex) throws Exception {
        // Each pair of hex digits becomes one byte, so a 2n-character input gives n bytes of
        // Base64 text; for example "6579" gives 0x65 0x79, that is "ey". An odd length drops the
        // last digit.
        byte[] b64 = new byte[hex.length() / 2];
        for (int i = 0; i < b64.length; i++) b64[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The bytes are read as the Base64 string, decoded, and the result is parsed as UTF-8
        // JSON.
        return JSONObject.parseObject(new String(Base64Codec.decode(new String(b64, "UTF-8")), "UTF-8"));
    }

    /** Waits until the main screen shows the workspace tab, or no longer does, failing otherwise. */
    private static void waitForTab(AppHost host, boolean shown) throws Exception {
        // Polls up to 300 times with 100 ms settles, about 30 seconds, then asserts so a timeout
        // fails with the expected and actual visibility.
        for (int i = 0; i < 300 && host.current().findViewById(R.id.tab_app_layout).isShown() != shown; i++) host.settle(100);
        assertEquals(shown, host.current().findViewById(R.id.tab_app_layout).isShown());
    }

    /** Taps a tab of the main screen; the pager shows the tab's page at the given place. */
    private static void opens(AppHost host, int tab, Class<? extends Fragment> page, int place) throws Exception {
        // After the tap, the pager's current item must be the given place, and the adapter's
        // fragment there must be of the expected class, attached, with its view a direct child of
        // the pager; the class's simple name is the failure message.
        host.click(tab);
        host.settle(300);
        ViewPager pager = (ViewPager) host.current().findViewById(R.id.fragment_container);
        assertEquals(place, pager.getCurrentItem());
        Fragment shown = ((TabsAdapter) pager.getAdapter()).getItem(place);
        assertTrue(page.getSimpleName(), page.isInstance(shown) && shown.isAdded() && shown.getView().getParent() == pager);
    }

    /** The network drops under the app's connection; the app signs in again by itself and syncs. */
    private static void dropConnection() throws Exception {
        // Closes the smack connection's private socket by reflection, so the connection sees a
        // network drop rather than a logout; callers then rely on the app reconnecting and syncing
        // on its own.
        Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(ConnectionManager.getInstance().getConnection())).close();
    }

    /**
     * Count of workspace events heard while registered; the event handler writes it and the
     * polling loops read it.
     */
    private volatile int syncs;

    /** The app heard a settings sync's workspace answer. */
    public void onEventMainThread(WorkspaceChangedEvent event) {
        // Called by the event bus, matched by method name and event type, only while this object
        // is registered.
        syncs++;
    }

    @Test
    public void serverAppOpensWithTokenAndBridgeAnswersThePage() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        Activity main = host.current();
        waitForTab(host, true); // on the main screen as it was built, or added by the sign-in's sync after it was
        // Registered only after the tab is first shown, so the sign-in's own sync is not counted.
        EventBus.getDefault().register(this);
        try { // the operator closes the workspace, then opens it again: each change arrives when the connection comes back
            // The workspace switch is set back to open in the finally block, so a failing
            // assertion does not leave it closed for the steps after.
            StandinServer.openWorkspace(false);
            dropConnection();
            waitForTab(host, false);
            // With the workspace gone, the order is messages 0, contacts 1, news 2.
            opens(host, R.id.tab_news_layout, ArticleListFragment.class, 2);
            int heard = syncs; // a later sync with the workspace still closed leaves me on the news tab
            dropConnection();
            // Polls up to 30 seconds for a sync after the one already counted; the next assertion
            // separates a real sync from a timeout.
            for (int i = 0; i < 300 && syncs == heard; i++) host.settle(100);
            assertTrue(syncs > heard);
            // Still place 2: a sync that leaves the workspace closed does not move the pager.
            assertEquals(2, ((ViewPager) main.findViewById(R.id.fragment_container)).getCurrentItem());
            opens(host, R.id.tab_contacts_layout, ContactOrgArchFragment.class, 1);
            opens(host, R.id.tab_message_layout, SessionFragment.class, 0);
            opens(host, R.id.tab_contacts_layout, ContactOrgArchFragment.class, 1);
        } finally {
            // Unregistered before reopening, so the reopening sync is not counted.
            EventBus.getDefault().unregister(this);
            StandinServer.openWorkspace(true);
        }
        // This drop lets the reconnection's sync deliver the reopened workspace.
        dropConnection();
        waitForTab(host, true);
        // The same activity instance: the tab is added in place, not by building the main screen
        // again.
        assertSame(main, host.current());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.fragment_container)).getCurrentItem()); // contacts moved up
        // The order is now messages 0, workspace 1, contacts 2, news 3.
        opens(host, R.id.tab_news_layout, ArticleListFragment.class, 3);
        opens(host, R.id.tab_message_layout, SessionFragment.class, 0);
        assertEquals("Work", ((TextView) main.findViewById(R.id.tab_app)).getText().toString());
        opens(host, R.id.tab_app_layout, WorkSpaceFragment.class, 1);
        View app = null;
        // Polls up to 10 seconds for the app list to show the app's label.
        for (int i = 0; i < 100 && (app = find(main.getWindow().getDecorView(), "Duty roster")) == null; i++) host.settle(100);
        assertNotNull(app);
        assertNotNull(find(main.getWindow().getDecorView(), "Office"));
        while (!(app.getParent() instanceof RecyclerView)) app = (View) app.getParent();
        // The click goes to the list item, the ancestor whose parent is the RecyclerView, reached
        // by climbing from the label.
        app.performClick();
        assertTrue(host.waitFor(WebViewActivity.class, 5000));

        WebViewActivity web = (WebViewActivity) host.current();
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webView));
        assertEquals("https://roster.example/index", page.getLastLoadedUrl());
        // The header must carry the same token AppConfigManager holds, and that token must be
        // non-empty.
        String token = AppConfigManager.getInstance().getAccessToken();
        assertTrue(token != null && !token.isEmpty());
        assertEquals(token, page.getLastAdditionalHttpHeaders().get("X-Access-Token"));

        // The profile comes back hex-encoded, the same form decode reverses.
        JSONObject me = decode(web.getCurrentUserInfo());
        assertEquals("Alice", me.getString("name"));

        // The location call is given a granted fine-location permission and an enabled network
        // provider with a last-known fix; unlike the profile, its answer is plain JSON.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) web.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.5);
        here.setLongitude(121.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        JSONObject loc = JSONObject.parseObject(web.getLocation());
        assertEquals(31.5, loc.getDoubleValue("latitude"), 1e-9);
        assertEquals(121.25, loc.getDoubleValue("longitude"), 1e-9);

        // Starts the user picker; its result, sent back under the aim_user_list extra, reaches the
        // page as a javascript: URL loaded into the web view.
        web.getShareTargetsInfo();
        Intent choose = shadowOf(web).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), choose.getComponent().getClassName());
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add("bob@localhost");
        shadowOf(web).receiveResult(choose, Activity.RESULT_OK, new Intent().putStringArrayListExtra("aim_user_list", chosen));
        String js = page.getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript: handleAction(\"ak_selected_u_g_list\",\""));
        // Splitting on double quotes puts the second quoted argument at index 3; for example
        // handleAction("a","X") splits into the prefix, a, the comma, then X.
        JSONObject targets = decode(js.split("\"")[3]);
        assertEquals("Bob", targets.getJSONObject("users").getString("bob"));

        web.openImage("https://roster.example/logo.png");
        Intent image = null;
        // The image activity starts asynchronously, so this polls up to 100 times, sleeping 20 ms
        // and idling the main looper each time.
        for (int i = 0; i < 100 && (image = shadowOf(web).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("https://roster.example/logo.png", image.getStringExtra("image_uri"));
        // The ak-back action must finish the web activity.
        web.handleJSClickEvent("{\"action\":\"ak-back\"}");
        assertTrue(web.isFinishing());
    }
}
