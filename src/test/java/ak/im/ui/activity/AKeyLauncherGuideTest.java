/*
 * Builds the launcher from a fresh state, turns to the last of the two guide pages and checks that
 * the start button fits on a 640dp screen and that the page indicator reads page 2 of 2. After the
 * guide is left, the first permission request is answered with a denial by calling the
 * RxPermissions fragment directly, and the next request must follow. A second launch within the
 * same run must not show the guide again.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;

/**
 * The first start shows the guide pages, whose last page starts the app, and asks for storage, microphone,
 * camera and phone access one after another, going on when one is refused; the next start shows no guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AKeyLauncherGuideTest {

    /**
     * Robolectric records each permission request as an activity started for result, with the
     * requested names in this extra; the call consumes the recorded intent, so successive calls
     * return successive requests.
     */
    private static String askedFor(AKeyLauncherActivity launcher) {
        Intent ask = shadowOf(launcher).getNextStartedActivityForResult().intent;
        return ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0];
    }

    @Test
    public void firstStartShowsGuideAndAsksPermissionsInTurn() {
        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = launcher.findViewById(R.id.guide_pager);
        View start = launcher.findViewById(R.id.start_use_btn);
        assertTrue(pager.isShown());
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(start.isShown());
        // Passing false jumps to the last page without animation, so the start button is visible
        // right away.
        pager.setCurrentItem(1, false);
        assertTrue(start.isShown());
        // Layout has to settle before the button's position and height mean anything; the button's
        // bottom edge, its y plus its height, must lie within the decor view.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        start.getLocationInWindow(at);
        assertTrue("Start use lies at " + at[1] + " px, " + start.getHeight() + " px high",
                start.getHeight() > 0 && at[1] + start.getHeight() <= launcher.getWindow().getDecorView().getHeight());
        // The indicator is formatted with the current page and the page count, both 2 on the last
        // page.
        assertEquals(launcher.getString(R.string.image_select_cursor, 2, 2),
                ((TextView) launcher.findViewById(R.id.app_bottom_indicator)).getText().toString());
        start.performClick();
        // One second of looper time lets the delayed switch from the guide to the sign-in form
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(pager.isShown());
        assertTrue(launcher.findViewById(R.id.login_btn).isShown()); // the sign-in form, without the guide's button or the error view
        for (int id : new int[]{R.id.start_use_btn, R.id.error_oper_layout, R.id.left_btn, R.id.right_btn}) {
            // The resource entry name serves as the failure message, naming whichever view is
            // unexpectedly shown.
            assertFalse(launcher.getResources().getResourceEntryName(id), launcher.findViewById(id).isShown());
        }

        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, askedFor(launcher));
        // The system's answer is fed straight into the fragment that RxPermissions adds under this
        // tag, here a denial of storage access.
        RxPermissions.RequestFragment answer = (RxPermissions.RequestFragment) launcher.getFragmentManager().findFragmentByTag("RxPermissions");
        answer.onRequestPermissionsResult(42, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(launcher.getString(R.string.no_storage_access_permission_feature_limit), ShadowToast.getTextOfLatestToast());
        // After the denial the flow does not stop; the microphone is asked for next.
        assertEquals(Manifest.permission.RECORD_AUDIO, askedFor(launcher));

        // A second launch in the same run keeps the state the first one stored, so the guide view
        // is either absent or hidden.
        AKeyLauncherActivity next = Robolectric.buildActivity(AKeyLauncherActivity.class).setup().get();
        View guide = next.findViewById(R.id.guide_pager);
        assertTrue(guide == null || !guide.isShown());
    }
}
