package ak.im.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import com.alibaba.fastjson.JSONObject;

import ak.im.ui.activity.ImageActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.WebViewActivity;
import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.util.Base64Codec;
import host.AppHost;
import host.HostDebug;

/**
 * J73: the workspace tab that the server opens lists the server's apps; an app opens in the in-app browser with the
 * access token, and the page's bridge hands it my profile, my location and chosen share targets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class WorkSpaceFragmentTest {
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
        byte[] b64 = new byte[hex.length() / 2];
        for (int i = 0; i < b64.length; i++) b64[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return JSONObject.parseObject(new String(Base64Codec.decode(new String(b64, "UTF-8")), "UTF-8"));
    }

    @Test
    public void serverAppOpensWithTokenAndBridgeAnswersThePage() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        for (int i = 0; i < 100 && !AppConfigManager.getInstance().isWorkspaceOpen(); i++) host.settle(100);
        // the main screen shown at the next start has the tab (one that was being made while the sign-in's sync ran may not)
        host.current().startActivity(new Intent(host.current(), MainActivity.class));
        host.settle(1000);
        Activity main = host.current();
        assertTrue(main.findViewById(R.id.tab_app_layout).isShown());
        assertEquals("Work", ((TextView) main.findViewById(R.id.tab_app)).getText().toString());
        host.click(R.id.tab_app_layout);
        View app = null;
        for (int i = 0; i < 100 && (app = find(main.getWindow().getDecorView(), "Duty roster")) == null; i++) host.settle(100);
        assertNotNull(app);
        assertNotNull(find(main.getWindow().getDecorView(), "Office"));
        while (!(app.getParent() instanceof RecyclerView)) app = (View) app.getParent();
        app.performClick();
        assertTrue(host.waitFor(WebViewActivity.class, 5000));

        WebViewActivity web = (WebViewActivity) host.current();
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webView));
        assertEquals("https://roster.example/index", page.getLastLoadedUrl());
        String token = AppConfigManager.getInstance().getAccessToken();
        assertTrue(token != null && !token.isEmpty());
        assertEquals(token, page.getLastAdditionalHttpHeaders().get("X-Access-Token"));

        JSONObject me = decode(web.getCurrentUserInfo());
        assertEquals("Alice", me.getString("name"));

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

        web.getShareTargetsInfo();
        Intent choose = shadowOf(web).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), choose.getComponent().getClassName());
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add("bob@localhost");
        shadowOf(web).receiveResult(choose, Activity.RESULT_OK, new Intent().putStringArrayListExtra("aim_user_list", chosen));
        String js = page.getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript: handleAction(\"ak_selected_u_g_list\",\""));
        JSONObject targets = decode(js.split("\"")[3]);
        assertEquals("Bob", targets.getJSONObject("users").getString("bob"));

        web.openImage("https://roster.example/logo.png");
        Intent image = null;
        for (int i = 0; i < 100 && (image = shadowOf(web).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("https://roster.example/logo.png", image.getStringExtra("image_uri"));
        web.handleJSClickEvent("{\"action\":\"ak-back\"}");
        assertTrue(web.isFinishing());
    }
}
