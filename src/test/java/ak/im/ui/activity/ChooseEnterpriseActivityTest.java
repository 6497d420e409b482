/*
 * Feeds a scanned server code, given as JSON, into the organisation picker and checks the server
 * name and the confirm button's label. It then confirms and checks that the organisation id and
 * the XMPP domain and port from the code become the current configuration. The settings of a
 * previously signed-in account are loaded first, and the last step checks that a settings write
 * still updates at least one row after the server switch.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.OrganizationManager;

/** The organisation's server, read from a scanned server code, is shown and chosen; the account's settings are still stored after. */
@RunWith(RobolectricTestRunner.class)
public class ChooseEnterpriseActivityTest {
    /**
     * The asserts read only serverinfo.id, serverinfo.name, xmpp.domain and xmpp.port from this
     * code; the other sections are carried along unchecked.
     */
    private static final String SERVER_CODE = "{\"xmpp\":{\"ip\":\"127.0.0.1\",\"domain\":\"corp.example\",\"port\":30150},"
            + "\"sip\":{\"ip\":\"127.0.0.1\",\"domain\":\"corp.example\",\"port\":5060},"
            + "\"appserver\":{\"ip\":\"127.0.0.1\",\"port\":30149},\"cloudfs\":{\"cloudfstype\":\"seaweedfs\"},"
            + "\"serverinfo\":{\"id\":\"corp\",\"name\":\"Corp Server\",\"description\":\"\",\"logo_url\":\"\"},"
            + "\"functioninfo\":{\"smsmessage\":true,\"register_user\":false}}";

    @Test
    public void scannedServerIsShownAndChosen() {
        // the app starts with alice, who signed in before, and loads her settings from her database
        AppConfigManager.getInstance().setUsername("alice");
        // Loads the account's stored settings before the screen runs, so the final write goes to
        // the same store after the switch.
        AppConfigManager.getInstance().loadSimpleData();
        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), ChooseEnterpriseActivity.class)
                .putExtra("purpose", "scan_server").putExtra("ak-data", SERVER_CODE);
        ChooseEnterpriseActivity screen = Robolectric.buildActivity(ChooseEnterpriseActivity.class, scanned).setup().get();

        assertEquals("Corp Server", ((TextView) screen.findViewById(R.id.enterprise_name_tv)).getText().toString());
        Button confirm = screen.findViewById(R.id.modify_enterprise_name_cfm_btn);
        // The button reads "choose this server" because the screen was opened from a scan.
        assertEquals(screen.getString(R.string.choose_this_server), confirm.getText().toString());

        confirm.performClick();
        // Lets the work posted by the click run, so the screen's finishing and the stored server
        // can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // "corp" comes from serverinfo.id, and the next two values come from the xmpp section.
        assertEquals("corp", OrganizationManager.getInstance().getCurrentEnterpriseInfo().enterpriseId);
        assertEquals("corp.example", AppConfigManager.getInstance().getServer().getXmppDomain());
        assertEquals(30150, AppConfigManager.getInstance().getServer().getXmppPort());

        // her settings are stored again after that
        assertTrue(AppConfigManager.getInstance().updateSimpleData("auto_add_friend", "true") > 0);
    }
}
