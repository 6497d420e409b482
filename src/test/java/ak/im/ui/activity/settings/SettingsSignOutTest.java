/*
 * Signs alice in locally, stores her password and creates the core service. It then signs out from
 * the settings screen through the logout button and its confirmation. It waits until the service
 * stops itself, checks that the settings screen is finishing, destroys the service, and checks
 * that the password is gone while the account name "alice" stays. button finds the confirm button
 * in the dialog.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import ak.im.LocalAccount;
import ak.im.service.AKCoreService;
import app.R;
import app.im.sdk.manager.AppConfigManager;

/** Signing out from the settings stops the core service, which forgets the password and keeps the account name. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSignOutTest {
    /**
     * Unlike the cache test's search, this one does not require the button to be shown. It returns
     * the first Button in depth-first order whose text equals the given text.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void signOutForgetsThePassword() throws Exception {
        LocalAccount.signIn("alice");
        AppConfigManager.getInstance().setPassword("alice-pass");
        // The service is only created, not started, so the sign-out has a running core service to
        // stop.
        ServiceController<AKCoreService> service = Robolectric.buildService(AKCoreService.class).create();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.logout_btn).performClick();
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.confirm)).performClick();
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper until the
        // service has stopped itself.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(settings.isFinishing());
        // The password and account name are read only after the service is destroyed.
        service.destroy();
        assertNull(AppConfigManager.getInstance().getPassword());
        assertEquals("alice", AppConfigManager.getInstance().getUsername());
    }
}
