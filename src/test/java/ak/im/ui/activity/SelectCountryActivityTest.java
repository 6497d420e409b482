package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.CountryInfo;
import app.im.sdk.manager.AppConfigManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * On a fresh install, before anyone has signed in, the user picks the United Kingdom in the sign-in screen's
 * country picker and signs in by a +44 number, which becomes the account name "u0044" + number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SelectCountryActivityTest {

    @Test
    public void firstTimeUserPicksTheUnitedKingdomAndSignsInByItsNumber() throws Exception {
        String enterprise = StandinServer.ensureRunning();
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.chooseServer(enterprise);
        host.click(R.id.country_code_txt);
        assertTrue(host.waitFor(SelectCountryActivity.class, 5000));
        View bar = host.current().findViewById(R.id.sidebar_view); // a finger on the letters that the list takes over (a cancel, not an up) leaves no letter shown
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        assertEquals(View.INVISIBLE, host.current().findViewById(R.id.alphabetic_txt).getVisibility());
        ListView countries = host.current().findViewById(R.id.country_list);
        int uk = 0;
        while (!"United Kingdom".equals(((CountryInfo) countries.getItemAtPosition(uk)).getCountryName().trim())) uk++;
        countries.performItemClick(null, uk, uk);
        assertTrue(host.waitFor(AKeyLauncherActivity.class, 5000));
        assertTrue(host.texts().toString(), host.texts().contains("United Kingdom(+44)"));

        host.type(R.id.account_txt, "7700 900123");
        host.type(R.id.pwd_txt, "erin-pass");
        host.click(R.id.login_btn);
        assertTrue(host.waitFor(MainActivity.class, 60000));
        assertEquals("u00447700900123", AppConfigManager.getInstance().getUsername());
    }
}
