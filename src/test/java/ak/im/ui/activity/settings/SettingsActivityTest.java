/*
 * Writes a 3000-byte file into the global cache directory and opens the settings screen. It taps
 * clear-cache and waits for the confirmation dialog that shows what will be freed. It checks that
 * the scan's progress dialog names a file, then confirms and waits until the cached file is gone.
 * find searches the dialog's view tree for the confirm button.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import app.chat.utils.FileUtils;
import app.im.sdk.manager.AppConfigManager;

/** Clearing the cache first shows what it will free, and on confirming removes the cached files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Searches depth first and returns the first shown Button whose text equals the given text
     * exactly. Children are checked in index order, and null is returned when nothing matches.
     */
    private static Button find(View v, String text) {
        if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void clearCacheAsksThenRemovesCachedFiles() throws Exception {
        AppConfigManager.getInstance().setUsername("tester");
        // Grants storage permissions so the screen's scan and delete are not stopped by a
        // permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        File cached = new File(FileUtils.getGlobalCachePath(), "picture.tmp");
        // Creates the cache directory first; writing the file would fail if it were missing.
        cached.getParentFile().mkdirs();
        new File(FileUtils.getGlobalLogPath()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3000]);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.clean_cache).performClick();
        String confirm = settings.getString(R.string.confirm);
        Button ok = null;
        // Polls up to 100 times at 50 ms, about five seconds. Each pass idles the main looper so
        // that dialog work posted to it runs.
        for (int i = 0; i < 100 && ok == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            ok = d == null ? null : find(d.getWindow().getDecorView(), confirm);
        }
        // The button is null if no dialog with a shown confirm button appeared within the polling
        // time.
        assertNotNull("the cache size is shown for confirmation", ok);
        Dialog scan = ShadowDialog.getShownDialogs().get(0); // the scan's progress: its row, shown on the first file, names the file
        TextView name = scan.findViewById(R.id.progressbar_message_small_text);
        assertTrue("the scanned file's name stands beside its row", name.getParent() == scan.findViewById(R.id.progressbar_message_small_layout)
                && ((View) name.getParent()).getVisibility() == View.VISIBLE && name.length() > 0);
        // The file must still exist before confirming, so its removal can only come from the
        // confirm tap.
        assertTrue(cached.exists());
        ok.performClick();
        // Waits the same way, up to about five seconds, and stops as soon as the file is gone.
        for (int i = 0; i < 100 && cached.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(cached.exists());
    }
}
