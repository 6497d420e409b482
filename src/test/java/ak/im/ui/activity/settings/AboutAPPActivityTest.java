/*
 * Checks in Robolectric that the About screen's version line reads the app name plus 0.1.0, and
 * that five clicks on that line switch it to a longer text beginning with the name and 0.1.0-1.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;
import app.im.sdk.manager.AppConfigManager;

/** About shows the app's version; the fifth tap shows the full version with its code. */
@RunWith(RobolectricTestRunner.class)
public class AboutAPPActivityTest {

    @Test
    public void showsShortVersionAndFullOnFifthTap() {
        AppConfigManager.getInstance().setUsername("tester");
        AboutAPPActivity about = Robolectric.buildActivity(AboutAPPActivity.class).setup().get();
        TextView version = about.findViewById(R.id.app_ver_txt);
        String name = about.getString(R.string.app_en_name_in_version);
        assertEquals(name + " 0.1.0", version.getText().toString());
        // Exactly five clicks are made, and the check below only needs the text to start with the
        // longer form, so whatever follows it may vary.
        for (int i = 0; i < 5; i++) version.performClick();
        assertTrue(version.getText().toString(), version.getText().toString().startsWith(name + " 0.1.0-1"));
    }
}
