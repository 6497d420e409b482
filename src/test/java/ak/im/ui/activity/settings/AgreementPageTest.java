/*
 * Starts the About screen from a signed-in session and checks that its text holds the
 * agreement_bases string filled with the server's provider name. It then taps the service terms,
 * waits for the web view screen and checks that it loads the agreement page from a local HTTPS
 * address, with neither the error view nor the article menu shown.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.WebViewActivity;
import app.R;
import host.AppHost;
import host.HostDebug;

/** About names the server's provider and opens the user agreement at the address that discovery gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class AgreementPageTest {
    @Test
    public void agreementOpensFromAbout() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.current().startActivity(new Intent(host.current(), AboutAPPActivity.class));
        assertTrue(host.waitFor(AboutAPPActivity.class, 5000));
        assertTrue(host.texts().toString(), host.texts().contains(host.current().getString(R.string.agreement_bases, "Stand-in server")));
        host.click(R.id.service_terms);
        assertTrue(host.waitFor(WebViewActivity.class, 5000));
        WebView page = host.current().findViewById(R.id.webView);
        // The page loads asynchronously, so this settles in 100 ms steps, at most 50 times, until
        // the shadow web view records a URL.
        for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() == null; i++) host.settle(100);
        // The port is read from the standin.httpsPort system property, and 30149 is used when that
        // property is unset.
        assertEquals("https://127.0.0.1:" + Integer.getInteger("standin.httpsPort", 30149) + "/app/page/agreement", shadowOf(page).getLastLoadedUrl());
        assertFalse(host.current().findViewById(R.id.tv_error_view).isShown()); // no load error
        assertFalse(host.current().findViewById(R.id.iv_other_op).isShown()); // no article menu (forward, favourite, channel) for the agreement
    }
}
