/*
 * Signs bob in, opens the bot screen for a bot id passed under the screen's extra key, then polls
 * until the bot's description text shows and checks that the latest dialog is no longer showing.
 */
package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.ui.activity.BotInfoActivity;

/** A bot screen opened for a bot the app has not met yet fetches it from the server and lifts its wait. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class UnknownBotInfoTest {
    @Test
    public void unknownBotIsFetchedForItsScreen() throws Exception {
        AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
        host.current().startActivity(new Intent(host.current(), BotInfoActivity.class).putExtra("40AD75F28615AD86", "helper1"));
        assertTrue(host.waitFor(BotInfoActivity.class, 10000));
        // At most 50 rounds of 100 ms settling, so the text gets about five seconds; the loop ends
        // as soon as it appears.
        for (int i = 0; i < 50 && !host.texts().contains("Answers questions"); i++) host.settle(100);
        // The failure message prints every visible text, showing what the screen held instead.
        assertTrue(host.texts().toString(), host.texts().contains("Answers questions"));
        // Robolectric's getLatestDialog gives the last dialog created; with none it is null and
        // this line throws.
        assertFalse("the wait stays over the screen", ShadowDialog.getLatestDialog().isShowing());
    }
}
