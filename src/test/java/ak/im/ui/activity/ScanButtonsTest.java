/*
 * Checks two entry points with the same helper: the sign-in screen's scan button after the guide
 * is passed, then the other-op button on the server chooser. Each must start the zxing
 * CaptureActivity with the "scan_server" purpose.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import host.AppHost;
import host.HostDebug;

/** The sign-in screen's scan button and the server chooser's scan button both open the QR scanner for a server code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ScanButtonsTest {
    private static void assertScannerOpened(AppHost host) {
        // Peeks at the next started activity without removing it from the queue; its class name
        // and its "purpose" extra are both checked.
        Intent scan = shadowOf(host.current()).peekNextStartedActivity();
        assertEquals("com.zxing.CaptureActivity", scan.getComponent().getClassName());
        assertEquals("scan_server", scan.getStringExtra("purpose"));
    }

    @Test
    public void scanButtonsOpenTheScanner() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.passGuide();
        host.click(R.id.iv_scan);
        assertScannerOpened(host);
        host.settle(500); // the scanner stand-in closes at once
        host.click(R.id.enterprise_name_tv);
        assertTrue(host.waitFor(ChooseEnterpriseActivity.class, 5000));
        host.click(R.id.iv_other_op);
        assertScannerOpened(host);
    }
}
